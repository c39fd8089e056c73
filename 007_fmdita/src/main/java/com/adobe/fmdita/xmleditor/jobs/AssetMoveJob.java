/*
 * Consumes queued asset move and rename jobs. It opens a resolver for the fmdita-serviceuser
 * service user, reads the move request and a reference-patching flag from the job, and hands both
 * to the injected asset operation service. The service returns an operation record whose status
 * decides whether Sling records the job as succeeded or failed. In both cases that record,
 * serialized to JSON, becomes the result message. The component runtime supplies both injected
 * references through the bind and unbind methods, and both must be bound before process runs.
 */
package com.adobe.fmdita.xmleditor.jobs;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.xmleditor.dto.AssetMoveCopyDto;
import com.adobe.fmdita.xmleditor.dto.AssetOperationDto;
import com.adobe.fmdita.xmleditor.dto.AssetOperationStatus;
import com.adobe.fmdita.xmleditor.services.api.AssetOperationService;
import com.google.gson.Gson;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The job.topics property makes Sling route every job posted on the guides/assetMove topic to this
 * executor.
 */
@Component
@Service(JobExecutor.class)
@Property(
        name = "job.topics",
        value = "guides/assetMove"
)
/**
 * This is the job executor responsible for performing move and rename asset with references.
 * The component has the implementation for the consumer code of the job, creates a closable resolver,
 * check if mover needs to move references as well or only asset. There is a seperate implementation for these
 * check the logic for each in @{AssetOperationService}.
 * If the operation succeeds we create a message for it else a message saying the operation failed is set.
 * */
public class AssetMoveJob implements JobExecutor {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    AssetOperationService assetOperationService;

    @Override
    public JobExecutionResult process(final Job job, final JobExecutionContext jobExecutionContext) {
        final String userId =
                job.getProperty("userId", String.class);



        // Try-with-resources closes the service resolver once a result has been built, including
        // when an exception is caught below.
        try(final ClosableResolver loggedInResolver = closableResourceFactory.getResolver(
                "fmdita-serviceuser")) {
            final ResourceResolver loggedInResourceResolver = loggedInResolver.getResolver();
            // The request is read straight from the job property as a typed object, so the job
            // must have been created with that object under this name.
            final AssetMoveCopyDto assetMoveCopyDto =
                    job.getProperty("assetMoveCopyDtoJson", AssetMoveCopyDto.class);
            // The Boolean is unboxed, so a missing flag throws here and ends as a failed result
            // through the catch block.
            final boolean isReferencePatchingNeeded = (boolean) job.getProperty("patchReferences", Boolean.class);
            AssetOperationDto assetOperationDto;
            if(isReferencePatchingNeeded) {
                assetOperationDto = assetOperationService.moveAndPatchReferences(assetMoveCopyDto, loggedInResourceResolver);
            }else{
              assetOperationDto = assetOperationService.moveWithoutPatchReferences(assetMoveCopyDto, loggedInResourceResolver);
            }

            // Only SUCCEED counts as success; any other status logs the JSON and fails the job
            // with the same JSON as its message.
            if(assetOperationDto.getStatus() == AssetOperationStatus.SUCCEED){
                return jobExecutionContext.result().message(new Gson().toJson(assetOperationDto)).succeeded();
            }else{
                log.error(String.format("Asset Move failed with %s", new Gson().toJson(assetOperationDto)));
                // Returning failed result here
                return jobExecutionContext.result().message(new Gson().toJson(assetOperationDto)).failed();
            }
        } catch (Exception e) {
            // Any exception, from opening the resolver through the service call, becomes a failed
            // result carrying the exception message.
            log.error(String.format("AssetMoveJob failed due to %s", e.getMessage()), e);
            return jobExecutionContext.result().message(e.getMessage()).failed();
        }

    }

    protected void bindClosableResourceFactory(final ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    /**
     * Clears the field only when the departing instance is the one currently held, so an unbind
     * arriving after a rebind leaves the newer reference in place; unbindAssetOperationService
     * follows the same rule.
     */
    protected void unbindClosableResourceFactory(final ClosableResourceFactory closableResourceFactory) {
        if (this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }

    protected void bindAssetOperationService(final AssetOperationService assetOperationService){
        this.assetOperationService = assetOperationService;
    }

    protected void unbindAssetOperationService(final AssetOperationService assetOperationService){
        if (this.assetOperationService == assetOperationService) {
            this.assetOperationService = null;
        }
    }
}

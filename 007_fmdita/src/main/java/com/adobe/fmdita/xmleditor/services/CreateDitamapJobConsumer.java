/*
 * Runs the background half of DITA map creation as a Sling job executor on the topic
 * guides/createditamap. The job properties written by CreateDitamapService.startCreateDitamapJob
 * are read back and passed to CreateDitamapService.createDitamap under a service-user resolver.
 * The resulting response is stored as JSON in the job's result message, where
 * getDitamapCreationJobStatus parses it. Each failure becomes a job result with a plain-text
 * message instead of an exception.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.xmleditor.dto.CreateDitamapResponseDTO;
import com.adobe.guides.core.exception.UUIDExistsException;
import com.google.gson.Gson;

import javax.jcr.ItemExistsException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = JobExecutor.class, property = {
        "job.topics=guides/createditamap"
})
public class CreateDitamapJobConsumer implements JobExecutor{

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Reference
    ClosableResourceFactory closableResourceFactory;

    @Reference
    private CreateDitamapService createDitamapService;
    @Override
    public JobExecutionResult process(Job job, JobExecutionContext jobExecutionContext) {
        // The try-with-resources closes the service-user resolver whether process returns normally
        // or leaves through a catch block.
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser"))  {
            ResourceResolver resolver = closableResolver.getResolver();
            Session session = resolver.adaptTo(Session.class);
            String name = job.getProperty("name", String.class);
            String title = job.getProperty("title", String.class);
            String parentPath = job.getProperty("parentPath", String.class);
            String templatePath = job.getProperty("templatePath", String.class);
            String redirectPath = job.getProperty("redirectPath", String.class);
            CreateDitamapResponseDTO responseDTO =  createDitamapService.createDitamap(name, title, parentPath, templatePath, redirectPath, resolver, session);
            // The status lookup deserialises this message back into CreateDitamapResponseDTO, so
            // it must stay the Gson form of that DTO.
            return jobExecutionContext.result().message(new Gson().toJson(responseDTO)).succeeded();
        } catch (UUIDExistsException e) {
            log.error("File with same UUID {} exists at {}. Error in ditaMap creation", e.uuid, e.otherpath, e);
            // Duplicate UUID and duplicate name end as cancelled rather than failed. In Sling a
            // cancelled result is not retried, while a failed one may be retried by the job queue,
            // and rerunning the same inputs would hit the same conflict.
            return jobExecutionContext.result()
                    .message("File with same UUID exists already. Error in DITA Map creation")
                    .cancelled();
        } catch (ItemExistsException e) {
            log.error("File with same name exists. Error in ditaMap creation", e);
            return jobExecutionContext.result()
                    .message("File with same name exists already. Error in DITA Map creation")
                    .cancelled();
        } catch (RepositoryException e) {
            log.error("Could not create file due to respository exception in ditaMap creation", e);
            return jobExecutionContext.result()
                    .message("Error in DITA Map creation")
                    .failed();
        } catch (Exception e) {
            log.error("Error in ditaMap creation", e);
            return jobExecutionContext.result()
                    .message("Error in DITA Map creation")
                    .failed();
        }
    }
}

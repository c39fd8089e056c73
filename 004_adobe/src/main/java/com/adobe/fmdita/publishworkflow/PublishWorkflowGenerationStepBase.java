/*
 * Provides the shared execution path for publish steps that generate content. handleExecution
 * skips work already handled and otherwise asks the subclass's generateContent for a
 * PublishOutput. A non-null result is persisted under the job id and recorded, with a success
 * flag, in the workflow metadata. A job cancellation instead marks the output history node
 * Cancelled with a timestamp. Subclasses supply generation and access to the repository and
 * resolver factory.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.PageUtils;
import com.adobe.fmdita.common.PublishOutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.guides.core.exception.JobCancelledException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;

public abstract class PublishWorkflowGenerationStepBase extends PublishWorkflowStepBase
{
    @Override
    protected void handleExecution(ResourceResolver resourceResolver, Session session, WorkflowSession workflowSession, PublishOutputType opCode, String sourcePath, Preset output, String initiator, MetaDataMap metaDataMap, PageUtils pageUtils, String jobId, boolean alreadyHandled) throws WorkflowException
    {
        // Returns before generating anything, leaving the metadata as it was.
        if (alreadyHandled)
        {
            log.debug("Ignore because this step: '{}' was already handled", getGenerationName());
            return;
        }

        try
        {
            PublishOutput publishOutput = generateContent(resourceResolver, session, sourcePath, output, metaDataMap, pageUtils, jobId, initiator);
            // A null result leaves "pwg-success" unset rather than false.
            if (publishOutput != null)
            {
                // The output is persisted under the same key that the metadata entry uses, keyed
                // by jobId.
                storeSerializable(resourceResolver, jobId, "pwg-publishOutput", publishOutput);

                metaDataMap.put("pwg-publishOutput", publishOutput);
                metaDataMap.put("pwg-success", true);
            }
        }
        catch(JobCancelledException e)
        {
            // Only cancellation is caught here; a WorkflowException from generateContent
            // propagates to the caller.
            metaDataMap.put("pwg-success", false);
            try {
                session.getNode(output.outputHistoryPath).setProperty("outputStatus", "Cancelled");
                session.getNode(output.outputHistoryPath).setProperty("generatedTime", System.currentTimeMillis());
                session.save();
            } catch (RepositoryException e1) {
                // A repository failure while recording the cancellation is passed to
                // handleException along with the preset.
                handleException( metaDataMap,"Failed to write to Node", e, getSlingRepository(), output);
            }
        }
    }

    /**
     * Implementations may return null to signal that they produced no output.
     */
    protected abstract PublishOutput generateContent(ResourceResolver resourceResolver, Session session, String sourcePath, Preset output, MetaDataMap metaDataMap, PageUtils pageUtils, String jobId, String initiator) throws WorkflowException;
    protected abstract SlingRepository getSlingRepository();
    protected abstract ResourceResolverFactory getResolverFactory();
}

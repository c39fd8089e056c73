/*
 * Sling job executor that walks every DITA-related asset in the DAM and runs a metadata
 * post-processing chain on each. BrokenLinkPostProcessService adds jobs on the topic this class
 * registers for. process opens a service-user resolver and gets the matching asset paths through
 * UpgradeUtils. It parses each asset's original rendition into a DOM Document and passes that,
 * with the session, to a CORChain built around CORDitaMetadata. Changes made through the shared
 * session are saved in batches and once more at the end.
 */
package com.adobe.fmdita.update.brokenLinks;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.update.UpgradeUtils;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORDitaMetadata;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@Component
@Service(JobExecutor.class)
@Property(name = "job.topics", value = "com/adobe/dxml/brokenLinkUpgrade")
public class BrokenLinkPostProcessJob implements JobExecutor {
    private static final Logger log = LoggerFactory.getLogger(BrokenLinkPostProcessJob.class);
    @Reference
    UpgradeUtils upgradeUtils;
    @Reference
    private JobManager jobManager;
    @Reference
    private ClosableResourceFactory closableResourceFactory;
    /**
     * Number of successfully processed assets between intermediate saves.
     */
    private final int BATCH_SIZE = 100;

    @Override
    public JobExecutionResult process(Job job, JobExecutionContext context) {
        // The resolver, and the session adapted from it, are closed when the try block ends, after
        // the final save.
        try (ClosableResolver closableResolver = closableResourceFactory
                .getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = closableResolver.getResolver();
            Session session = resolver.adaptTo(Session.class);

            Set<String> allDitaAssets = getAllDitaAssets(session);
            // Counts only assets that went through the chain without an exception.
            int processed = 0;
            for (String path : allDitaAssets) {
                try {
                    // The file contents are read from jcr:data of the original rendition under the
                    // asset's jcr:content.
                    Node node = session.getNode(path + "/jcr:content/renditions/original/jcr:content");
                    InputStream binary = node.getProperty("jcr:data").getBinary().getStream();
                    // The reference is built from the asset path with a null first argument, then
                    // turned into a JcrResource by the session-bound ResourceFactory. Its writer
                    // parses the stream into the Document that is handed to the chain.
                    JcrResource resource = (JcrResource) ReferenceFactory.getInstance().getReference(null, path)
                            .accept(ResourceFactory.getInstance(session));
                    Document doc = resource.getDdc_writer().stream2doc(path, binary);
                    CORPostProcessPOJO requestPOJO = new CORPostProcessPOJO(0, path, null, session, resolver, doc);
                    COR<CORPostProcessPOJO> slu = (COR) new CORDitaMetadata();
                    CORChain chain = new CORChain(requestPOJO, slu);
                    chain.execute();
                    processed++;
                } catch (ApplicationException | SAXException | IOException e) {
                    log.error("Processing error at BrokenLinkPostProcessJob", e);
                } catch (RepositoryException e) {
                    log.error("RepositoryException at BrokenLinkPostProcessJob", e);
                } catch (Exception e) {
                    log.error("Exception at BrokenLinkPostProcessJob", e);
                }
                // A failure leaves processed unchanged, so this check also fires on each iteration
                // while processed is 0 or sits on a multiple of 100. With 250 successes and no
                // failures, saves happen at 100 and 200 and once more after the loop.
                if (processed % BATCH_SIZE == 0) {
                    log.info("Saving session after processing {} assets out of {}", processed, allDitaAssets.size());
                    session.save();
                }
            }
            session.save();
        } catch (LoginException | RepositoryException e) {
            log.error("Post process upgrade failed", e);
            return context.result().message(e.getMessage()).failed();
        } catch (Exception e) {
            log.error("Post process upgrade failed due to exception:", e);
            return context.result().message(e.getMessage()).failed();
        }

        return context.result().succeeded();
    }

    /**
     * Matches dam:Asset nodes anywhere under /content/dam with no limit on hits. For example,
     * /content/dam/docs/intro.dita matches and /content/dam/docs/logo.png does not.
     */
    Set<String> getAllDitaAssets(Session session) throws RepositoryException {
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("path", "/content/dam");
        queryMap.put("p.limit", "-1");
        queryMap.put("type", "dam:Asset");
        // group.p.or makes the three name patterns alternatives, while the path and type
        // predicates still apply to every hit.
        queryMap.put("group.p.or", "true");
        queryMap.put("group.1_nodename", "*.xml");
        queryMap.put("group.2_nodename", "*.dita");
        queryMap.put("group.3_nodename", "*.ditamap");

        return upgradeUtils.getAssetsForQuery(session, queryMap);
    }

    protected void bindUpgradeUtils(final UpgradeUtils paramUpgradeUtils) {
        this.upgradeUtils = paramUpgradeUtils;
    }

    /**
     * Each unbind clears its reference only if it is the instance being removed.
     */
    protected void unbindUpgradeUtils(final UpgradeUtils paramUpgradeUtils) {
        if (this.upgradeUtils == paramUpgradeUtils) {
            this.upgradeUtils = null;
        }
    }

    protected void bindJobManager(final JobManager paramJobManager) {
        this.jobManager = paramJobManager;
    }

    protected void unbindJobManager(final JobManager paramJobManager) {
        if (this.jobManager == paramJobManager) {
            this.jobManager = null;
        }
    }

    protected void bindClosableResourceFactory(final ClosableResourceFactory paramClosableResourceFactory) {
        this.closableResourceFactory = paramClosableResourceFactory;
    }

    protected void unbindClosableResourceFactory(final ClosableResourceFactory paramClosableResourceFactory) {
        if (this.closableResourceFactory == paramClosableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }
}

/*
 * Runs as a workflow step which, given a translation job node path as the payload, auto-accepts
 * that job's approved asset pages when its translation project allows it. The step logs in as the
 * service user and finds the project node by removing the "/dashboard/gadgets/<jobName>" suffix
 * from the payload path. Auto approval proceeds only if the project flag is true and the job
 * status is APPROVED. Inside a block locked on this instance, it refreshes the session and picks
 * the eligible children under "child_pages". It then merges XML if component translation is on,
 * and passes job and source path pairs to TranslationUtils.acceptTranslation.
 */
package com.adobe.fmdita;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import java.util.Collections;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyType;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service
@org.apache.felix.scr.annotations.Properties({ @Property(name = "service.description", value = "Process a translation output after received from translation agency."),
		@Property(name = "service.vendor", value = "Adobe"),
		@Property(name = "process.label", value = "Process Translation Output and Auto Approve it") })
public class TranslationJobListenerForAutoApprove implements WorkflowProcess {

	@Reference
	private ResourceResolverFactory resolverFactory;
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	@Reference
	ConfigManagerUtil configManager;
	@Reference
	TranslationUtils translationUtils;
	// Set once in activate. If reading the config throws, it keeps the Java default false, so XML
	// merging is skipped for every job.
	private boolean componentTranslation;
	private final String DITA_TRANSLATION_WORKFLOW = "component.translation";
	
	/**
	 * Activate method for this service.
	 *
	 * @param ctx
	 *            context for this component.
	 */
	@Activate
	protected void activate(final ComponentContext ctx) {
		try {
			// PropertiesUtil.toBoolean returns the default true when the config value is null, and
			// otherwise parses the value's string form.
			componentTranslation = PropertiesUtil
					.toBoolean(configManager.getConfig(DITA_TRANSLATION_WORKFLOW), true);
		} catch (Exception e) {
			log.error("Can not initalize the TranslationJobListenerForAutoApprove {}", e.getMessage());
		}
	}

	/** deactivate the OSGI Configuration */
	@Deactivate
	protected void deactivate(final ComponentContext ctx) {
	}
	
	@Override
	public void execute(WorkItem item, WorkflowSession workflowSession, MetaDataMap metaDataMap) {
		// try-with-resources closes the service-user resolver when the method exits, including on
		// exceptions, so the session adapted from it is usable only inside this block.
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			ResourceResolver resolver = loggedInResolver.getResolver();
			java.util.Map<String, Object> subserviceparam = Collections.singletonMap("sling.service.subservice",
					"fmdita-serviceuser");
			Session session = resolver.adaptTo(Session.class);
			// The payload must be the JCR path of the job entry. If no node exists there, getNode
			// throws and the outer catch only logs.
			String src_url = item.getWorkflowData().getPayload().toString();
			Node jobEntry = session.getNode(src_url);
			log.info("Translation Job Triggered for" + jobEntry.getPath());
			boolean autoApproveTranslation = false;
			String jobTranslationStatus = "";
			// Example: the payload "/content/projects/p1/dashboard/gadgets/job1" yields the
			// project path "/content/projects/p1".
			Node projectNode = session.getNode(src_url.replace("/dashboard/gadgets/" + jobEntry.getName(), ""));
			// getProperty throws if the job has no translationStatus, so such a job leaves through
			// the catch before the hasProperty check further down.
			log.info(" Translation Project node " + projectNode.getPath() + " for job " + jobEntry.getPath()
						+ " is having Translation Status as - " + jobEntry.getProperty("translationStatus").getString()
							+ " with Thread ID : " + Thread.currentThread().getId());
			if (projectNode.hasProperty("translationAutomaticApproveEnable")) {
				// A STRING or BOOLEAN property is read; any other type leaves auto
				// approval off.
				if (projectNode.getProperty("translationAutomaticApproveEnable").getType() == PropertyType.STRING)
					autoApproveTranslation = Boolean.valueOf(
							projectNode.getProperty("translationAutomaticApproveEnable").getString());
				else if (projectNode.getProperty("translationAutomaticApproveEnable").getType() == PropertyType.BOOLEAN)
					autoApproveTranslation = projectNode.getProperty("translationAutomaticApproveEnable").getBoolean();
			}
			if ((autoApproveTranslation) && (jobEntry.hasProperty("translationStatus"))) {
				jobTranslationStatus = jobEntry.getProperty("translationStatus").getString();
				// The status match ignores case, so "approved" also triggers acceptance.
				if ("APPROVED".equalsIgnoreCase(jobTranslationStatus)) {
					log.info(" Auto Approval is enabled for Project {} , Going to approve job  {}, current thread  : {}", projectNode.getPath(),jobEntry.getPath(),Thread.currentThread().getId());
					NodeIterator ni;
					boolean allApproved;
					// Only one workflow thread at a time can collect and accept children through
					// this component instance. This keeps concurrent job events from accepting the
					// same pages twice.
					synchronized (this) {
						log.info("Running accept translation flow for thread : {}", Thread.currentThread().getId());
						// refresh(true) keeps this session's pending changes but loads the latest
						// saved state, so child statuses written by other sessions are seen before
						// filtering.
						session.refresh(true);
						jobEntry = session.getNode(src_url);
						Node childNodes = jobEntry.getNode("child_pages");
						ni = childNodes.getNodes();
						Node childNode;
						// Slots are indexed by iterator position, so children that fail the filter
						// leave null entries. Example: with three children where the second fails,
						// jobs is [c0, null, c2].
						String[] paths = new String[(int) ni.getSize()];
						String[] jobs = new String[(int) ni.getSize()];
						while (ni.hasNext()) {
							childNode = ni.nextNode();
							// A child qualifies only if all of these hold: translation is
							// required, its file type is ASSET, it has a source path, its status
							// is APPROVED and it is not yet marked APPROVED_AND_ACCEPTED.
							if ((childNode.hasProperty("translationRequired")
									&& (childNode.getProperty("translationRequired").getBoolean()))
									&& (childNode.hasProperty("translationFileType"))
									&& (childNode.hasProperty("sourcePath"))
									&& (childNode.getProperty("translationFileType").getString()
											.equalsIgnoreCase("ASSET"))
									&& (childNode.hasProperty("translationStatus"))
									&& ((childNode.getProperty("translationStatus").getString())
											.equalsIgnoreCase("APPROVED"))
									&& ((!childNode.hasProperty("fmtranslationStatus"))
											|| !(((childNode.getProperty("fmtranslationStatus").getString()))
											.equalsIgnoreCase("APPROVED_AND_ACCEPTED")))
									) {
								log.info(" Child Page added for auto approve " + childNode.getPath());
								// After nextNode, getPosition is the 1-based count of nodes
								// returned so far, so subtracting one gives the zero-based slot.
								jobs[(int) ni.getPosition() - 1] = childNode.getPath();
								paths[(int) ni.getPosition() - 1] = childNode.getProperty("sourcePath").getString();
							}
						}
						// The merge runs before acceptance, on the same refreshed child_pages
						// node.
						if (componentTranslation)
							MergeXMLListener.mergeXML(session, childNodes, jobEntry, "APPROVED");
						// Builds one pair per array slot, including null pairs for skipped
						// children, and accepts them all in a single call while still holding the
						// lock.
						translationUtils.acceptTranslation(java.util.stream.IntStream.range(0, jobs.length).mapToObj(i -> new com.adobe.fmdita.common.Pair<>(jobs[i], paths[i])).collect(java.util.stream.Collectors.toList()), resolver, session);
						allApproved = true;
					}
					// Reuses the iterator already drained by the loop above, so this check sees no
					// further children and allApproved stays true.
					while (ni.hasNext()) {
						Node child = ni.nextNode();
						String status = child.getProperty("translationStatus").getString();
						if (!status.equals("APPROVED")) {
							allApproved = false;
							break;
						}
					}
					if (!allApproved) {
						jobEntry.setProperty("translationStatus", "Error Update");
						session.save();
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are logged but never rethrown, so the workflow step always returns
			// normally.
			log.info("[AutoApprove] Thread ID is : " + Thread.currentThread().getId());
			log.error(" Error Caught : {}", e.getMessage() , e);
		} 
	}
	
    protected void bindResolverFactory(ResourceResolverFactory factory) {
        this.resolverFactory = factory;
    }

    // Clears the reference only when the service being unbound is the one currently held. A newer
    // binding therefore survives the unbind of an older one, and the same holds for the other
    // unbind methods below.
    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if(resolverFactory == factory) {
            resolverFactory = null;
        }
    }
    
	protected void bindConfigManager(ConfigManagerUtil configutil) {
		this.configManager = configutil;
	}

	protected void unbindConfigManager(ConfigManagerUtil configutil) {
		if (configManager == configutil) {
			configManager = null;
		}
	}
	
	protected void bindTranslationUtils(TranslationUtils utils) {
		this.translationUtils = utils;
	}

	protected void unbindTranslationUtils(TranslationUtils utils) {
		if (translationUtils == utils) {
			translationUtils = null;
		}
	}
}

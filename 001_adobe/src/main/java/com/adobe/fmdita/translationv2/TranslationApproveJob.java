/*
 * Consumes Sling jobs on the translation-approve topic and finishes translation for the approved
 * child pages of one translation job. process opens a service-user resolver, loads the project
 * folder, builds a JobDto of project flags, and then handles either every bucketed child page
 * (auto-approve) or only the paths listed on the job. For each eligible child page,
 * approveTranslation copies the translated placeholder content onto the existing target asset,
 * versions it, records the synced version pair on the source and marks the child COMPLETED,
 * returning the target path. The collected targets then go to the DAM update workflow outside
 * cloud, the project is cleaned up, and a notification reports success or a final failure.
 */
package com.adobe.fmdita.translationv2;

import com.adobe.fmdita.MergeXML;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.RetriableRepoOps;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.translationentities.TranslationProjectVersion;
import com.adobe.fmdita.translationentities.TranslationStatus;
import com.adobe.fmdita.translationservices.TranslationNotificationService;
import com.adobe.fmdita.translationservices.TranslationService;
import com.adobe.fmdita.translationservices.TranslationServiceFactory;
import com.adobe.fmdita.translationservices.xliff.TranslationXLIFFConversionService;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.InputStreamReader;
import com.adobe.fmdita.uuid.InputStreamWriter;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORDocstate;
import com.adobe.fmdita.uuid.concrete.CORTriggerReprocessing;
import com.adobe.fmdita.uuid.concrete.ChainConverter;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamWriter;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.LanguageConverter;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.xmltranslation.dto.XliffToDitaDTO;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.GuidesException;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Revision;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Job properties read by this consumer are translationJobPath, isAutoApprove, childPagePaths (used
 * only when not auto-approving) and triggeredByUser.
 */
@Component(
      service = JobConsumer.class,
      property = {
         JobConsumer.PROPERTY_TOPICS + "=" + "com/adobe/guides/translation/approve"
   }
)
public class TranslationApproveJob implements JobConsumer {
	private static final Logger log = LoggerFactory.getLogger(TranslationApproveJob.class);

	@Reference
	private ResourceResolverFactory resolverFactory;
	
	// One MergeXML instance, created with false, is held by the component and reused for every job
	// it processes.
	private final MergeXML mergeXML = new MergeXML(false);
	
	@Reference
	private TranslationUtils translationUtils;

	@Reference
	private TranslationServiceFactory translationServiceFactory;
	
	@Reference
	private TranslationXLIFFConversionService translationXLIFFConversionService;
	
	@Reference
	private ConfigManagerUtil configManager;
	
	@Reference
	private ReProcessAssetHandler reProcessAssetHandler;
	
	@Reference
	private SessionUtils sessionUtils;
	
	@Reference
	private JobManager slingJobManager;
	
	@Reference
    private TranslationNotificationService translationNotificationService;

	@Override
	public JobResult process(Job job) {
		log.info("Translation approve job started");
		String translationJobPath = job.getProperty("translationJobPath", String.class);
		// Decides between approving every child page under child_pages and approving only the
		// paths listed in childPagePaths.
		boolean isAutoApprove = job.getProperty("isAutoApprove", Boolean.class);
		String projectFolderPath;
		Node projectFolderNode;
		boolean isComponentBasedTranslation, isXliffExportProject, isScopingProject;
		// The try-with-resources closes the service-user resolver when the job ends, including on
		// exception; any exception makes the job FAILED, which lets Sling retry it.
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser");) {
			ResourceResolver resolver = loggedInResolver.getResolver();
			Session session = resolver.adaptTo(Session.class);
			sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(resolver);
			
			projectFolderNode = translationUtils.getProjectFolderNodeFromJob(translationJobPath, session);
			TranslationService translationService = translationServiceFactory
					.getTranslationServiceFromProjectFolderNode(projectFolderNode);
			// Returning CANCEL ends the job without a retry and without any approve notification,
			// unlike the FAILED path below.
			if (projectFolderNode == null || !translationService.getVersion().equals(TranslationProjectVersion.V2)) {
				log.info("Translation project is not version 2, skipping the job");
				return JobResult.CANCEL;
			}
			
			// The component.translation setting defaults to true when the config value is null;
			// when true, placeholder XML is merged before its content is copied.
			isComponentBasedTranslation = PropertiesUtil
					.toBoolean(configManager.getConfig("component.translation"), true);
			isScopingProject = translationUtils.checkIfScopingProject(projectFolderNode);
			isXliffExportProject = translationUtils.checkIfXliffProject(projectFolderNode);
			
			Node translationJobNode = session.getNode(translationJobPath);
			projectFolderPath = projectFolderNode.getPath();
			JobDto jobDto = new JobDto(translationJobNode, projectFolderPath, isScopingProject, isComponentBasedTranslation, isXliffExportProject);
			// Gathers target paths returned by approveTranslation; the set collapses duplicates so
			// each target is sent to post-processing once.
			Set<String> allPathsForPostProcessing = new HashSet<>();
			
			if(isAutoApprove) // Auto-approve case
				approveCompleteTranslationJob(resolver, session, jobDto, allPathsForPostProcessing);
			else
				approveSelectChildPages(resolver, session, jobDto, allPathsForPostProcessing, job);
			
			// Post-processing and cleanup run only after every child page succeeds; an exception
			// on any child skips them, although commits already saved for earlier children stay in
			// the repository.
			sendLanguageCopiesForPostProcessing(allPathsForPostProcessing, session);
			translationService.translationProjectCleanup(resolver, translationJobPath, slingJobManager);
			// Persists anything the cleanup call left pending on this session.
			session.save();
		} catch (Exception e) {
			log.error("Error while processing the translation approve job", e);
			// Failure is reported only on the last retry, so a job that Sling retries does not
			// notify on every failed attempt.
			if (translationUtils.isLastRetryForJob(job)) {
                sendApproveNotification(job, false);
            }
			return JobResult.FAILED;
		}
		
		log.info("Translation approve job completed successfully");
		sendApproveNotification(job, true);
		return JobResult.OK;
	}
	
	// approvedAssetCount is the size of childPagePaths, e.g. three listed paths give 3 even if
	// some are skipped as ineligible; auto-approve always reports 0.
	private void sendApproveNotification(Job job, boolean pass) {
        String triggeredByUser = job.getProperty("triggeredByUser", String.class);
        String translationJobPath = job.getProperty("translationJobPath", String.class);
        boolean isAutoApprove = job.getProperty("isAutoApprove", Boolean.class);
        int approvedAssetCount = isAutoApprove ? 0 : ((List<String>) job.getProperty("childPagePaths", List.class)).size();
        translationNotificationService.sendApproveNotification(pass, isAutoApprove, translationJobPath, triggeredByUser, approvedAssetCount);
    }
	
	// Each listed path is fetched directly, so a path that no longer exists makes getNode throw
	// and fails the whole job; existing but ineligible nodes are skipped silently.
	private void approveSelectChildPages(ResourceResolver resolver, Session session, JobDto jobDto, Set<String> allPathsForPostProcessing, Job job) throws Exception {
		List<String> pathList = job.getProperty("childPagePaths", List.class);
		for(String path: pathList) {
			Node childNode = session.getNode(path);
			if(isChildNodeValidForProcessing(childNode)){
				approveTranslation(resolver, session, jobDto, childNode).ifPresent(allPathsForPostProcessing::add);
			}
		}
	}
	
	// Throws if the job node has no child_pages node; otherwise every direct child of each bucket
	// node returned by the utility is checked for eligibility.
	private void approveCompleteTranslationJob(ResourceResolver resolver, Session session, JobDto jobDto, Set<String> allPathsForPostProcessing) throws Exception {
		Node childPagesNode = jobDto.getTranslationJobNode()
                .getNode("child_pages");
		
		List<Node> allChildPagesBucketNodes = translationUtils.getAllBucketNodesContainingChildNodes(childPagesNode);
        for(Node bucketNode: allChildPagesBucketNodes) {
        	NodeIterator childNodesInsideBucketIterator = bucketNode.getNodes();
			while(childNodesInsideBucketIterator.hasNext()) {
				Node childNode = childNodesInsideBucketIterator.nextNode();
				if(isChildNodeValidForProcessing(childNode)){
					approveTranslation(resolver, session, jobDto, childNode).ifPresent(allPathsForPostProcessing::add);
				}
			}
        }
	}
	
	// Only outside cloud are the DAM update workflows triggered, all inside one commit block with
	// a single save; if that block yields an empty result an ApplicationException fails the job.
	// An empty set just saves.
	private void sendLanguageCopiesForPostProcessing(Set<String> allPathsForPostProcessing, Session session) throws ApplicationException {
		if(!Environment.isCLOUD()) {
			(new RetriableRepoOps<>(session)).commitWithRetry(() -> {	
				for(String assetPath: allPathsForPostProcessing) {
					reProcessAssetHandler.triggerDamUpdateWorkflow(session, assetPath); 
				}
				session.save(); 
			    return true;
			}).orElseThrow(()->new ApplicationException("Error while sending language copies for post processing"));
		}
	}

	// Returns the target path for regular and XLIFF export projects and an empty Optional for
	// scoping projects. Regular projects run three steps in order: a commit that copies content, a
	// revision on the target, and a commit that records versions and marks the child COMPLETED.
	private Optional<String> approveTranslation(ResourceResolver resolver, Session session, JobDto jobDto, Node childPageNode) throws Exception {
        // On success sourcePath is rewritten to the real source (scoping) or the target (regular),
        // and guidesTranslationStatus becomes COMPLETED, so a rerun skips this child in
        // isChildNodeValidForProcessing.
        String placeholderPath = childPageNode.getProperty("sourcePath").getString();
        
        if(!session.nodeExists(placeholderPath) || 
        		!session.nodeExists(jobDto.getTranslationJobNode().getPath())) {
        	throw new ApplicationException("Source path or translation job path does not exist");
        }
        
        Node placeholderNode = session.getNode(placeholderPath);
        String srcNodePath = translationUtils.getSourceFilePathForTranslation(placeholderNode, session);
        // The destination language drives the LanguageConverter during the copy and is the
        // language key when recording the synced version.
        String destLangCode = placeholderNode.getNode("jcr:content").getProperty("guidesDestLang").getString();
        
		// Scoping projects copy no content: sourcePath, status and placeholder cleanup are saved
		// in one commit, and nothing is added for post-processing.
		if (jobDto.isScopingProject()) {
			
			(new RetriableRepoOps<>(session)).commitWithRetry(() -> {
				// For scoping translation project only the source path and status are updated here
				childPageNode.setProperty("sourcePath", srcNodePath);
				childPageNode.setProperty("guidesTranslationStatus", "COMPLETED"); // To handle retry case
				// clean up the placeholder node
				translationUtils.cleanUpTranslationPlaceholderNode(session.getNode(placeholderPath));
				session.save();
			    return true;
			}).orElseThrow(()->new ApplicationException("Error while completing phase 1 of scoping project translation for path : " + placeholderPath));
			
			return Optional.empty();
		} 
		
		// All the below code is executed for regular translation project and xliff export project
		String targetNodePath = translationUtils.getTargetFilePathForTranslation(placeholderNode, session);

		// Check if target path exist. After this the target path can be considered "Usable"
		if(!session.nodeExists(targetNodePath)) {
			// The target asset must already exist; this job writes into it but never creates it.
			throw new ApplicationException("Target path does not exist");
		}
		
		// copy over the translated content for target path
		(new RetriableRepoOps<>(session)).commitWithRetry(() -> {
			// Merge, metadata copy, content copy and ditamap subnode copy are saved together in
			// one commit; any exception inside is wrapped in a GuidesException.
			try {
				if (jobDto.isComponentBasedTranslation()) {
					// Merge failures are only logged, so the copy continues with the placeholder
					// content as it stands.
					mergeXML(session, placeholderPath);
				}

				// Only placeholders under translation_output get metadata copied; the metadata
				// source is the recorded source version when guidesSrcVersion exists and its node
				// is found, otherwise the current source asset.
				if (placeholderNode.getPath().startsWith("/content/dam/projects/translation_output")) {
					String sourceCopyPath = srcNodePath;
					if (placeholderNode.getNode("jcr:content").hasProperty("guidesSrcVersion")) {
						String srcVersionName = placeholderNode.getNode("jcr:content")
								.getProperty("guidesSrcVersion").getString();
						Node sourceVersionContentNode = translationUtils.getVersionNode(srcNodePath, session,
								srcVersionName);
						if (Objects.nonNull(sourceVersionContentNode)) {
							// Strips the rendition suffix to reach the asset-level node, e.g.
							// "<v>/x.dita/jcr:content/renditions/original/jcr:content" becomes
							// "<v>/x.dita".
							sourceCopyPath = sourceVersionContentNode.getPath()
									.replace("/jcr:content/renditions/original/jcr:content", "");
						}
					}
					/**
					 * For project type translation_output, 
					 * copy metadata from the source version 
					 * recorded on the placeholder, if any 
					 */
					translationUtils.copyTranslatedMetaData(placeholderNode, session.getNode(targetNodePath),
							session.getNode(sourceCopyPath));
				}

				copyTranslatedContent(session, placeholderPath, targetNodePath, destLangCode, jobDto.isXliffExportProject());
				// Runs after the content copy and inside the same commit, so named outputs and
				// condition presets are saved together with the translated content.
				copySubnodesOfDitamap(session, targetNodePath, placeholderPath);

			} catch (Exception ex) {
				throw new GuidesException(
						"Error while completing phase 1 of translation", ex);
			}
			session.save();
			return true;
		}).orElseThrow(()->new ApplicationException("Error while completing phase 1 of translation for path : " + placeholderPath));

		// Create version on target node
		this.createRevisionOnTargetNode(resolver, session, targetNodePath, placeholderPath);
		
		// update the btree & cpc properties on source assets
		(new RetriableRepoOps<>(session)).commitWithRetry(() -> {
			// Must follow createRevisionOnTargetNode, because updateTranslationBtree reads the
			// target's base version name and has to see the revision just created.
			try {
				updateTranslationBtree(session, srcNodePath, placeholderPath, targetNodePath, destLangCode, jobDto.getProjectFolderPath());
				
			    // Stamps the completion time on the target's jcr:content in the same commit as the
			    // status change.
			    session.getNode(targetNodePath).getNode("jcr:content").setProperty("guidesCompletedTranslationAt",
			              Calendar.getInstance());
			    childPageNode.setProperty("sourcePath", targetNodePath);
			    childPageNode.setProperty("guidesTranslationStatus", "COMPLETED");
			    // Cleanup comes last because updateTranslationBtree above still reads
			    // guidesSrcVersion from the placeholder's jcr:content.
			    translationUtils.cleanUpTranslationPlaceholderNode(placeholderNode);
			} catch (Exception ex) {
				throw new GuidesException(
						"Error while completing phase 1 of translation", ex);
			}
			session.save();
			return true;
		}).orElseThrow(()->new ApplicationException("Error while completing phase 3 of translation for path : " + placeholderPath));
		
		return Optional.of(targetNodePath); //returns targetNodePath, so it can be added to allPathsForPostProcessing
	}
	
	// Failures are logged and swallowed, so a merge error never stops the approval.
	private void mergeXML(Session session, String placeholderPath) {
		try {
			mergeXML.processXML(placeholderPath, session);
		} catch (Exception e) {
			log.error("Error while Merging XML for path : {}", placeholderPath, e);
		}
	}

  // Pairs the source version recorded on the placeholder with the target's current base version
  // and stores them as INSYNC for the destination language; getProperty throws if the placeholder
  // lacks guidesSrcVersion.
  void updateTranslationBtree(Session session, String srcNodePath, String placeholderPath, String targetNodePath, String destLangCode, String projectFolderPath)
      throws RepositoryException {
    String srcVersionName = session.getNode(placeholderPath).getNode("jcr:content").getProperty("guidesSrcVersion").getString();
    VersionManager versionManager = session.getWorkspace().getVersionManager();
    String targetVersionName = versionManager.getBaseVersion(targetNodePath).getName();
    translationUtils.setTranslatedVersion(session, srcNodePath, srcVersionName, destLangCode, targetVersionName, TranslationStatus.INSYNC, projectFolderPath);
  }
  
  // Creates a revision with empty label and comment, records the resulting base version name on
  // the target, then carries version labels from the placeholder over to the new revision.
  private Revision createRevisionOnTargetNode(ResourceResolver resolver, Session session, String targetNodePath, String placeholderPath) throws Exception{
	  Asset asset =  resolver.getResource(targetNodePath).adaptTo(Asset.class);
	  
	  Revision targetRevision = asset.createRevision("",""); 
	  VersionManager versionManager = session.getWorkspace().getVersionManager();
	  ImportServletUtils.getInstance().addLastCreatedVersionInNode(session,targetNodePath, versionManager.getBaseVersion(targetNodePath).getName());
	  translationUtils.propagateSourceVersionLabels(session, versionManager, targetNodePath, placeholderPath, targetRevision);

	  return targetRevision;
  }

  /**
   * If targetNodePath is a .ditamap copy its named outputs and condition preset metadata from the source path.
   */
  private void copySubnodesOfDitamap(Session session, String targetNodePath, String sourcePath) {
    // sourcePath here is the placeholder path; both conditions must hold, so a ditamap outside
    // translation_output gets no subnode copy.
    if (targetNodePath.endsWith(".ditamap")
        && sourcePath.startsWith("/content/dam/projects/translation_output")) {
      translationUtils.copyMetadata(sourcePath + "/jcr:content/metadata/namedoutputs",
          targetNodePath + "/jcr:content/metadata/namedoutputs", session);
      translationUtils.copyMetadata(sourcePath + "/jcr:content/metadata/conditionpresets",
          targetNodePath + "/jcr:content/metadata/conditionpresets", session);
    }
  }

  /**
   * Update the translated content on the target node. For DITA files the content is written through a language converter chain
   */
	private void copyTranslatedContent(Session session, String sourcePath, String targetPath, String destLangCode, boolean xliffBasedTranslation)
	      throws RepositoryException, IOException, ApplicationException, DxmlInvalidResourceException, SAXException {
	    // Used below to resolve the target path reference into a JcrResource.
	    ResourceFactory rf = ResourceFactory.getInstance(session);
	    // The target's extension decides the path, e.g. "topic.dita" gives "dita"; if it is in
	    // DITA_FILE_EXTENSIONS the content goes through the converter chain, otherwise the raw
	    // copy branch runs.
	    if (XmlGlobals.DITA_FILE_EXTENSIONS.contains((FilenameUtils.getExtension(targetPath)))) {
	      // prepare converter chain
	      Binary bin = null;
	      InputStream is = null;
	      ChainConverter cc = new ChainConverter();
	      cc.addConverter(new LanguageConverter(destLangCode, session));
	      XliffToDitaDTO xliffToDitaDTO = null;
	      try {
	        // Reads the placeholder's original rendition binary, which holds the translated
	        // content.
	        bin = session.getNode(sourcePath + "/jcr:content/renditions/original/jcr:content")
	            .getProperty("jcr:data").getBinary();
	        is = bin.getStream();
	        // For XLIFF export projects the stream is replaced by the DITA stream converted from
	        // the XLIFF, and that converted stream is what gets written.
	        if(xliffBasedTranslation)
	        {
	        	xliffToDitaDTO = translationXLIFFConversionService.convertXliffToDita(session, targetPath, is);
	        	is = xliffToDitaDTO.getConvertedDitaStream();
	        }
	        // The reference is built with a null first argument and the target path, then resolved
	        // through the ResourceFactory into a JcrResource.
	        JcrResource res = (JcrResource) ReferenceFactory.getInstance().getReference(null, targetPath).accept(rf);
	        // The language converter is attached only in the UUID environment; otherwise the
	        // stream is written without conversion.
	        if (Environment.isUUID()) {
	          res.getDdc_writer().setConverter(cc);
	        }
	        writeStreamToResource(res, is);
	      } finally {
	        if (null != is) {
	          is.close();
	        }
	        if (null != bin) {
	          bin.dispose();
	        }
	        if (null != xliffToDitaDTO) {
	          xliffToDitaDTO.cleanFiles();
	        }
	      }
	    } else {
	      // in case of non-DITA assets just copy original to the existing
	      // path
	      InputStreamWriter writer = new JcrInputStreamWriter(session.getNode(targetPath));
	      // Non-DITA assets are copied as raw streams from the placeholder node to the target, and
	      // only this branch runs the docstate chain.
	      InputStreamReader reader = new JcrInputStreamReader(session.getNode(sourcePath));
	      writer.write(reader.read());
	      updateDocState(session, targetPath);
	    }
	  }

  /**
   * Writes the stream to the given resource.
   */
  void writeStreamToResource(JcrResource res, InputStream is) throws ApplicationException, RepositoryException {
    // Delegates the write to the resource.
    res.writeStreamToResource(is);

  }

  /**
   * Runs the docstate and reprocessing chain for the given asset.
   */
  void updateDocState(Session session, String assetPath)
      throws RepositoryException, ApplicationException, SAXException {
    // add reprocess chain end
    COR<CORPostProcessPOJO> start = new CORDocstate();
    // The chain runs the docstate step first and then the reprocessing trigger.
    start.setNextCOR(new CORTriggerReprocessing());
    // The context carries 0, the asset path and the session; its other arguments are null.
    CORPostProcessPOJO ppContext = new CORPostProcessPOJO(0, assetPath, null, session, null, null);
    CORChain chain = new CORChain(ppContext, start);
    // exec the chain
    chain.execute();
  }
  
  // Eligible children have translationFileType ASSET, a sourcePath, translationStatus APPROVED and
  // no COMPLETED guidesTranslationStatus, all compared case-insensitively; e.g. a child finished
  // by an earlier attempt of a retried job is skipped.
  private boolean isChildNodeValidForProcessing(Node childNode) throws RepositoryException {
	  if (childNode.hasProperty("translationFileType")
              && childNode.hasProperty("sourcePath")
              && childNode.getProperty("translationFileType")
                      .getString()
                      .equalsIgnoreCase("ASSET")
              && childNode.hasProperty("translationStatus")
              && childNode.getProperty("translationStatus")
                      .getString()
                      .equalsIgnoreCase("APPROVED")
              && (!childNode.hasProperty("guidesTranslationStatus") 
              		|| !childNode.getProperty("guidesTranslationStatus")
              		.getString().equalsIgnoreCase("COMPLETED")) ) {
		  return true;
	  }
	  else {
		  return false;
	  }
  }
  
  // Immutable bundle of per-job values passed to approveTranslation; translationJobNode comes from
  // this job's session and is only valid while that session is open.
  static final class JobDto {
		private final Node translationJobNode;
		private final String projectFolderPath;
		private final boolean isScopingProject;
		private final boolean isComponentBasedTranslation;
		private final boolean isXliffExportProject;
		
		public JobDto(Node translationJobNode, String projectFolderPath, boolean isScopingProject,
				boolean isComponentBasedTranslation, boolean isXliffExportProject) {
			this.translationJobNode = translationJobNode;
			this.projectFolderPath = projectFolderPath;
			this.isScopingProject = isScopingProject;
			this.isComponentBasedTranslation = isComponentBasedTranslation;
			this.isXliffExportProject = isXliffExportProject;
		}
		public Node getTranslationJobNode() {
			return translationJobNode;
		}
		public String getProjectFolderPath() {
			return projectFolderPath;
		}
		public boolean isScopingProject() {
			return isScopingProject;
		}
		public boolean isComponentBasedTranslation() {
			return isComponentBasedTranslation;
		}
		public boolean isXliffExportProject() {
			return isXliffExportProject;
		}
		
	}
}

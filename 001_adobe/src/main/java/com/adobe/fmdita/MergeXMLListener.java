/*
 * Listens for JCR events on translation job child pages and merges translated DITA assets back
 * into XML. When an event's translationStatus node reads READY_FOR_REVIEW, every child node in
 * each bucket under the job's child_pages is passed to mergeXmlInTranslationJobChildNode, which
 * rebuilds the XML through MergeXML. After each bucket, the job itself is set to READY_FOR_REVIEW
 * once every child page carries that status. After handling such an event, the listener removes
 * itself from the admin session's observation manager. Each event gets its own service-user
 * session, and a failure is logged before the loop moves to the next event.
 */
package com.adobe.fmdita;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.apache.commons.io.FilenameUtils;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeXMLListener implements Runnable,EventListener
{
	private static final Logger logger = LoggerFactory.getLogger(MergeXMLListener.class);

	/**
	 * Status value that both triggers merging and is written to merged child pages and to the job.
	 */
	public static final String READY_FOR_REVIEW="READY_FOR_REVIEW";

	private SlingRepository repository;
	/**
	 * Used only to remove this listener from the observation manager.
	 */
	private Session adminSession;
	
	/**
	 * Leaves both fields null.
	 */
	public MergeXMLListener() {}
	
	public MergeXMLListener(SlingRepository repository, Session adminSession)
	{
		this.repository = repository;
		this.adminSession = adminSession;
	}
	
	@Override
	public void onEvent(EventIterator itr) 
	{
            Session session = null;
            while (itr.hasNext())
            {
                // A fresh service-user session is opened and closed for each event.
                try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null))
                {
                    session = loggedInState.getSession();
                    Event nextEvent = itr.nextEvent();
                    String eventPath = nextEvent.getPath();
                    logger.debug("Merging XML {}", session.getNode(eventPath.replace("/translationStatus","")).getProperty("translationStatus").getString());
                    // The page node is found by removing "/translationStatus" from the event path,
                    // and its translationStatus property must equal READY_FOR_REVIEW.
                    if (eventPath.endsWith("translationStatus") && session.getNode(eventPath.replace("/translationStatus","")).getProperty("translationStatus").getString().equals(READY_FOR_REVIEW)) 
                    {
                        try
                        {
                            // Cuts "/child_pages/" and everything after it, so
                            // /x/job/child_pages/b1/page gives the job path /x/job.
                            String translationJobPath = eventPath.replaceAll("\\/child_pages\\/.*","");
                            Node translationJobNode = session.getNode(translationJobPath);
                            Node childPagesNode = session.getNode(translationJobPath + "/child_pages");
                            
                            List<Node> allChildPagesBucketNodes = TranslationUtils.getInstance().getAllBucketNodesContainingChildNodes(childPagesNode);
                            for (Node childPagesBucketNode : allChildPagesBucketNodes)
                            {
                                // The job status is read again after each bucket, so once the job
                                // is promoted, later buckets are merged without repeating the
                                // scan.
                                mergeXML(session,childPagesBucketNode, translationJobNode, READY_FOR_REVIEW);
                                // The job is promoted to READY_FOR_REVIEW only when every child in
                                // every bucket already has that status.
                                if (!translationJobNode.getProperty("translationStatus").getString().equals(READY_FOR_REVIEW))
                                {
                                    boolean allReadyForReview = true;
                                    for (Node bucketNode : allChildPagesBucketNodes)
                                    {
                                        NodeIterator children = bucketNode.getNodes();
                                        // The scan stops at the first child that is not ready.
                                        // Later buckets then exit at once because the flag is
                                        // already false.
                                        while (allReadyForReview && children.hasNext())
                                        {
                                            Node child = children.nextNode();
                                            // A bucket folder among the children is not a child page.
                                            if (!child.hasProperty("translationFileType"))
                                            {
                                                continue;
                                            }
                                            // Every child that has translationFileType must also
                                            // have translationStatus, otherwise getProperty throws
                                            // and the event's processing stops there.
                                            String status = child.getProperty("translationStatus").getString();
                                            if (!status.equals(READY_FOR_REVIEW))
                                            {
                                                allReadyForReview = false;
                                                break;
                                            }
                                        }
                                    }
                                    
                                    if (allReadyForReview)
                                    {
                                        translationJobNode.setProperty("translationStatus", READY_FOR_REVIEW);
                                        session.save();
                                    }
                                }
                            }
                        }
                        finally
                        {
                            // stop listening once the merge has been attempted
                            adminSession.getWorkspace().getObservationManager().removeEventListener(this);
                        }
                    }
                }    
                catch (Exception e)
                {
                    // Logs only the exception message, without the stack trace, and carries on
                    // with the next event.
                    logger.error("Session/Repository is null {}", e.getMessage());
                }
            }
	}

	@Override
	public void run() 
	{
		// Only logs a message; no merging happens on this path.
		logger.info("Running...");
	}
        
	/**
	 * Passes each direct child of one bucket node to mergeXmlInTranslationJobChildNode, in
	 * iteration order. Exceptions from that method, which occur only on its error path, are
	 * wrapped in ApplicationException.
	 */
	public static void mergeXML(Session session, Node child_pages, Node translationJobNode, String status) throws ApplicationException
        {
            try
            {
                NodeIterator nodeIterator = child_pages.getNodes();
                while (nodeIterator.hasNext())
                {
                    Node node = nodeIterator.nextNode();
                    mergeXmlInTranslationJobChildNode(session, translationJobNode, status, node);
                }
            }
            catch (Exception e)
            {
                throw new ApplicationException("Failed to merge XML" + e.getMessage(), e);
            }
        }
        
        /**
         * Merges a child only if it is an ASSET, its sourcePath has a DITA extension, and it is
         * not yet APPROVED_AND_ACCEPTED, so repeated events do not merge it again. The
         * "Integrating XML" status is saved before merging so it is visible during the work. The
         * final status is written only after the merge is saved.
         */
        public static void mergeXmlInTranslationJobChildNode(Session session, Node translationJobNode, String status,
                Node childNode) throws RepositoryException
        {
            try
            {
                // false means hrefs are not language-corrected during this merge.
                MergeXML merge = new MergeXML(false);
                if (childNode.hasProperty("translationFileType") && "ASSET".equalsIgnoreCase(childNode.getProperty("translationFileType").getString())
                        && XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(childNode.getProperty("sourcePath").getString())) && (!childNode
                        .hasProperty("fmtranslationStatus") || !childNode.getProperty("fmtranslationStatus").getString().equalsIgnoreCase("APPROVED_AND_ACCEPTED")))
                {
                    String xmlPath = childNode.getProperty("sourcePath").getString();
                    session.refresh(true);
                    childNode.setProperty("translationStatus", "Integrating XML");
                    session.save();
                    merge.processXMLWithSessionSave(xmlPath, session);
                    session.refresh(true);
                    childNode.setProperty("translationStatus", status);
                    childNode.setProperty("fmtranslationStatus", "APPROVED_AND_ACCEPTED");
                    session.save();
                }
            }
            catch (Exception e)
            {
                logger.error("Error while integrating XML (processXML failed)", e);
                if (childNode != null)
                {
                    // refresh(false) throws away unsaved changes, including any partly written
                    // XML. Then the child is marked as an error and the whole job as ERROR_UPDATE.
                    // A failure here escapes as RepositoryException.
                    session.refresh(false);
                    childNode.setProperty("translationStatus", "Error Integrating");
                    
                    childNode.setProperty("fmtranslationStatus", "APPROVED_WITH_ERROR");
                    
                    translationJobNode.setProperty("translationStatus", "ERROR_UPDATE");
                    
                  
                    session.save();
                }
            }
        }
}

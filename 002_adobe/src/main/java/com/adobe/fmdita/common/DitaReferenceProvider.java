package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.ReferenceList;
import com.adobe.fmdita.ditacore.adapters.ReferenceKeySpaceAdapter;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Resolves the references of a DITA document to repository nodes, skipping paths listed in the
 * exclude map, and keeps validation state and target lists across calls on the same instance.
 */
public class DitaReferenceProvider {

	protected Map<String, String> keySpace;

	/**
	 * Only the keys are checked; a path present with any value, even false, is excluded.
	 */
	protected Map<String, Boolean> excludeMap;

	protected ProfileCache cache;

	protected static final Logger log = LoggerFactory.getLogger(DitaReferenceProvider.class);

	private ReferenceList referenceList;

	private List<Reference> reltableReferences;

	private boolean isInvalid;

	private NodeList invalidNodeList;
	public DitaReferenceProvider() {
		this.keySpace = null;
		this.cache = new ProfileCache();
		referenceList = new ReferenceList();
		this.reltableReferences = new ArrayList<>();
		this.isInvalid = false;
		this.invalidNodeList = null;
	}

	public DitaReferenceProvider(Map<String, String> keySpace, Map<String, Boolean> excludeMap) {
		this.keySpace = keySpace;
		this.excludeMap = excludeMap;
		this.cache = new ProfileCache();
		referenceList = new ReferenceList();
		this.reltableReferences = new ArrayList<>();
		this.isInvalid = false;
		this.invalidNodeList = null;
	}

	/**
	 * Gets a list of references resolved using passed base path.
	 *
	 * @param session
	 *            the session
	 * @param sourceDoc
	 *            the source doc node whose references to be resolved.
	 * @param pathBase
	 *            the path base node which is used as base path for resolve.
	 * @param filterPredicate
	 *            the publish filter for ditavals.
	 * @param validator
	 *            the optional validator used to find invalid nodes in the document.
	 * @return the list of resolved nodes, empty list is returned if the base path is not a dita or the document
	 *         cannot be loaded.
	 * @throws RepositoryException
	 *             the repository exception, also thrown if source doc is null
	 * @throws ParserConfigurationException
	 *             the parser exception
	 * @throws SAXException
	 *             the SAX exception
	 * @throws IOException
	 *             the IO exception
	 * @throws XPathExpressionException
	 *             the xpath expression exception
	 */
	public List<Node> getReferences(Session session, Node sourceDoc, Node pathBase, Predicate<Element> filterPredicate,
			Optional<NodeValidator> validator) throws RepositoryException, ParserConfigurationException, SAXException,
			IOException, XPathExpressionException {
		List<Node> resolvedNodeList = new ArrayList<>();
		// A null source document is treated as a repository failure, not an empty result.
		if (sourceDoc == null) {
			log.warn("Unable to fetch references as the node is null");
			throw new RepositoryException("Unable to fetch references as the node is null");
		}

		// Only files whose extension is in DITA_FILE_EXTENSIONS are parsed; any other asset yields
		// an empty list, so callers cannot tell "no references" from "not parsed".
		if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(pathBase.getPath())))
		{
			log.debug("No need to parse references for a non dita assets with path {}",pathBase.getPath());
			return resolvedNodeList;
		}

		DitaDoc document;
		// A document that cannot be loaded also yields an empty list instead of an exception,
		// matching the non-DITA case above.
		try {
			document = new DitaDoc(sourceDoc, pathBase,cache);
		}
		catch(RepositoryException | ParserConfigurationException | SAXException | IOException | IllegalArgumentException e) {
			log.debug("getReferences", e);
			return resolvedNodeList;
		}

		// Validation runs before references are read, so isInvalid and getInvalidNodeList reflect
		// this document even when no reference resolves.
		getInvalidNodeDetails(validator, document);

		// With the no-argument constructor the key space is null, and that null is passed to the
		// adapter as is.
		ReferenceKeySpaceAdapter refAdapter = new ReferenceKeySpaceAdapter(keySpace);
		List<Reference> references = refAdapter.adapt(document.getReferences(filterPredicate,false));

		// The reference list is a field and is filled on every call, so one provider reused across
		// documents carries targets from all of them.
		referenceList.populateTargetLists(references, pathBase);

		// The part after '#' is an element id inside the target file, so only the file path is
		// resolved; "a.dita#t1/p" resolves "a.dita", and a value with no '#' is used whole.
		references.forEach(reference -> {
			String value = reference.getValue();
			int hashIndex = value.indexOf("#");
			int partition = (hashIndex < 0) ? value.length() : hashIndex;
			try {
				Node resolvedNode = null;
				// Key-based references are resolved only once the key space adapter has marked
				// them resolved; unresolved keys add nothing and raise no error.
				if (!reference.isKeyBased() || reference.isResolved()) {
					value = value.substring(0, partition);
					resolvedNode = PathUtils.resolveRelativePath(pathBase, value);
				}
				if (resolvedNode != null) {
					addResolvedNode(resolvedNode, resolvedNodeList);
				}
			} catch (Exception ex) {
				log.debug("Could not resolve relative path {}. Exception {}", value, ex);
				log.warn("Could not resolve relative path {}. Exception {}", value, ex.getMessage());
			}
		});

		return resolvedNodeList;
	}

	/**
	 * Reads relationship table topic references either from the frozen version node or, when it is
	 * null, from the working copy, and always resolves relative paths against the working copy
	 * node.
	 */
	public List<Node> getReltableReferences(Session session, Node frozenVersionNode,
			String workingCopyPath) throws ApplicationException {
		try {
			DitaDoc ditadoc = null;
			if (frozenVersionNode == null) {
				log.debug("Using base path to get reltable references {} ", workingCopyPath);
				ditadoc = new DitaDoc(session.getNode(workingCopyPath));
			} else {
				log.debug("Using frozen node path to get reltable references {} {}", frozenVersionNode.getPath(), workingCopyPath);
				ditadoc = new DitaDoc(frozenVersionNode, session.getNode(workingCopyPath));
			}
			reltableReferences=ditadoc.getAllRelTableTopicRefs();
			List<Node> resolvedNodeList = new ArrayList<>();
			// Same path splitting and key handling as in getReferences; the working copy node is
			// looked up again for each reference.
			reltableReferences.forEach(reference -> {
				String value = reference.getValue();
				int hashIndex = value.indexOf("#");
				int partition = (hashIndex < 0) ? value.length() : hashIndex;
				try {
					Node resolvedNode = null;
					if (!reference.isKeyBased() || reference.isResolved()) {
						value = value.substring(0, partition);
						resolvedNode = PathUtils.resolveRelativePath(session.getNode(workingCopyPath), value);
					}
					if (resolvedNode != null) {
						addResolvedNode(resolvedNode, resolvedNodeList);
					}
				} catch (Exception ex) {
					log.debug("Could not resolve relative path {}. Exception {}", value, ex);
					log.info("Could not resolve relative path {}. Exception {}", value, ex.getMessage());
				}
			});
			return resolvedNodeList;
		} catch (Exception e) {
			throw new ApplicationException("Failed to get reltable refs", e);
		}
	}

	/**
	 * @see DitaReferenceProvider#getReferences(Session session, Node sourceDoc, Node pathBase,Predicate<Element> filterPredicate) .
	 *
	 * @param session
	 *            the session.
	 * @param sourceDoc
	 *            the source doc.
	 * @param filterPredicate
	 *            the publish filter predicate.
	 * @return the reference resolved list.
	 * @throws RepositoryException
	 *             the repository exception.
	 * @throws ParserConfigurationException
	 *             the parser exception.
	 * @throws SAXException
	 *             the SAX exception.
	 * @throws IOException
	 *             the IO exception.
	 * @throws XPathExpressionException
	 *             the xpath exception.
	 */
	public List<Node> getReferences(Session session, Node sourceDoc, Predicate<Element> filterPredicate)
			throws RepositoryException, ParserConfigurationException, SAXException, IOException,
			XPathExpressionException {
		return getReferences(session, sourceDoc, sourceDoc, filterPredicate, Optional.empty());
	}

	public List<Node> getReferences(Session session, Node sourceDoc, Node pathBase, Predicate<Element> filterPredicate)
			throws RepositoryException, ParserConfigurationException, SAXException, IOException,
			XPathExpressionException {
		return getReferences(session, sourceDoc, pathBase, filterPredicate, Optional.empty());
	}

	public List<Node> getReferences(Session session, Node sourceDoc, Predicate<Element> filterPredicate,
			Optional<NodeValidator> validator) throws RepositoryException, ParserConfigurationException, SAXException,
			IOException, XPathExpressionException {
		return getReferences(session, sourceDoc, sourceDoc, filterPredicate, validator);
	}

	/**
	 * Adds the resolved node to list if it is not present in exclude map.
	 *
	 * @param resolvedNode
	 *            the resolved node.
	 * @param refList
	 *            the ref list.
	 * @throws RepositoryException
	 *             the repository exception.
	 */
	private void addResolvedNode(Node resolvedNode, List<Node> refList) throws RepositoryException {
		if (resolvedNode != null) {
			// Exclusion compares the resolved node path exactly, so a duplicate target reached
			// through different relative paths is still added once per reference.
			if (excludeMap != null && excludeMap.containsKey(resolvedNode.getPath())) {
				return;
			}
			refList.add(resolvedNode);
		}
	}

	/**
	 * Validates the document and records the invalid element nodes, if any.
	 *
	 * @param validator
	 *            the node validator is used to get the invalid node list
	 * @param document
	 *            the document to validate.
	 * @throws XPathExpressionException
	 *             the xpath expression exception
	 */
	private void getInvalidNodeDetails(Optional<NodeValidator> validator, DitaDoc document) throws XPathExpressionException {
		if(validator.isPresent())
		{
			log.info("Validating Document located at : {}", document.getDocPath());
			NodeList invalidNodeList = validator.get().getInvalidNodeDetails(document);
			if (invalidNodeList != null && invalidNodeList.getLength() > 0) {
				this.isInvalid=true;
				this.invalidNodeList=invalidNodeList;
				log.warn("Document is invalid located at : {}", document.getDocPath());
			}
		}
	}

	public boolean isInvalid() {
		return isInvalid;
	}

	public NodeList getInvalidNodeList() {
		return invalidNodeList;
	}


	public ReferenceList getReferenceList() {
		return referenceList;
	}
	public void setInvalidNodeList(NodeList invalidNodeList) {
		this.invalidNodeList = invalidNodeList;
	}
}

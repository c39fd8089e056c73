package com.adobe.fmdita.common;

import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class BreakXml {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	public BreakXml() {

	}

	private Node parseElement(Node parent, org.w3c.dom.Node x, Document document,boolean translate_flag,int counter)
			throws Exception {

		// The flag is copied so that translate="no" affects this element and its descendants only,
		// not its later siblings.
		boolean local_translate_flag;
		local_translate_flag = translate_flag;

		if (x instanceof Element) {
			Element ele = (Element) x;

			//Create a Node from parent node with Element Name and add properties.

			String name = getNextAvailableNodeName(parent, x.getNodeName()+Integer.toString(counter));
			Node element_node = parent.addNode(Text.escapeIllegalJcrChars(name), "nt:unstructured");
			element_node.setProperty("dita_tag", x.getNodeName());
			element_node.addMixin("mix:lastModified");

			NamedNodeMap x_attr = x.getAttributes();

			if (x_attr != null) {

				for (int i = 0; i < x_attr.getLength(); i++) {
					org.w3c.dom.Node attr = x_attr.item(i);
					if (attr.getNodeName().equals("translate") && attr.getNodeValue().equals("no")) {
						local_translate_flag = false;
					}
					element_node.setProperty("dita_" + Text.escapeIllegalJcrChars(attr.getNodeName()),
							attr.getNodeValue());
				}
			}

			NodeList nodes = ele.getChildNodes();

			for (int i = 0; i < nodes.getLength(); i++) {
				parseElement(element_node, nodes.item(i), document, local_translate_flag, i);
			}

			return element_node;
		}else
		if (x instanceof org.w3c.dom.Text) {
			// Parsing text node
			org.w3c.dom.Text t = (org.w3c.dom.Text) x;
			// Whitespace-only text nodes are skipped and produce no repository node.
			if (t.getTextContent().trim().length() > 0) {
				// Non-blank text node; stored according to the translate flag.
				String name = getNextAvailableNodeName(parent, x.getNodeName()+Integer.toString(counter));
				Node text_node = parent.addNode(Text.escapeIllegalJcrChars(name), "nt:unstructured");
				text_node.setProperty("dita_tag" , "ditatext");
				text_node.addMixin("mix:lastModified");
				// Text inside a translate="no" subtree is kept under dita_text_original instead of
				// dita_text, so the two properties never both appear on one node.
				if (local_translate_flag == true)
					text_node.setProperty("dita_text" , t.getTextContent());
				else
					text_node.setProperty("dita_text_original" , t.getTextContent());
				return text_node;
			}
		}
		return null;
	}

	private void parser(Node damAssetNode, Node parent, String xmlData, Session session) throws Exception {

		parseAsset(damAssetNode, xmlData, parent);

		session.save();

	}
	
	/*
	 * v2 parsing.
	 * Build Element Nodes in the jcr:content/elements
	 */
	public void breakXmlToElementsV2(Node damAssetNode){
		
		if(damAssetNode == null ) {
			log.warn("Asset node is null. Skipping the asset for break xml.");
			return;
		}
		String assetPath = "";
		Node elementsNode = null;
		try {
			assetPath = damAssetNode.getPath();
			if(! XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(assetPath))) {
				log.debug("Asset is not a DITA file. Skipping the asset for break xml: {}", assetPath);
				return;
			}
			//we will use original rendition instead of actual node, so that it represents the actual start of asset.
			String xmlString = NodeUtils.getJCRDataAsString(damAssetNode.getNode("jcr:content/renditions/original/jcr:content"));
			//Clean up existing elements node in asset:jcr:content folder, if exists.
			if(damAssetNode.getNode("jcr:content").hasNode("elements")) {
				damAssetNode.getNode("jcr:content").getNode("elements").remove();
			}
			
			/*Adding the root node name as "elements" which will be a typeof "nt:unstructured".
			 * Will be sub folder of jcr:content
			*/
			elementsNode = damAssetNode.getNode("jcr:content").addNode("elements", "nt:unstructured");
			
			//call the parse asset, which will do the actual parsing.
			parseAsset(damAssetNode,xmlString,elementsNode);
		} catch (Exception e) {
			log.error("Error while breaking xml to elements for path : {}", assetPath, e);
			//Remove the partly built elements if exception occurs; the caller's other pending changes stay.
			try {
				if (elementsNode != null) {
					elementsNode.remove();
				}
			} catch (RepositoryException re) {
				log.error("Error while reverting changes for path : {}", assetPath, re);
			}
		}
		
	}
	
	/*
	 * Parsing source xml data for v2. This will utilize the DomParser to retain the exact document structure
	 * Saves parsed data under the jcr:content/elements folder
	 */
	private void parseAsset(Node damAssetNode, String xmlData, Node elementsNode) throws Exception {
		
		// Non-validating parser from the profile of the asset.
		DomParser parser = ProfileService.getProfileByPath(damAssetNode).schema.getNonValidatingParser();
		/*This is to save fmdita_docType property; the text before the root element
		 * is taken from the raw xml data.
		 */
		StringBuilder docType = new StringBuilder();
		
		Document document;
		
		    document = parser.parse(IOUtils.toInputStream(xmlData,"UTF-8"));
		    Element element = document.getDocumentElement();
		    String firstElement = document.getDocumentElement().getNodeName();
		    // The doctype is the raw text before the first match of the root element's opening
		    // tag; the lazy match stops at its first ">". If no match is found the doctype stays
		    // empty.
		    Pattern pattern = Pattern.compile("<"+firstElement+".*?"+">", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(xmlData);
			
			if (matcher.find()) {			
			//This is to get the Document type instructions 
			docType.append(xmlData.substring(0, matcher.start()));
			}
			
			// Started parsing the resultant domparser object
			Node node = parseElement(elementsNode, element, document, true ,0);
			//Set the fmdita_doctype property with the document type instructions.
			if(node!=null) {
			node.setProperty("fmdita_doctype", docType.toString());
			}
		}
	
	private String getNextAvailableNodeName(Node node,String name) throws RepositoryException {
		String newname = name;
		int i = 0;
		// With "p0" taken, tries "p00", then "p01", and so on, appending the counter to the
		// original name.
		while (node.hasNode(newname)) {
			newname = name + i;
			++i;
		}
		return newname;
	}

	public void process(String src_url, SlingRepository repository) throws Exception {
		// The service-user session is closed when the try block ends, even if parsing throws.
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
			Session session = loggedInState.getSession();
			process(src_url, session);
		} 
	}
	
	/**
	 * This method will parse all asset files and store the xml element data under "jcr:content/elements"
	 * Supports only DITA files and folders. It will recursively parse all the assets nested under nt:folder <br/>
	 * sling:Folder and sling:OrderedFolder.
	 * 
	 * @param src_url :-  asset node to be parsed.
	 * @param session :- session to be used
	 * @throws Exception exceptions
	 */
	public synchronized void process(String src_url, Session session) throws Exception{
		
		// Get the session refresh
		session.refresh(true);
        log.debug("[BREAK-XML] Running break-xml on src_url : {}", src_url);
        Node topNode = session.getNode(src_url);
      
       if ((topNode.getProperty("jcr:primaryType").getString()).equalsIgnoreCase("dam:Asset")) {
    	   if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(src_url))) {
           
           Node contentNode = null;
           try {
        	   //Clean up existing elements node in asset:jcr:content folder.
        	   if(topNode.getNode("jcr:content").hasNode("elements")) {
        		   topNode.getNode("jcr:content").getNode("elements").remove();
        	   }
        	   /*
        	    * Adding the root node elements which will be a typeof "nt:unstructured".
        	    * Will be sub folder of jcr:content
        	   */
               Node newNode = topNode.getNode("jcr:content");
               contentNode = newNode.addNode("elements", "nt:unstructured");
        	   // The empty elements node is saved before parsing, so if parsing fails the rollback
        	   // leaves an empty elements node, not the old one.
        	   session.save();
           } catch (Exception e) {
        	   log.warn("Error: ", e);
        	   //Rollback if exception occurs.
        	   session.refresh(false);
        	   return;
           }
           
           try {
        	   //Parse the original node instead of actual node, so that it represents the actual start of file.
        	   String xmlString = NodeUtils.getJCRDataAsString(session.getNode(src_url + "/jcr:content/renditions/original/jcr:content"));
        	   parser(topNode, contentNode, xmlString, session);
           } catch (Exception e) {
        	   log.warn("Error: ", e);
        	   //Rollback if exception occurs.
        	   session.refresh(false);
           }
    	   }
    	   // Non-DITA assets return here without any change.
    	   return;
       }
       
       //Traverse the sling:OrderedFolder,nt:folder,sling:Folder folders.
       String primaryType = topNode.getProperty("jcr:primaryType").getString();
       // Only these folder types are descended into, recursively; any other node type is ignored.
       if (primaryType.equals("sling:OrderedFolder") || primaryType.equals("nt:folder") || primaryType.equals("sling:Folder")) {
           NodeIterator children = topNode.getNodes();
           while (children.hasNext()) {
               Node child = children.nextNode();
               process(child.getPath(), session);
           }
           return;
       }
   }

}

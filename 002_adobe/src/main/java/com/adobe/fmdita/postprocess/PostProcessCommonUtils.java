/*
 * Gathers the value of every id attribute in the parsed XML document held by the pojo and stores
 * them on a JCR content node as one comma-joined string property named fmditaIds.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Value;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

public class PostProcessCommonUtils{
	
	private static final Logger log = LoggerFactory.getLogger(PostProcessCommonUtils.class);

    public void updateIDs(Node jcrContentNode, CORPostProcessPOJO pojo) {
    	List<String> idlist=new ArrayList<>();
        try {
        	// The XPath "//@id" selects the id attribute nodes of every element in the document.
        	// The node-type check below keeps only attribute nodes in the list.
        	NodeList nodeList = (NodeList) UuidUtils.query(pojo.xPathQuery, "//@id",
                    XPathConstants.NODESET, pojo.doc);
            for (int i = 0; i < nodeList.getLength(); i++) {
            	org.w3c.dom.Node nNode = nodeList.item(i);
                if (nNode.getNodeType() == org.w3c.dom.Node.ATTRIBUTE_NODE) {
                    idlist.add(nNode.getNodeValue());
                }
            }
            // Setting a null Value removes the old property under JCR rules, so the list is
            // written fresh each time. An empty list joins to "". Any failure is logged and
            // swallowed, and no save happens here.
            jcrContentNode.setProperty("fmditaIds", (Value)null);
            jcrContentNode.setProperty("fmditaIds", StringUtils.join(idlist, ","));
        } catch (Exception e) {
            log.error("Exception occurred while updating ids", e);
        }
    }
}

/*
 * Rewrites an xref link value using a lookup index stored in the repository under
 * /content/fmditacustom/xrefpathreferences. The index is read through a BTree whose nodes hold
 * properties named by fmguid. The value found for the current node's fmguid becomes the new link,
 * and any anchor from the old link is appended to it. If the index, the fmguid or the key is
 * missing, or a repository error occurs, the given link value is returned unchanged.
 */
package com.adobe.fmdita.custom.common;

import com.adobe.fmdita.postprocess.BTree;

import java.util.Comparator;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.flat.Rank;
import org.apache.jackrabbit.util.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkUtils {
    private static final String RELATIVEPATHIDENTIFIER = "../";
    private static final String ANCHORLINKIDENTIFIER = "#";

    /**
     * Child-count bounds given to the BTree that reads the index node.
     */
    private static final int MIN_CHILD_NODES = 10;
    private static final int MAX_CHILD_NODES = 20;

    /**
     * Key order for the BTree: the natural ordering of the fmguid strings.
     */
    private static Comparator<String> order = Rank.comparableComparator();

    public static final String INDEXSTORE_NODE = "/content/fmditacustom/xrefpathreferences";

    protected static final Logger log = LoggerFactory.getLogger(LinkUtils.class);

    public static  String getUpdatedXrefLink(Session session, Node currentNode , String xrefLinkValue) {

        String xrefFixed = xrefLinkValue;
        String xreffmguid = "";
        String tempXref = "";
        String anchorVal = "";

        Node pageJcrContentNode = null;
        try {
            final Node contentRootNode = session.getNode("/content");
            if(contentRootNode.hasNode("fmditacustom/xrefpathreferences")){
                final Node xrefIndexNode = session.getNode(INDEXSTORE_NODE);
                if(xrefIndexNode!=null){
                    log.info("currentNodePath: {}", currentNode.getPath());
                    log.info("xrefPropertyVal: {}", xrefLinkValue);
                    if(currentNode.hasProperty("fmguid")){
                        xreffmguid = currentNode.getProperty("fmguid").getString();
                        log.debug("xreffmguid: {}", xreffmguid);
                        tempXref = xrefLinkValue;
                        // Only a '#' after the first character counts as an anchor, so a link such
                        // as "#sec" keeps its whole value.
                        if(tempXref.indexOf(ANCHORLINKIDENTIFIER)>0){
                            anchorVal =  tempXref.substring(tempXref.indexOf(ANCHORLINKIDENTIFIER), tempXref.length());
                            tempXref = tempXref.substring(0,tempXref.indexOf(ANCHORLINKIDENTIFIER));
                            log.info("Link absolute value had anchor id - removed it: {}" , tempXref );
                        }
                        tempXref = Text.escapeIllegalJcrChars(tempXref);
                        BTree xrefindexbtree = new BTree(xrefIndexNode, MIN_CHILD_NODES, MAX_CHILD_NODES, order);
                        Node keyNode = xrefindexbtree.getBTreeNodeForKey(xreffmguid);
                        // A key node is used only if it carries a property named by the fmguid;
                        // the value of that property is the stored target link.
                        if(keyNode != null && keyNode.hasProperty(xreffmguid)){
                            xrefFixed = keyNode.getProperty(xreffmguid).getString();
                            // Example: link "topic.dita#sec1" with stored value
                            // "/content/site/a.html" gives "/content/site/a.html#sec1". The anchor
                            // is taken from the original link, not from the stored value.
                            if(xrefLinkValue.indexOf(ANCHORLINKIDENTIFIER) > 0) {
                                String anchorLinkId =  xrefLinkValue.substring(xrefLinkValue.indexOf(ANCHORLINKIDENTIFIER), xrefLinkValue.length());
                                xrefFixed += anchorLinkId;
                            }
                        }
                    }
                    log.info("Updated value for xref Link: {}" , xrefFixed );
                }
            }
        } catch (RepositoryException e) {
            e.printStackTrace();
        }


        return xrefFixed;
    }


}

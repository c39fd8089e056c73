/*
 * Lists the nodes that a stored version of a topic refers to, wrapping each as a Reference built
 * from that node's path. getReferences looks up the named version, passes it with the live node to
 * PostProcessVersion, and converts every returned node. Any failure is logged and null is
 * returned.
 */
package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicVersionReferences implements CustomReferences {

    private final Logger log = LoggerFactory.getLogger(getClass());


    String path;
    Session session;
    String version;

    public TopicVersionReferences(String path,String version,Session session) {
        this.path = path;
        this.session=session;
        this.version=version;
    }

    @Override
    public List<Reference> getReferences() {
        try {
            List<Reference> res = new ArrayList<>();
            Version ver = getVersion();

            Node node = session.getNode(path);
            List<Node> nodes = getNodes(ver,node);

            for (Node topicNode : nodes) {
                // The base path is null, and the target is the node's absolute repository path.
                res.add(ReferenceFactory.getInstance().getReference(null,topicNode.getPath()));
            }
            return res;
        } catch (Exception e) {
           // Errors from getVersion, getNode and getNodes all end here; only the message is
           // logged.
           log.error(e.getMessage());
           return null;
        }
    }

    public Version getVersion() throws RepositoryException {
        return session.getWorkspace().getVersionManager().getVersionHistory(path).getVersion(version);
    }

    /**
     * Wraps any exception from PostProcessVersion, keeping its message and the exception as the
     * cause.
     */
    public List<Node> getNodes(Version ver,Node node) throws ApplicationException {
        try{
            return PostProcessVersion.getReferences(ver,node);
        }catch(Exception e){
            throw new ApplicationException(e.getMessage(),e);
        }
    }
}

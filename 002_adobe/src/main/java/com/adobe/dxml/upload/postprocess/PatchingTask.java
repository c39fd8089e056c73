/*
 * Rewrites each listed DITA file in the repository through the reference layer, one file at a
 * time, on behalf of the given user. For every path it opens a fresh user resolver and skips paths
 * that no longer exist or whose extension is not a DITA one. It resolves each remaining path to a
 * JcrResource and writes the node's current content back through that resource. Each file has its
 * own try block, so a failure is logged and the loop moves on to the next path.
 */
package com.adobe.dxml.upload.postprocess;

import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.guides.core.exception.GuidesException;

import java.io.InputStream;

import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchingTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(PatchingTask.class);

    /**
     * These three fields are set once by the constructor and only read by run.
     */
    String []files;
    ResourceResolverFactory resolverFactory;
    String userId;

    public PatchingTask(String []files, ResourceResolverFactory resolverFactory, String userId) {
        this.files = files;
        this.resolverFactory = resolverFactory;
        this.userId = userId;
    }

    @Override
    public void run() {
        // The loop body is the try-with-resources statement, so each file gets its own resolver,
        // and that resolver is closed even when continue skips a missing path.
        for(String file: files)
            try (ClosableUserResolver cResolver =
                         new ClosableUserResolver(resolverFactory, "fmdita-serviceuser", userId)
            ) {
                // An empty Optional becomes a GuidesException, which the catch below handles like
                // any other failure for this file.
                ResourceResolver resolver = cResolver.getUserResolver()
                        .orElseThrow(() -> new GuidesException("Error in getting user resolver"));
                Session session = resolver.adaptTo(Session.class);
                ResourceFactory factory = ResourceFactory.getInstance(session);

                if (!session.nodeExists(file)) {
                    log.debug("{} not preset, skipping patching", file);
                    continue;
                }

                // getExtension takes the text after the last dot, so /docs/topic.dita is checked
                // as dita; files whose extension is not in the set are left alone without a log
                // line.
                if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(file))) {
                    log.debug("Starting to patch {}", file);
                    JcrResource resource = ReferenceFactory.getInstance().getReference(null, file).accept(factory);
                    // A null resource means the reference layer has nothing for this path, and the
                    // file is left unchanged.
                    if (resource != null) {
                        // The content is read from the same node that it is then written back to.
                        InputStream is = new JcrInputStreamReader(session.getNode(file)).read();
                        resource.writeStreamToResource(is);
                    }
                    log.debug("Patching finished for {}", file);
                }
            } catch (Exception e) {
                log.warn("Patching failed for {}, references can break", file, e);
            }
    }
}

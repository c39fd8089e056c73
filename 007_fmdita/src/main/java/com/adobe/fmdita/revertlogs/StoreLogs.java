/*
 * Records a revert event for the node at path, storing its identifier rather than its path, with
 * the current time in milliseconds.
 */
package com.adobe.fmdita.revertlogs;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreLogs {

    /**
     * Passed unchanged to NodeUtils.prepareDateHierarchy through storetoNode.
     */
    public static int ROLLOVER = 100;

    private static final Logger logger = LoggerFactory.getLogger(StoreLogs.class);

    public static void store(Session session, String userId, String prevVersion, String curVersion, String comment, String path) {
        try {
            String contentPath = session.getNode(path).getIdentifier();
            RevertLog log = new RevertLog(userId, prevVersion, curVersion, comment, contentPath, System.currentTimeMillis());
            log.storetoNode(session, ROLLOVER);
        } catch (Exception ex) {
            // A path that cannot be read is logged and nothing is stored.
            logger.info("Error: Unable to store revert logs for file '{}'", path, ex);
        }
    }

}

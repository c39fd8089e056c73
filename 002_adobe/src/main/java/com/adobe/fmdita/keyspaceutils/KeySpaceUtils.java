package com.adobe.fmdita.keyspaceutils;

import com.adobe.fmdita.common.MiscUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeySpaceUtils {

    public static final String MAPFILE = "mapfile";

    protected static Logger logger = LoggerFactory.getLogger(KeySpaceUtils.class);

    /**
     * Return array of all map files in the keyspaces whose asset folders contain the given file
     * @param filePath path of the file
     * @return  Json Array of map files
     */

    public static JsonArray getMapFiles(String filePath, Session session) throws RepositoryException {
        // Holds one object per keyspace project whose asset folders contain filePath.
        JsonArray res = new JsonArray();

        // Throws PathNotFoundException if the keyspace root is missing; no empty result is
        // returned in that case.
        Node keySpaces = session.getNode("/var/dxml/keyspace");
        NodeIterator projects = keySpaces.getNodes();

        while (projects.hasNext()) {
            Node project = projects.nextNode();
            //check if this project has match for current asset
            String assetFolders = "";

            //get all associated asset folders to current Keyspace
            if (project.hasProperty("assets")) {
                assetFolders = project.getProperty("assets").getString();
            }

            // Projects without an "assets" property, or with an empty one, are skipped.
            if (assetFolders.isEmpty()) {
                continue;
            }

            //Even if the Keyspace "project" has multiple assets(including current asset), fetch only current asset which belongs to one of this project
            String[] assets = MiscUtils.split(assetFolders, " ");

            for (String assetFolder : assets) {
                if (compareAssetFolders(assetFolder, filePath)) {
                    //if found matching asset,
                    //get the corresponding map file associated with Project
                    JsonObject projectNameMapFile = new JsonObject();
                    String projectDitaMapFile = null;
                    try {
                        projectDitaMapFile = project.hasProperty(MAPFILE) ? project.getProperty(MAPFILE).getString() : "";
                        // Keeps only the last path segment: "/content/dam/p/root.ditamap" gives
                        // "root.ditamap"; a blank map path gives "".
                        String mapFileName = StringUtils.isNotBlank(projectDitaMapFile) ? projectDitaMapFile.substring(projectDitaMapFile.lastIndexOf("/") + 1) : "";

                        //add properties
                        projectNameMapFile.addProperty(MAPFILE,mapFileName);
                        projectNameMapFile.addProperty("projectName", project.getName());
                        projectNameMapFile.addProperty("mapFullPath", projectDitaMapFile);
                    } catch (RepositoryException e) {
                        logger.debug("unable to add property  to project : ", e);
                        // A project whose properties cannot be read is left out, and the remaining
                        // projects are still checked.
                        continue;
                    }

                    res.add(projectNameMapFile);
                    // Stops after the first matching folder so each project appears at most once.
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Compare asset Folder paths, to see if given child path is under provided parent path
     * @param parentFolder parent folder
     * @param childFolder  child folder
     * @return boolean
     */
    public static boolean compareAssetFolders(String parentFolder, String childFolder) {

        String[] parentNodes = MiscUtils.split(parentFolder, "/");
        String[] childNodes = MiscUtils.split(childFolder, "/");

        //check if number of nodes in parent  are less than child, if not, child cannot be part of parent
        if (parentNodes.length > childNodes.length) {
            // A parent with more segments than the child can never be its ancestor.
            return false;
        }

        //Compare nodes
        for (int i = 0; i < parentNodes.length; i++) {
            if (!parentNodes[i].equals(childNodes[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get root map for the provided asset path,
     * @param filePath asset path
     * @return  map full path, NUll if mapfile not found
     */
    public static String getRootmap(String filePath,  Session session) {
        try {
            JsonArray mapFiles = getMapFiles(filePath,  session);

            for (int i = 0; i < mapFiles.size(); i++) {
                JsonObject ob = mapFiles.get(i).getAsJsonObject();
                String mapPath = ob.get("mapFullPath").getAsString();
                try {
                    // check if the root map exists in DAM
                    if (session.itemExists(mapPath)) {
                        return mapPath;
                    }
                } catch (Exception e) {
                    //root map doesn't exists, in case root map was deleted from DAM
                    logger.debug(" Path {} doesn't exist", mapPath, e);
                    logger.info("Path {} doesn't exist {}", mapPath, e.getMessage());
                }
            }
        } catch (Exception e) {
            logger.debug(" Root map not found for file {}", filePath, e);
            logger.warn(" Root map not found for file {} {}", filePath, e.getMessage());
        }
        return null;
    }

}

/*
 * Holds the settings of a deferred move and stores them on a JCR node as one JSON binary property
 * named fmasyncmoveobj. The settings are the source and destination paths, the destination names,
 * the reference lists as strings, the asset list and a rename flag. saveToNode writes the Gson
 * form of a model, and getFromToNode reads that same property back into a new model. The two must
 * therefore agree on the property name and on the field names Gson uses.
 */
package com.adobe.fmdita.link;

import com.adobe.fmdita.common.XUtils;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

public class AsyncMoveModel {
    private String srcPath;
    private String destPath;
    private String destItems;
    private String forwardRefs;
    private String backwardRefs;
    private String uncheckedbackwardRefs;
    private String allAssets;
    private Boolean rename;

    public String getSrcPath() { return srcPath; }
    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }
    public String getDestPath() {
        return destPath;
    }
    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }
    public String getDestItems() {
        return destItems;
    }
    public void setDestItems(String destItems) {
        this.destItems = destItems;
    }
    public String getForwardRefs() {
        return forwardRefs;
    }
    public void setForwardRefs(String forwardRefs) {
        this.forwardRefs = forwardRefs;
    }
    public String getBackwardRefs() {
        return backwardRefs;
    }
    public void setBackwardRefs(String backwardRefs) {
        this.backwardRefs = backwardRefs;
    }
    public String getUncheckedbackwardRefs() {
        return uncheckedbackwardRefs;
    }
    public void setUncheckedbackwardRefs(String uncheckedbackwardRefs) {
        this.uncheckedbackwardRefs = uncheckedbackwardRefs;
    }
    public String getAllAssets() {
        return allAssets;
    }
    public void setAllAssets(String allAssets) {
        this.allAssets = allAssets;
    }
    public Boolean getRename() {
        return rename;
    }
    public void setRename(Boolean rename) {
        this.rename = rename;
    }

    public AsyncMoveModel() {}
    /**
     * Leaves the reference lists, the asset list and rename unset; Gson leaves out null fields by
     * default, so a model built here and then saved reads back with those fields still null.
     */
    public AsyncMoveModel(String srcPath, String destPath, String destItems) {
        this.srcPath = srcPath;
        this.destPath = destPath;
        this.destItems = destItems;
    }
    /**
     * Null strings become empty strings, so after a save and reload callers get "" rather than
     * null; srcPath, destPath and rename are kept as given, and a null rename is left out of the
     * JSON and reads back as null.
     */
    public AsyncMoveModel(String srcPath, String destPath, String destItems, String forwardRefs, String backwardRefs, String uncheckRefs, String allAssets, Boolean rename) {
        this.srcPath = srcPath;
        this.destPath = destPath;
        this.destItems = (destItems == null) ? "" : destItems;
        this.forwardRefs = (forwardRefs == null) ? "" : forwardRefs;
        this.backwardRefs = (backwardRefs == null) ? "" : backwardRefs;
        this.uncheckedbackwardRefs = (uncheckRefs == null) ? "" : uncheckRefs;
        this.allAssets = (allAssets == null) ? "" : allAssets;
        this.rename = rename;
    }

    /**
     * Writes the model as UTF-8 JSON into a binary property, replacing any earlier fmasyncmoveobj
     * value; nothing here calls session.save(), so the change stays pending in the session until
     * the caller saves it.
     */
    public static void saveToNode(Session session, Node dest, AsyncMoveModel currentObject) throws RepositoryException
    {
        Gson gson = new Gson();
        String currentObjectString = gson.toJson(currentObject);
        ValueFactory factory = session.getValueFactory();
        InputStream is = new ByteArrayInputStream(currentObjectString.getBytes(StandardCharsets.UTF_8));
        Binary binary = factory.createBinary(is);
        dest.setProperty("fmasyncmoveobj", binary);
    }

    /**
     * JCR getProperty throws a PathNotFoundException, which is a RepositoryException, when the
     * node has no fmasyncmoveobj property; otherwise Gson fills a new model from the stored JSON
     * text.
     */
    public static AsyncMoveModel getFromToNode(Session session, Node node) throws RepositoryException{
        Gson gson = new Gson();
    	InputStream is = node.getProperty("fmasyncmoveobj").getBinary().getStream();
    	String currentObjectString = XUtils.convertStreamToString(is);
        return gson.fromJson(currentObjectString, AsyncMoveModel.class);
    }

}

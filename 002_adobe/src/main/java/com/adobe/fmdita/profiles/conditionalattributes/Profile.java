/*
 * Holds one conditional-attribute profile: its id, name, the repository paths it applies to and
 * its attribute definitions. It is read from and written to a child node named by its id, with
 * attributes stored as a Gson JSON string and paths as a multi-value property. initPaths and
 * clearPaths keep a shared path trie in step with the profile, each trie entry being a JSON object
 * that carries the owning profile id. Failures on a single path are appended to errors rather than
 * thrown, so the other paths are still processed.
 */
package com.adobe.fmdita.profiles.conditionalattributes;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.profiles.ProfileUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;

public class Profile {

    public static final String PATHS = "paths";

    public String id;

    public String name; 

    public String[] paths;

    /**
     * Stored as one JSON string property and rebuilt with Gson in buildFromNode.
     */
    public Attribute[] attributes;

    public String errors = "";

    /**
     * Gson skips transient fields by default, so converting a profile to JSON does not include
     * this field.
     */
    public transient Gson gson = new Gson();

    public Profile () {}

    /**
     * All five properties must exist. If one is missing, an ApplicationException is thrown, and
     * fields read before it have already been overwritten.
     */
    public void buildFromNode(Node node) throws ApplicationException {
        try {
            this.id = node.getProperty("id").getString();
            this.name = node.getProperty("name").getString();
            String atts = node.getProperty("attributes").getString();
            this.attributes = gson.fromJson(atts, Attribute[].class);
            this.paths = ProfileUtils.convertToArray(node.getProperty(PATHS).getValues()) ;
            this.errors = node.getProperty("errors").getString();
        }catch(Exception ex) {
            throw new ApplicationException("Failed to build conditional profile from node", ex);
        }
    }

    public void serializeToNode(Node root) throws ApplicationException {
        try {

            // The child node is named by id, so saving a profile whose id already exists
            // overwrites that node's properties.
            Node node = JcrUtils.getOrAddNode(root, this.id);

            node.setProperty("id", this.id);
            node.setProperty("name", this.name);
            node.setProperty(PATHS, this.paths);
            node.setProperty("errors", this.errors);
            node.setProperty("attributes", gson.toJson(this.attributes));
            
            node.getSession().save();
        }catch(Exception ex) {
            throw new ApplicationException("Failed to serialize conditional profile to node", ex);
        }
    }
    
    //Registers each path of this profile in the trie. If another profile already
    //owns the exact same path, that path is removed from the other profile,
    //both in memory and in the repository.
    public void initPaths(Trie<String> trie,Session session) {
        
        for(String path: this.paths) {
            try {
                // A non-null entry means some profile already holds this exact path. For example,
                // if profile X holds /content/a and this profile lists /content/a too, X loses it.
                JSONObject obj = trie.retrieve(MiscUtils.split(path, "/"));
                if (obj != null) {
                    // a previous profile exists with same path which must be removed
                    try {
                        String otherid = obj.getString("id");
                        // The cached copy comes from the service's map and may be missing. The
                        // repository node below is updated in either case.
                        Profile otherprofile = ProfileService.getProfileById(otherid);
                        if(otherprofile != null) {
                            
                            List<String> list = new ArrayList<String>();
                            // Rebuilds the array without any entry equal to the path.
                            for(int i=0; i<otherprofile.paths.length; i++) {
                                if(otherprofile.paths[i].equals(path) == false) {
                                    list.add(otherprofile.paths[i]);
                                }
                            }
                            otherprofile.paths = list.toArray(new String[list.size()]);
                        }
                        
                        Node pIdNode = session.getNode("/var/dxml/conditionalprofiles").getNode(otherid);
                        String[] paths1 = ProfileUtils.convertToArray(pIdNode.getProperty(PATHS).getValues()) ;
                        List<String> vals = new ArrayList<String>(Arrays.asList(paths1));
                        // List.remove drops the first equal entry from the stored list before it
                        // is written back and saved.
                        vals.remove(path);
                        pIdNode.setProperty(PATHS, vals.toArray(new String[vals.size()]));
                        session.save();
                    }catch(Exception ex) {
                        // The failure is noted, but the path is still claimed in the trie below.
                        this.errors += "Unable to remove path on a older profile due to " + ex;
                    }
                } 
                // Records this profile's id as the owner of the path's segments.
                trie.insert(path.split("/"), new JSONObject().put("id", this.id));
            }catch(Exception ex) {
                this.errors += ex;
            }
        } 
    }

    public void clearPaths(Trie<String> trie, Session session) {

        for(String path: this.paths) {
            try {
                // Only the trie is changed here. The repository node keeps its paths property.
                trie.delete(path.split("/"));
            }catch(Exception ex) {
                this.errors += ex;
            }
        }

    }

    public void clearErrors() {
        this.errors = "";
    }

    public void removeNode(Session session) throws ApplicationException {
        try {
            // Removes the node under the fixed profiles root and saves. The trie and the cached
            // map are left for the caller to update.
            Node node = session.getNode("/var/dxml/conditionalprofiles").getNode(this.id);
            node.remove();
            session.save();
        }catch(Exception ex) {
            throw new ApplicationException("Failed to remove conditional profile node", ex);
        }
    }





}

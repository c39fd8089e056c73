/*
 * Holds one profile's settings and moves them between memory and the repository. buildFromNode
 * reads a node's properties and its schema, ditaot and optional nodejs children, and
 * serializeToNode writes them back under /var/dxml/profiles/<id>. initPaths and clearPaths
 * register or drop this profile's paths in a shared Trie whose values are JSON objects holding a
 * profile id; initPaths first takes a path away from whichever profile held it before. hash
 * fingerprints the settings, and errors collects failure text that the path steps append instead
 * of throwing.
 */
package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Profile {
  private static final Logger log = LoggerFactory.getLogger(Profile.class);
  public static final String PATHS = "paths";
  public String id;
  public String name;
  public boolean reuse;
  public String[] paths;
  public String profilePath;
  public SchemaContext schema;
  public DitaOtContext ditaot;
  public NodeJsContext nodejs;


  /**
   * Transient fields are skipped by Gson and serializeToNode never writes this one, so it lives
   * only in memory.
   */
  public transient String lastModified;
  /**
   * Failure text from initPaths and clearPaths is appended here with no separator between
   * messages; clearErrors resets it.
   */
  public String errors = "";

  public void buildFromNode(Node node) throws ApplicationException {
    try {
      this.id = node.getProperty("id").getString();
      this.name = node.getProperty("name").getString();
      this.reuse = node.getProperty("reuse").getBoolean();
      this.errors = node.getProperty("errors").getString();
      this.profilePath = node.getProperty("profilePath").getString();
      this.paths = ProfileUtils.convertToArray(node.getProperty("paths").getValues());
      // An empty paths array is only logged, so the profile still loads but owns no trie entries.
      if (this.paths.length == 0) {
        log.warn("Profile {} has no paths", this.name);
      }
      this.schema = new SchemaContext();
      this.schema.buildFromNode(node.getNode("schema"));
      this.ditaot = new DitaOtContext();
      this.ditaot.buildFromNode(node.getNode("ditaot"));
      // Every profile gets a NodeJsContext so clearErrors and hash can dereference it, but only
      // the profile with the fixed id below fills it, and only when a nodejs child exists.
      this.nodejs = new NodeJsContext();
      if (Objects.equals(this.id, "b1aad0a7-9079-e56c-1ed8-6fcababe8166")) {
        if (node.hasNode("nodejs")) {
          log.info("Building nodejs context for default profile");
          this.nodejs.buildFromNode(node.getNode("nodejs"));
          log.info("nodejs context set successfully for default profile");
        }
      }
    } catch (Exception e) {
      // A missing property or child node, or a failing sub-context build, ends here, and any
      // fields already read stay set.
      throw new ApplicationException("Failed to build profile from node", e);
    }
  }

  public void serializeToNode(Session session) throws ApplicationException {
    try {
      Node root = session.getNode("/var/dxml/profiles");
      Node node = JcrUtils.getOrAddNode(root, this.id);
      node.setProperty("id", this.id);
      node.setProperty("name", this.name);
      node.setProperty("reuse", this.reuse);
      node.setProperty("paths", this.paths);
      node.setProperty("profilePath", this.profilePath);
      node.setProperty("errors", this.errors);
      // The base properties are saved before the sub-contexts write into the same node, so they
      // persist even if a later sub-context write throws.
      node.getSession().save();
      this.schema.serializeToNode(node);
      this.ditaot.serializeToNode(node);
      // Only the fixed-id profile stores a nodejs child, which matches how buildFromNode reads it
      // back.
      if (Objects.equals(this.id, "b1aad0a7-9079-e56c-1ed8-6fcababe8166")) {
        this.nodejs.serializeToNode(node);
      }

    } catch (Exception e) {
      log.error("Failed to serialize profile to node", e);
      throw new ApplicationException("Failed to serialize profile to node", e);
    }
  }

  /**
   * Example: if profile A owns /content/x and profile B, whose paths include /content/x, calls
   * this, then A's cached and stored paths lose /content/x and the trie entry is replaced with B's
   * id.
   */
  public void initPaths(Trie<String> trie, Session session) {
    for (String path : paths) {
      try {
        JSONObject obj = trie.retrieve(MiscUtils.split(path, "/"));
        if (obj != null) {
          try {
            String otherid = obj.getString("id");
            Profile otherprofile = ProfileService.getProfileById(otherid);
            // try to clean up profile cache
            if (otherprofile != null) {
              List<String> list = new ArrayList<String>();
              for (int j = 0; j < otherprofile.paths.length; ++j) {
                if (!otherprofile.paths[j].equals(path)) {
                  list.add(otherprofile.paths[j]);
                }
              }
              // The cached profile gets a new array in which every entry equal to path has been
              // removed.
              otherprofile.paths = list.toArray(new String[list.size()]);
            }
            // for same profile update node, or for other profiles edit node
            Node pIdNode = session.getNode("/var/dxml/profiles").getNode(otherid);
            String[] storedPaths = ProfileUtils.convertToArray(pIdNode.getProperty("paths").getValues());
            List<String> vals = new ArrayList<String>(Arrays.asList(storedPaths));
            // List.remove drops only the first equal entry, whereas the loop above drops all of
            // them.
            vals.remove(path);
            pIdNode.setProperty("paths", vals.toArray(new String[vals.size()]));
            session.save();
          } catch (Exception e) {
            // If detaching the old owner fails, the failure is recorded and the path is still
            // inserted for this profile below.
            this.errors += "Unable to remove path on a older profile due to " + e;
          }
        }
        trie.insert(path.split("/"), new JSONObject().put("id", this.id));
      } catch (Exception e) {
        this.errors += e;
      }
    }
  }

  public void clearPaths(Trie<String> trie, Session session) {
    for (String path : paths) {
      try {
        // Each path is deleted on its own, so one failure is appended to errors and the remaining
        // paths are still processed.
        trie.delete(path.split("/"));
      } catch (Exception e) {
        this.errors += e;
      }
    }
  }

  /**
   * Requires schema, ditaot and nodejs to be set; buildFromNode sets all three.
   */
  public void clearErrors() {
    this.errors = "";
    this.schema.errors = "";
    this.ditaot.errors = "";
    this.nodejs.errors = "";
  }

  public void removeNode(Session session) throws ApplicationException {
    try {
      // The whole stored subtree for this id is removed and saved at once; a missing node surfaces
      // as ApplicationException.
      Node node = session.getNode("/var/dxml/profiles").getNode(this.id);
      node.remove();
      session.save();
    } catch (Exception e) {
      throw new ApplicationException("Failed to remove profile node", e);
    }
  }

  public Integer hash() {
    // Only settings are hashed, and id, errors and lastModified are left out, so two profiles with
    // equal settings hash alike; deepHashCode makes the order of paths matter.
    return Objects.hash(this.name, this.reuse, this.profilePath, Arrays.deepHashCode(this.paths), this.schema.hash(),
        this.ditaot.hash(), this.nodejs.hash());
  }
}

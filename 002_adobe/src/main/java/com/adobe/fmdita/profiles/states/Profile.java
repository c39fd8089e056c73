/*
 * Holds one profile as a state definition (id, name, start and end states, states, transitions and
 * the paths it covers) and moves it to and from a JCR node. Transitions are stored as one JSON
 * string per value; the end state is read from "end" or else "endS" but written as "end".
 * initPaths and clearPaths keep a shared path trie in step, mapping each path to the owning
 * profile's id and taking a path over from any profile that held it. Path failures are appended to
 * errors instead of thrown.
 */
package com.adobe.fmdita.profiles.states;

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
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;

public class Profile {
	
	static final String END_PROPERTY_NAME = "end";
	static final String END_ALT_PROPERTY_NAME = "endS";
	public static final String PATHS = "paths";
	public String id;
	public String name;
	public String[] paths;
	public String start;
	public String end;
	public String[] states;
	public Transitions[] transitions;
	public String errors = "";
	
	/**
	 * transient keeps Gson from writing this Gson instance when a Profile itself is serialized.
	 */
	public transient Gson gson = new Gson();
	
	public String[] getStates(){
		return states;
	}
	
	public void buildFromNode(Node node) throws ApplicationException{
		try{
			id = node.getProperty("id").getString();
			name = node.getProperty("name").getString();
			transitions = getTransitionsFromNode(node);
			start = node.getProperty("start").getString();
			// With neither end property present, end keeps its current value.
			if(node.hasProperty(END_PROPERTY_NAME)) {
				end = node.getProperty(END_PROPERTY_NAME).getString();
			} else if(node.hasProperty(END_ALT_PROPERTY_NAME)) {
				end = node.getProperty(END_ALT_PROPERTY_NAME).getString();
			}
			states = ProfileUtils.convertToArray(node.getProperty("states").getValues());
			paths = ProfileUtils.convertToArray(node.getProperty(PATHS).getValues());
			// Every property except the end state must exist; a missing one makes getProperty
			// throw, so the build fails as an ApplicationException with the fields set so far
			// kept.
			errors = node.getProperty("errors").getString();
		}catch (Exception e) {
			throw new ApplicationException("Failed to build profile from node", e);
		}
	}
	
	public void serializeToNode(Node root) throws ApplicationException{
		try{
			// The child node is named by id, so serializing again overwrites the same node; the
			// save at the end persists all pending changes of that session.
			Node node = JcrUtils.getOrAddNode(root,id);
			node.setProperty("id", id);
			node.setProperty("name", name);
			node.setProperty(PATHS, paths);
			node.setProperty("errors", errors);
			node.setProperty("start", start);
			node.setProperty(END_PROPERTY_NAME, end);
			node.setProperty("states", states);
			node.setProperty("transitions", convertTransitionsToValues(transitions));
			node.getSession().save();
		}catch (Exception e) {
			throw new ApplicationException("Failed to serialize profile to node", e);
		}
	}
	
	public String[] convertTransitionsToValues(Transitions[] transitions){
		List<String> values = new ArrayList<String>();
		for(Transitions transition: transitions){
			values.add(gson.toJson(transition));
		}
		return values.toArray(new String[values.size()]);
	}
	
	public Transitions[] getTransitionsFromNode(Node node) throws ApplicationException{
		try{
			List<Transitions> t = new ArrayList<Transitions>();
			Value[] vals = node.getProperty("transitions").getValues();
			for(Value val: vals){
				t.add(gson.fromJson(val.getString(), Transitions.class));
			}
			return t.toArray(new Transitions[vals.length]);
		}catch (Exception e) {
			throw new ApplicationException("Failed to get transitions from node", e);
		}
	}
	
	public void initPaths(Trie<String> trie, Session session){
		for(String path: paths){
			try{
				JSONObject obj = trie.retrieve(MiscUtils.split(path, "/"));
				// A hit means another profile already holds this path: it is removed from that
				// profile's cached paths and from its stored node, and a failure there is recorded
				// without stopping this profile from claiming the path.
				if(obj != null){
					//delete from existing profile which includes path
					try{
						String otherid = obj.getString("id");
						Profile otherprofile = ProfileService.getProfileById(otherid);
						if(otherprofile != null){
							List<String> list = new ArrayList<String>();
							for(int j = 0; j < otherprofile.paths.length; j++){
								if(!otherprofile.paths[j].equals(path)){
									list.add(otherprofile.paths[j]);
								}
							}
							otherprofile.paths = list.toArray(new String[list.size()]);
						}
						
						// Stored profiles live under /var/dxml/states, one child per id; removing
						// the path there and saving keeps the repository in line with the trie.
						Node pIdNode = session.getNode("/var/dxml/states").getNode(otherid);
						String[] otherPaths = ProfileUtils.convertToArray(pIdNode.getProperty(PATHS).getValues());
						List<String> vals = new ArrayList<String>(Arrays.asList(otherPaths));
						vals.remove(path);
						pIdNode.setProperty(PATHS, vals.toArray(new String[vals.size()]));
						session.save();
						
					}catch(Exception e){
						errors += "Unable to remove path on a older profile due to " + e;
					}
				}
				trie.insert(path.split("/"), new JSONObject().put("id", id));
			}catch(Exception e){
				errors += e;
			}
		}
		
	}
	
	/**
	 * Each failed trie delete is appended to errors and the loop moves on to the next path.
	 */
	public void clearPaths(Trie<String> trie, Session session){
		for(String path: paths){
			try{
				trie.delete(path.split("/"));
			}catch(Exception e){
				errors += e;
			}
		}
	}
	
	public void clearErrors(){
		errors = "";
	}
	
	/**
	 * Deletes this profile's stored node and saves; the trie is not touched here.
	 */
	public void removeNode(Session session) throws ApplicationException{
		try{
			Node node = session.getNode("/var/dxml/states").getNode(id);
			node.remove();
			session.save();
		}catch (Exception e) {
			throw new ApplicationException("Failed to remove profile node", e);
		}
	}
}

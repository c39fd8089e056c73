/*
 * Converts each folder profile's stored presets.json so that an fmpsPreset held as a plain string
 * becomes an object carrying that string as both name and id. The SCR component is registered as a
 * FolderProfileUpgrade service and activated immediately. The method reads the jcr:data binary of
 * /var/dxml/folderprofiles/<id>/presets.json and parses it as a JSON array. It rewrites the
 * matching entries and writes the array back through DefaultOutputPresets only when an entry
 * changed.
 */
package com.adobe.fmdita.folderprofiles;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.output.DefaultOutputPresets;

import java.io.InputStream;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = false, immediate = true)
@Service
@Properties({
		@Property(name = "property.name", value = "FolderProfileUpgrade"),
		@Property(name = "service.description", value = "FolderProfileUpgrade"),
		@Property(name = "service.vendor", value = "Adobe"),
		@Property(name = "process.label", value = "FolderProfileUpgrade") })
public class FolderProfileUpgradeIml implements FolderProfileUpgrade {

	protected static final Logger LOG = LoggerFactory.getLogger(FolderProfileUpgradeIml.class);
	
	// A null session or list does nothing, and a profile without a presets.json is skipped. The
	// try surrounds the whole loop, so a parse or write error on one profile stops the remaining
	// profiles from being processed in that call.
	@Override
	public void updatePresetsJsonOnUpgrade(Session session, List<FolderProfile> folderProfiles) {
		try {
			if (folderProfiles == null || session == null) {
				return;
			}
	        for (FolderProfile profile : folderProfiles) {
	            String id = profile.getId();
	            String folderProfilePresetsPath = "/var/dxml/folderprofiles/" + id + "/" + "presets.json";
	            if (session.nodeExists(folderProfilePresetsPath)) {
	                Node configNode = session.getNode(folderProfilePresetsPath);
	                Node contentNode = FileUtils.getContentNode(configNode);
	                InputStream in = contentNode.getProperty("jcr:data").getBinary().getStream();
	                String presetsJson = XUtils.convertStreamToString(in);
	                JSONArray jsonArray = new JSONArray(presetsJson);
	                boolean needUpdation = false;
	                for (int i = 0; i < jsonArray.length(); i++) {
	                    JSONObject preset = jsonArray.getJSONObject(i);
	                    // For example, {"fmpsPreset":"p1"} becomes
	                    // {"fmpsPreset":{"name":"p1","id":"p1"}}. Values that are already objects
	                    // are left untouched, so running the upgrade again changes nothing and
	                    // writes nothing.
	                    if (preset.has("fmpsPreset")) {
	                        Object value = preset.get("fmpsPreset");
	                    	if (value instanceof String) {
	                            String presetName = (String) value;
	                            JSONObject newValue = new JSONObject();
	                            newValue.put("name", presetName);
	                            newValue.put("id", presetName);
	                            preset.put("fmpsPreset", newValue);
	                            jsonArray.put(i, preset);
	                            needUpdation = true;
	                        }
	                    }
                	}
	                // Skipping the write when no entry was converted leaves files already in the
	                // object form untouched.
	                if (needUpdation) {
	                	DefaultOutputPresets.writeDefaultPresetsJson(session, jsonArray.toString(), folderProfilePresetsPath);
	                }
	            }
	        }
		} catch (JSONException e) {
			// A malformed presets.json is logged at info; any other failure, such as a repository
			// error, is logged at warn.
			LOG.info("Error: while parsing presets.json for Folder Profiles" , e);
		} catch (Exception e) {
			LOG.warn("Error: while updating presets.json for Folder Profiles" , e);
		}
	}
}

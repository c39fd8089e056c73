/*
 * Writes the post-processing status onto the asset's jcr:content node, marks ancestor maps as
 * updated, and saves all sessions before continuing the chain. The status lives in
 * fmPostProcessedAt as "lastModified|identifier|created|createStage|modifyStage". The create and
 * modify stage fields are carried over from the earlier value and only the one matching the
 * payload's source is replaced.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.PostProcessTasks;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import java.time.ZonedDateTime;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

public class CORSave extends CORDefaultPostProcess {
	// bits
	public static final String CREATE_COMPLETE = "14";
	public static String MODIFY_COMPLETE = "5";

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			Session userSession = t.getUserOrAdminSession();
			Node node = userSession.getNode(t.path);
			Node jcrContent = node.getNode("jcr:content");
			String jcrCreatedAt = node.getProperty("jcr:created").getString();
			// Blank errors remove fmErrors, so a successful rerun clears errors left by an earlier
			// run.
			if (StringUtils.isBlank(t.errors)) {
				jcrContent.setProperty("fmErrors", (Value) null);
			} else {
				jcrContent.setProperty("fmErrors", t.errors);
			}

			// The last-modified time is read from the original rendition's content node, not from
			// the asset node.
			String lm = userSession.getNode(t.path + "/jcr:content/renditions/original/jcr:content").getProperty("jcr:lastModified").getString();

			String fmPostProcessedAt = lm + "|" + node.getIdentifier();
			fmPostProcessedAt = fmPostProcessedAt + "|" + jcrCreatedAt;

			// format: last modified|identifier|created|create stage|modify stage
			String stagebit = String.valueOf(t.stage);
			String create_bit = "0";
			String modify_bit = "0";

			if (jcrContent.hasProperty("fmPostProcessedAt")) {
				String[] splits = jcrContent.getProperty("fmPostProcessedAt").getString().split("\\|");
				// A stored value that does not have exactly five fields is treated as having
				// finished creation, with the modify stage reset to "0".
				if (splits.length != 5) {
					create_bit = CREATE_COMPLETE;
					modify_bit = "0";
				} else {
					create_bit = splits[3];
					modify_bit = splits[4];
				}
			}

			// Source 0 sets the create stage and source 1 sets the modify stage; any other source
			// keeps both stored values. The create stage becomes CREATE_COMPLETE only when there
			// are no errors and this is the last handler.
			if (t.source == 0) {
				if (StringUtils.isBlank(t.errors) && next == null) {
					stagebit = CREATE_COMPLETE;
				}
				create_bit = stagebit;
			} else if (t.source == 1) {
				modify_bit = stagebit;
			}

			// append bits at the end
			fmPostProcessedAt = fmPostProcessedAt + "|" + create_bit + "|" + modify_bit;
			log.debug("Setting {} as {}", "fmPostProcessedAt", fmPostProcessedAt);
			jcrContent.setProperty("fmPostProcessedAt", fmPostProcessedAt);

			// Update session for any ancestor map updates.
			new PostProcessTasks().setMapsUpdated(t.path, t.session, ZonedDateTime.now());

			// The save happens before later handlers run, so they see the updated properties in
			// the repository.
			t.saveAllSession();

			super.execute(t);
		} catch (SAXException | ApplicationException e) {
			throw e;
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			throw new ApplicationException("Failed to execute cor chain in save", e);
		}
	}
}

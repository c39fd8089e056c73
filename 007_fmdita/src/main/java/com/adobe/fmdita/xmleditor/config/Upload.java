/*
 * Stores one uploaded stream as a repository file under a given folder path. It creates the file
 * and any missing parent folders when needed, then overwrites its jcr:data. The stream is rewound
 * if mark is supported, read fully into a string, re-encoded as UTF-8 and wrapped as a binary
 * value. upload returns false after logging on any exception.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Upload {
	private final String fileName;
	private final String mimeType;
	private InputStream inFile = null;
	protected final Logger log = LoggerFactory.getLogger(getClass());

	public Upload(String fileName, String mimeType, InputStream inFile) {
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.inFile = inFile;
	}

	public boolean upload(Session session, String uploadPath) {

		boolean bret = true;

		try {
			// Rewinds to the last mark so a stream that was already read can be read again. If no
			// mark was set, reset may throw, which is logged and ignored.
			if (inFile.markSupported()) {
				try {
					inFile.reset();
				} catch (IOException ex) {
					log.info("Unable to reset inputstream", ex.getMessage());
				}
			}
			String inFileString = XUtils.convertStreamToString(inFile);

			String newFile = uploadPath + "/" + fileName;
			ValueFactory factory = session.getValueFactory();
			InputStream is = new ByteArrayInputStream(inFileString.getBytes(StandardCharsets.UTF_8.toString()));
			Binary binary;
			binary = factory.createBinary(is);
			Value value = factory.createValue(binary);
			// An existing file keeps its node and only has jcr:data replaced. A new file is first
			// created by putFile with the given mime type under a prepared parent hierarchy.
			if (!session.nodeExists(newFile)) {
				String parentPath = PathUtils.getNodeParentPath(newFile);
				NodeUtils.PrepareTargetHierarchy(session, "/var/dxml/folderprofiles", parentPath, false);

				Node parentNode = session.getNode(FilenameUtils.getFullPathNoEndSeparator(newFile));
				JcrUtils.putFile(parentNode, fileName, mimeType, is);
			}
			Node ntFileNode = session.getNode(newFile);
			Node ntResourceNode = ntFileNode.getNode("jcr:content");
			ntResourceNode.setProperty("jcr:data", value);
			// One save persists both the created hierarchy and the new data. An exception before
			// this point leaves everything unsaved.
			session.save();
		} catch (Exception e) {
			bret = false;
			log.warn("Error: in uploading  {}", fileName, e);
		}
		return bret;
	}

}

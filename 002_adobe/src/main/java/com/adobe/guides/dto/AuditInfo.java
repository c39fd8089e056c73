/*
 * Carries creation and modification users and times as formatted strings and moves them to and
 * from JCR node properties. The user constructor stamps creation and modification together.
 * setModifiedByAndModifiedDate refreshes only the modification pair. saveAuditInfo and
 * getAuditInfoFromNode write and read the same four property names, so the two must stay in step.
 */
package com.adobe.guides.dto;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditInfo {

		private String lastModifiedBy;

		private String createdBy;

		private String created;

		private String lastModified;

		public String getLastModifiedBy() {
				return lastModifiedBy;
		}

		public void setLastModifiedBy(String lastModifiedBy) {
				this.lastModifiedBy = lastModifiedBy;
		}

		public String getCreatedBy() {
				return createdBy;
		}

		public void setCreatedBy(String createdBy) {
				this.createdBy = createdBy;
		}

		public String getCreated() {
				return created;
		}

		public void setCreated(String created) {
				this.created = created;
		}

		public String getLastModified() {
				return lastModified;
		}

		public void setLastModified(String lastModified) {
				this.lastModified = lastModified;
		}

		private static final Logger LOG = LoggerFactory.getLogger(AuditInfo.class);

		public AuditInfo() {

		}

		/**
		 * Both the creation and modification fields are filled for this user.
		 */
		public AuditInfo(String uname) {
				this.setCreatedByAndCreatedDate(uname);
		}

		/**
		 * sets created date and created by, and also the modified date and modified by
		 */
		public void setCreatedByAndCreatedDate(String uname) {
				// A new formatter is made on each call because SimpleDateFormat is not
				// thread-safe. XXX gives the offset as "+05:30", or "Z" for UTC, so a time part
				// reads like "13:45:07.123+05:30".
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
				this.created = df.format(new Date());
				this.createdBy = uname;
				// This reads the clock a second time, so the created and lastModified values can
				// differ by a few milliseconds.
				this.setModifiedByAndModifiedDate(uname);
		}

		public void setModifiedByAndModifiedDate(String uname) {
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
				this.lastModified = df.format(new Date());
				this.lastModifiedBy = uname;
		}

		/**
		 * adds the audit properties to the node passed
		 */
		public void saveAuditInfo(Node editNode) {
				// Under JCR rules a null field removes its property. If one write fails, the rest
				// are skipped but earlier writes stay, and the error is logged rather than thrown.
				try {
						editNode.setProperty("createdBy", this.createdBy);
						editNode.setProperty("created", this.created);
						editNode.setProperty("lastModified", this.lastModified);
						editNode.setProperty("lastModifiedBy", this.lastModifiedBy);
				} catch (RepositoryException e) {
						LOG.error("Repository exception while saving audit properties", e);
				}
		}

		public static AuditInfo getAuditInfoFromNode(Node editNode) {

				// A missing property becomes null through the default passed to JcrUtils. On a
				// repository error the partly filled object is still returned.
				AuditInfo info = new AuditInfo();

				try {
						info.setCreatedBy(JcrUtils.getStringProperty(editNode, "createdBy", null));
						info.setCreated(JcrUtils.getStringProperty(editNode, "created", null));
						info.setLastModified(JcrUtils.getStringProperty(editNode, "lastModified", null));
						info.setLastModifiedBy(JcrUtils.getStringProperty(editNode, "lastModifiedBy", null));
				} catch(RepositoryException e) {
						LOG.error("Repository exception while getting audit properties", e);
				}
				return info;
		}
}

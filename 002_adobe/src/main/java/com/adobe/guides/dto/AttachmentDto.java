package com.adobe.guides.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An attachment of an article: "sys_id" maps to attachmentId.
 */
public class AttachmentDto {

		/**
		 * Jackson fills this private field through the annotation; there is no setter.
		 */
		@JsonProperty("sys_id")
		private String attachmentId;

		public String getAttachmentId() {
				return attachmentId;
		}
}

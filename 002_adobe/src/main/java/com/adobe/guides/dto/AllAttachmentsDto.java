/*
 * Receives a JSON response whose result array holds attachments, and can project them to their
 * ids.
 */
package com.adobe.guides.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class AllAttachmentsDto {

		@JsonProperty("result")
		private List<AttachmentDto> allAttachments;

		public List<AttachmentDto> getAllAttachments() {
				return allAttachments;
		}

		public AllAttachmentsDto setAllAttachments(List<AttachmentDto> allAttachments) {
				this.allAttachments = allAttachments;
				return this;
		}

		/**
		 * Builds the ids in list order, keeping duplicates. The list must already be set, for
		 * example by deserialization, before this is called.
		 */
		public List<String> getAttachmentIds() {
				List<String> attachmentIds = new ArrayList<>();
				for (AttachmentDto attachmentDto : allAttachments) {
						attachmentIds.add(attachmentDto.getAttachmentId());
				}
				return attachmentIds;
		}
}

package com.adobe.guides.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A knowledge base: "sys_id" maps to kbId and "title" to kbName.
 */
public class KnowledgeBaseDto {

		/**
		 * Jackson fills these private fields through the annotations; there are no setters.
		 */
		@JsonProperty("sys_id")
		private String kbId;

		@JsonProperty("title")
		private String kbName;

		public String getKbId() {
				return kbId;
		}

		public String getKbName() {
				return kbName;
		}
}

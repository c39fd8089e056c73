/*
 * Request body for creating an article: each field is written under the JSON key in its
 * annotation. Setters return the same object so a request can be built in one chained expression.
 * No field is checked or formatted here, so values such as the validity date go out exactly as
 * given.
 */
package com.adobe.guides.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreateArticleDto {

		//Short description of article

		@JsonProperty("short_description")
		private String shortDesc;

		//knowledge base id
		@JsonProperty("kb_knowledge_base")
		private String kbId;

		//meta description for the article
		@JsonProperty("meta")
		private String metaData;

		//validity date of an article. 
		@JsonProperty("valid_to")
		private String validUpto;

		//parent category Id (where article need to be created)
		@JsonProperty("kb_category")
		private String parentId;

		// Article content
		@JsonProperty("text")
		private String articleBody;

		public String getShortDesc() {
				return shortDesc;
		}

		/**
		 * Returns this so further setters can be chained, and the other setters in this class
		 * follow the same pattern.
		 */
		public CreateArticleDto setShortDesc(String shortDesc) {
				this.shortDesc = shortDesc;
				return this;
		}

		public String getKbId() {
				return kbId;
		}

		public CreateArticleDto setKbId(String kbId) {
				this.kbId = kbId;
				return this;
		}

		public String getMetaData() {
				return metaData;
		}

		public CreateArticleDto setMetaData(String metaData) {
				this.metaData = metaData;
				return this;
		}

		public String getValidUpto() {
				return validUpto;
		}

		public CreateArticleDto setValidUpto(String validUpto) {
				this.validUpto = validUpto;
				return this;
		}

		public String getParentId() {
				return parentId;
		}

		/**
		 * The id given here is sent under the kb_category key.
		 */
		public CreateArticleDto setParentId(String parentId) {
				this.parentId = parentId;
				return this;
		}

		public String getArticleBody() {
				return articleBody;
		}

		public CreateArticleDto setArticleBody(String articleBody) {
				this.articleBody = articleBody;
				return this;
		}

}

/*
 * Maps one article entry from JSON, taking its meta field and its sys_id as the article id.
 */
package com.adobe.guides.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ArticleDto {

		@JsonProperty("meta")
		String metaData;

		@JsonProperty("sys_id")
		String articleId;

		public String getMetaData() {
				return metaData;
		}

		public void setMetaData(String metaData) {
				this.metaData = metaData;
		}

		public String getArticleId() {
				return articleId;
		}

		public void setArticleId(String articleId) {
				this.articleId = articleId;
		}
}

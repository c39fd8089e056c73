/*
 * Receives a JSON response whose result array holds the article entries.
 */
package com.adobe.guides.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AllArticleDto {

		@JsonProperty("result")
		List<ArticleDto> articles;

		public List<ArticleDto> getArticles() {
				return articles;
		}

		public AllArticleDto setArticles(List<ArticleDto> articles) {
				this.articles = articles;
				return this;
		}
}

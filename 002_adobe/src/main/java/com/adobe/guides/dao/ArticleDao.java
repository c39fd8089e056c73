/*
 * Holds one article's identifiers, paths, title and body, plus a map from published path to asset
 * id. Each setter returns the same object, so fields can be filled in one chained expression. The
 * three asset-id methods share the map, letting a caller check whether a path already has an asset
 * before recording one.
 */
package com.adobe.guides.dao;

import java.util.HashMap;
import java.util.Map;

public class ArticleDao {

		private String kbId;
		private String articleId;
		private String articlePath;
		private String basePath;
		private String subCategoryId;
		private String articleTitle;
		private String articleBody;
		/**
		 * Keyed by published path. Putting an existing path again replaces its asset id.
		 */
		private Map<String, String> uploadedAssetId = new HashMap<>();
		private String commonAncestor;
		private String articleUuid;


		public String getCommonAncestor() {
				return commonAncestor;
		}

		public ArticleDao setCommonAncestor(String commonAncestor) {
				this.commonAncestor = commonAncestor;
				return this;
		}

		public String getArticleUuid() {
				return articleUuid;
		}

		public ArticleDao setArticleUuid(String articleUuid) {
				this.articleUuid = articleUuid;
				return this;
		}

		public String getKbId() {
				return kbId;
		}

		public ArticleDao setKbId(String kbId) {
				this.kbId = kbId;
				return this;
		}

		public String getArticleId() {
				return articleId;
		}

		public ArticleDao setArticleId(String articleId) {
				this.articleId = articleId;
				return this;
		}

		public String getArticlePath() {
				return articlePath;
		}

		public ArticleDao setArticlePath(String articlePath) {
				this.articlePath = articlePath;
				return this;
		}

		public String getBasePath() {
				return basePath;
		}

		public ArticleDao setBasePath(String basePath) {
				this.basePath = basePath;
				return this;
		}

		public String getSubCategoryId() {
				return subCategoryId;
		}

		public ArticleDao setSubCategoryId(String subCategoryId) {
				this.subCategoryId = subCategoryId;
				return this;
		}

		public String getArticleTitle() {
				return articleTitle;
		}

		public ArticleDao setArticleTitle(String articleTitle) {
				this.articleTitle = articleTitle;
				return this;
		}

		public String getArticleBody() {
				return articleBody;
		}

		public ArticleDao setArticleBody(String articleBody) {
				this.articleBody = articleBody;
				return this;
		}

		/**
		 * Tests key presence only, so a path stored with a null asset id still counts as present
		 * while the getter returns null for it.
		 */
		public boolean hasUploadedAssetId(String publishedPath) {
				return this.uploadedAssetId.containsKey(publishedPath);
		}

		public String getUplodedAssetId(String publishedPath) {
				return this.uploadedAssetId.get(publishedPath);
		}

		/**
		 * Stores or overwrites the id for the path and returns this for chaining.
		 */
		public ArticleDao setUploadedAssetId(String publishedPath, String assetId) {
				this.uploadedAssetId.put(publishedPath, assetId);
				return this;
		}

}

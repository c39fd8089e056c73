/*
 * Request body for creating a category, with JSON keys label, parent_id and parent_table. The
 * fluent setters let the name, parent id and parent table be set in one chain. Nothing is checked,
 * so unset fields stay null.
 */
package com.adobe.guides.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreateCategoryDto {


		@JsonProperty("label")
		private String categoryName;

		@JsonProperty("parent_id")
		private String parentId;

		@JsonProperty("parent_table")
		private String parentTable;

		public String getCategoryName() {
				return categoryName;
		}

		public CreateCategoryDto setCategoryName(String categoryName) {
				this.categoryName = categoryName;
				return this;
		}

		public String getParentId() {
				return parentId;
		}

		public CreateCategoryDto setParentId(String parentId) {
				this.parentId = parentId;
				return this;
		}

		public String getParentTable() {
				return parentTable;
		}

		public CreateCategoryDto setParentTable(String parentTable) {
				this.parentTable = parentTable;
				return this;
		}

}

package com.adobe.guides.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A knowledge-base category: "sys_id" maps to categoryId and "label" to categoryName.
 */
public class CategoryDto {

		/**
		 * Jackson fills these private fields through the annotations; there are no setters.
		 */
		@JsonProperty("sys_id")
		private String categoryId;

		@JsonProperty("label")
		private String categoryName;

		public String getCategoryId() {
				return categoryId;
		}

		public String getCategoryName() {
				return categoryName;
		}
}

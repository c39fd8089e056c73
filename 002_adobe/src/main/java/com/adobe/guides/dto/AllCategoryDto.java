/*
 * Receives a JSON response whose result array holds categories, and looks up a category id by its
 * label.
 */
package com.adobe.guides.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AllCategoryDto {

		@JsonProperty("result")
		private List<CategoryDto> allCategories;

		public List<CategoryDto> getAllCategories() {
				return allCategories;
		}

		public AllCategoryDto setAllCategories(List<CategoryDto> allCategories) {
				this.allCategories = allCategories;
				return this;
		}

		/**
		 * Scans in order and returns the first match. StringUtils.equals is null-safe, so a null
		 * label matches a category with a null name. It returns an empty string, not null, when
		 * nothing matches.
		 */
		public String getCategoryIdByLabel(String category) {

				for (CategoryDto catDto : allCategories) {

						if (StringUtils.equals(catDto.getCategoryName(), category)) {
								return catDto.getCategoryId();
						}

				}

				return "";
		}

}

/*
 * Receives a JSON response whose result array holds knowledge bases, and offers lookup by name and
 * a list of all names. Both methods iterate the same list, which must already be set.
 */
package com.adobe.guides.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AllKnowledgeBaseDto {

		@JsonProperty("result")
		private List<KnowledgeBaseDto> allKnowledgeBase;

		public List<KnowledgeBaseDto> getAllKnowledgeBase() {
				return allKnowledgeBase;
		}

		public AllKnowledgeBaseDto setAllKnowledgeBase(List<KnowledgeBaseDto> allKnowledgeBase) {
				this.allKnowledgeBase = allKnowledgeBase;
				return this;
		}


		/**
		 * A linear scan where the first name match wins. A null name matches an entry whose name
		 * is null, because StringUtils.equals treats two nulls as equal. It returns an empty
		 * string when nothing matches.
		 */
		public String getKbIdByKbName(String kbName) {

				for (KnowledgeBaseDto kb : allKnowledgeBase) {

						if (StringUtils.equals(kb.getKbName(), kbName)) {
								return kb.getKbId();
						}

				}

				return "";
		}

		/**
		 * Keeps list order and duplicates, and includes null names as nulls.
		 */
		public List<String> getKbNames() {

				List<String> allKbNames = new ArrayList<>();
				for (KnowledgeBaseDto kb : allKnowledgeBase) {
						allKbNames.add(kb.getKbName());
				}

				return allKbNames;
		}
}

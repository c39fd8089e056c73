package com.adobe.fmdita.xmleditor.assets.properties.dto;

import com.adobe.fmdita.xmleditor.assets.properties.enums.InferredPropertiesKeys;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * DTO with the user's queries.
 */
public class AssetPropsQueriesDto {

    /**
     * Either list may be null when its JSON key is absent. The getters hide that by returning an
     * empty list.
     */
    private List<InferredPropertiesKeys> inferredProperties;
    private List<String> propertiesQuery;


    /**
     * Both JSON keys are optional. The Java names differ from the wire names: inferredData maps to
     * inferredProperties and properties maps to propertiesQuery.
     */
    @JsonCreator
    public AssetPropsQueriesDto(@JsonProperty(value = "inferredData", required = false) List<InferredPropertiesKeys> inferredProperties,
                                @JsonProperty(value = "properties", required = false) List<String> propertiesQuery) {
        this.inferredProperties = inferredProperties;
        this.propertiesQuery = propertiesQuery;
    }

    /**
     * Get the list of inferred properties.
     *
     * @return List
     */
    public List<InferredPropertiesKeys> getInferredProperties() {
        // Returns an immutable empty list when null, so callers must not add to the result in that
        // case.
        return inferredProperties != null ? inferredProperties : Collections.emptyList();
    }

    /**
     * Set the list of inferred properties.
     *
     * @param inferredProperties
     */
    public AssetPropsQueriesDto setInferredProperties(List<InferredPropertiesKeys> inferredProperties) {
        this.inferredProperties = inferredProperties;
        return this;
    }

    /**
     * Get the list of query properties.
     *
     * @return List
     */
    public List<String> getPropertiesQuery() {
        // Same null fallback as getInferredProperties: an immutable empty list.
        return propertiesQuery != null ? propertiesQuery : Collections.emptyList();
    }

    /**
     * Set the query properties.
     *
     * @param propertiesQuery
     */
    public AssetPropsQueriesDto setPropertiesQuery(List<String> propertiesQuery) {
        this.propertiesQuery = propertiesQuery;
        return this;
    }


}

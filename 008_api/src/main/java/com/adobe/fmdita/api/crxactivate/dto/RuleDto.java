/*
 * Mutable description of one rule: a root path string, a list of plain query strings and a list of
 * QueryDto pairs.
 */
package com.adobe.fmdita.api.crxactivate.dto;

import java.util.List;

public class RuleDto {
    private String rootPath;
    private List<String> nodeQueries;
    private List<QueryDto> propertyQueries;

    public List<QueryDto> getPropertyQueries() {
        return propertyQueries;
    }

    public RuleDto setPropertyQueries(List<QueryDto> propertyQueries) {
        this.propertyQueries = propertyQueries;
        return this;
    }

    public List<String> getNodeQueries() {
        return nodeQueries;
    }

    public RuleDto setNodeQueries(List<String> nodeQueries) {
        this.nodeQueries = nodeQueries;
        return this;
    }

    public String getRootPath() {
        return rootPath;
    }

    /**
     * Fields stay null until set, and each setter returns this, so a rule can be built in one
     * chained expression.
     */
    public RuleDto setRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }
}

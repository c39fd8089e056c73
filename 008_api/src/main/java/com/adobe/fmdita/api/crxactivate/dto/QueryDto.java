/*
 * Mutable pair of a query string and a property name, used as the element type of RuleDto's
 * property queries; setters chain.
 */
package com.adobe.fmdita.api.crxactivate.dto;

public class QueryDto {
    private String query;
    private String property;

    public String getQuery() {
        return query;
    }

    public QueryDto setQuery(String query) {
        this.query = query;
        return this;
    }

    public String getProperty() {
        return property;
    }

    public QueryDto setProperty(String property) {
        this.property = property;
        return this;
    }
}

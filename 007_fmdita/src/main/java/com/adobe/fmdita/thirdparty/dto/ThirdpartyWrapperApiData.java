/*
 * Holds the pieces of one outbound third-party API call (target url, headers as JSON text, body
 * and method) and offers checks for a missing url or a missing Authorization header. The url and
 * body can be replaced after construction, while the headers and method are fixed.
 */
package com.adobe.fmdita.thirdparty.dto;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

public class ThirdpartyWrapperApiData {
    private String url;
    private String headers;
    private String data;
    private String method;

    public ThirdpartyWrapperApiData(String url, String headers, String data, String method) {
        this.url = url;
        this.data = data;
        this.method = method;
        this.headers = headers;
    }

    /**
     * Parses the header JSON into a map and returns true when it is null, has no entries, or has
     * no key equal to "Authorization" ignoring case. For example, {"authorization":"Bearer x"}
     * gives false, while "{}" gives true.
     */
    public boolean invalidHeaders() {
        if (this.headers == null) {
            return true;
        }
        HashMap<String, String> header = new Gson().fromJson(this.headers, HashMap.class);
        if (header.size() == 0) {
            return true;
        }
        for (String key : header.keySet()) {
            if (key.equalsIgnoreCase("Authorization")) {
                return false;
            }
        }
        return true;
    }

    public String getHeaders() {
        return this.headers;
    }

    public String getMethod() {
        return this.method;
    }

    public void updateData(String data) {
        this.data = data;
    }

    /**
     * True for both null and "".
     */
    public boolean invalidUrl() {
        return StringUtils.isEmpty(this.url);
    }

    public void updateUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public String getData() {
        return this.data;
    }

}

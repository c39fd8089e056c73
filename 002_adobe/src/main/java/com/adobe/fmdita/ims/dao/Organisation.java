/*
 * Organisation node of the project tree: id binds by its own name, and imsOrgId binds from the
 * ims_org_id key.
 */
package com.adobe.fmdita.ims.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Organisation {

    private String id;
    @JsonProperty("ims_org_id")
    private String imsOrgId;

    public Organisation() {
    }

    public String getId() {
        return id;
    }

    public String getImsOrgId() {
        return imsOrgId;
    }
}

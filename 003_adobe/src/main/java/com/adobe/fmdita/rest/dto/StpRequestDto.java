/*
 * Wraps a list of output requests in a public data field, null until assigned.
 */
package com.adobe.fmdita.rest.dto;

import java.util.List;

public class StpRequestDto {
    public List<AemSiteStpOutputGenerationRequestDto> data;

    public List<AemSiteStpOutputGenerationRequestDto> getData(){
        return data;
    }
}

/*
 * Groups the references found for one topic into three lists: content fragments, experience
 * fragments and generated pages. The setters can be chained.
 */
package com.adobe.dxml.article.publish.singletopicpublishing.dto;

import com.adobe.dxml.article.publish.cf.dto.CfReferencesResponseDto;
import com.adobe.dxml.article.publish.xf.dto.XfReferencesResponseDto;

import java.util.List;

public class TopicOutputReferencesDto {

    /**
     * Each list stays null unless its setter is called. TopicOutputReferencesService fills only
     * the list for the requested output type, so a consumer should read null as "not requested"
     * rather than "empty".
     */
    private List<CfReferencesResponseDto> contentFragments;
    private List<XfReferencesResponseDto> experienceFragments;
    private List<AemSiteStpReferencesResponseDto> aemsiteStps;

    public List<CfReferencesResponseDto> getContentFragments() {
        return contentFragments;
    }

    public List<AemSiteStpReferencesResponseDto> getAemsiteStps() {
        return aemsiteStps;
    }

    public TopicOutputReferencesDto setAemsiteStps(List<AemSiteStpReferencesResponseDto> aemsiteStps) {
        this.aemsiteStps = aemsiteStps;
        return this;
    }

    public TopicOutputReferencesDto setContentFragments(List<CfReferencesResponseDto> contentFragments) {
        this.contentFragments = contentFragments;
        return this;
    }

    public List<XfReferencesResponseDto> getExperienceFragments() {
        return experienceFragments;
    }

    public TopicOutputReferencesDto setExperienceFragments(List<XfReferencesResponseDto> experienceFragments) {
        this.experienceFragments = experienceFragments;
        return this;
    }
}

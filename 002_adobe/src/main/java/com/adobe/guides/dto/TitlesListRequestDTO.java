/*
 * Immutable holder for a root map path and a list of TitleRequestDTO topics; the list reference is
 * stored as given, not copied, so later changes to it show through getTopics.
 */
package com.adobe.guides.dto;

import java.util.List;

public class TitlesListRequestDTO {
    private final String rootMapPath;
    private final List<TitleRequestDTO> topics;

    public TitlesListRequestDTO(String rootMapPath, List<TitleRequestDTO> topics) {
        this.rootMapPath = rootMapPath;
        this.topics = topics;
    }

    public String getRootMapPath() {
        return rootMapPath;
    }

    public List<TitleRequestDTO> getTopics() {
        return topics;
    }
}

package com.adobe.guides.core.dto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The cross-map publish context of a preset: its own settings (source) and the destination of each
 * peer link.
 */
public class PresetPublishContextDto {

	private PresetPeerLinkItemDto source = new PresetPeerLinkItemDto();
	private List<PresetPeerLinkItemDto> peerLinks = new ArrayList<>();

	public PresetPeerLinkItemDto getSource() {
		return source;
	}

	public void setSource(PresetPeerLinkItemDto source) {
		this.source = source;
	}

	public List<PresetPeerLinkItemDto> getPeerLinks() {
		return peerLinks;
	}

	public void setPeerLinks(List<PresetPeerLinkItemDto> peerLinks) {
		this.peerLinks = peerLinks;
	}

	/**
	 * @return the item for the link to topicUUID written in the topic sourceUUID: one naming the xref id
	 *         wins over one for any xref of that topic, and one naming the source topic over one for any
	 *         source; null when none matches
	 */
	public PresetPeerLinkItemDto getPeerLinkItemForXref(String xrefid, String topicUUID, String sourceUUID) {
		// A matching xref id adds 2 and a matching source topic adds 1. An item naming both (3)
		// beats xref only (2), then source only (1), then generic (0).
		PresetPeerLinkItemDto best = null;
		int bestScore = -1;
		if (peerLinks == null || StringUtils.isEmpty(topicUUID)) {
			return null;
		}
		for (PresetPeerLinkItemDto item : peerLinks) {
			if (item == null || !topicUUID.equals(item.getTopicUUID())) {
				continue;
			}
			int score = 0;
			if (StringUtils.isNotEmpty(item.getXrefid())) {
				// An item that names an xref id never matches a null xrefid argument.
				if (!item.getXrefid().equals(xrefid)) {
					continue;
				}
				score += 2;
			}
			if (StringUtils.isNotEmpty(item.getSourceUUID())) {
				if (!item.getSourceUUID().equals(sourceUUID)) {
					continue;
				}
				score += 1;
			}
			// The comparison is strict, so among equal scores the first item in the list wins.
			if (score > bestScore) {
				best = item;
				bestScore = score;
			}
		}
		return best;
	}
}

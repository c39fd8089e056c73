package com.adobe.guides.core.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PresetPublishContextDtoTest {

	private static PresetPeerLinkItemDto item(String xref, String topic, String source, String map) {
		PresetPeerLinkItemDto item = new PresetPeerLinkItemDto();
		item.setXrefid(xref);
		item.setTopicUUID(topic);
		item.setSourceUUID(source);
		item.setMapUUID(map);
		return item;
	}

	@Test
	void theMostSpecificPeerLinkWins() {
		PresetPublishContextDto context = new PresetPublishContextDto();
		context.getPeerLinks().add(item(null, "t1", null, "any"));
		context.getPeerLinks().add(item(null, "t1", "s1", "fromSource"));
		context.getPeerLinks().add(item("x1", "t1", "s1", "exact"));
		assertEquals("exact", context.getPeerLinkItemForXref("x1", "t1", "s1").getMapUUID());
		assertEquals("fromSource", context.getPeerLinkItemForXref("x2", "t1", "s1").getMapUUID());
		assertEquals("any", context.getPeerLinkItemForXref("x2", "t1", "s2").getMapUUID());
		assertNull(context.getPeerLinkItemForXref("x1", "t2", "s1"));
		assertNull(context.getPeerLinkItemForXref("x1", "", "s1"));
	}

	@Test
	void aPublishedLinkIsReadFromItsDataAttributes() {
		Map<String, String> attrs = new HashMap<>();
		attrs.put("data-uuid", "t1");
		attrs.put("data-mapid", "m1");
		attrs.put("data-preset", "site");
		attrs.put("data-v1crossmap", "YES");
		attrs.put("id", "x1");
		PresetPeerLinkItemDto link = PresetPeerLinkItemDto.getObjectFromMap(attrs);
		assertEquals("t1", link.getTopicUUID());
		assertEquals("m1", link.getMapUUID());
		assertEquals("site", link.getPreset());
		assertEquals("YES", link.isVersion());
		assertEquals("x1", link.getXrefid());
	}
}

package com.adobe.fmdita.ditacore.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.adobe.fmdita.ditacore.Key;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.Reference.ReferenceType;

class KeySpaceAdaptersTest {

	@Test
	void keysResolveToAbsolutePathsWithoutFragment() {
		Map<String, Key> keys = new LinkedHashMap<>();
		keys.put("intro", new Key("/content/dam/maps/main.ditamap", "../topics/intro.dita#intro", "<keydef keys=\"intro\"/>"));
		keys.put("site", new Key("/content/dam/maps/main.ditamap", "https://example.org", "<keydef scope=\"external\"/>"));
		keys.put("text", new Key("/content/dam/maps/main.ditamap", "", "<keydef keys=\"text\"/>"));
		Map<String, String> space = new SimpleKeySpaceAdapter().adapt(keys);
		assertEquals("/content/dam/topics/intro.dita", space.get("intro"));
		assertEquals("https://example.org", space.get("site"));
		assertFalse(space.containsKey("text"), "a key without target is left out");
		assertTrue(new SimpleKeySpaceAdapter().adapt(null).isEmpty());
	}

	@Test
	void onlyKnownKeyReferencesAreResolved() {
		Map<String, String> space = new LinkedHashMap<>();
		space.put("intro", "/content/dam/topics/intro.dita");
		List<Reference> refs = new ReferenceKeySpaceAdapter(space).adapt(Arrays.asList(
				new Reference("intro/p1", ReferenceType.CONKEYREF), new Reference("missing", ReferenceType.KEYREF),
				new Reference("a.dita", ReferenceType.HREF)));
		assertEquals("/content/dam/topics/intro.dita", refs.get(0).getValue());
		assertTrue(refs.get(0).isResolved());
		assertFalse(refs.get(1).isResolved());
		assertEquals("a.dita", refs.get(2).getValue());
		assertFalse(new ReferenceKeySpaceAdapter(null).adapt(refs.subList(1, 2)).get(0).isResolved());
	}
}

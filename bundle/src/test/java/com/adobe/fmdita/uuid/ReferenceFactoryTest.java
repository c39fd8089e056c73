package com.adobe.fmdita.uuid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import org.junit.jupiter.api.Test;

/** How link texts become references, and the path and UUID rules they rest on. */
class ReferenceFactoryTest {

    private final ReferenceFactory factory = ReferenceFactory.getInstance();

    @Test
    void aFileNamedByUuidIsAUuidReferenceKeepingExtensionAndBookmark() {
        Reference ref = factory.getReference("/content/dam/a/t.dita", "../b/GUID-1234.dita#topic/p1");
        assertTrue(ref instanceof UuidReference);
        assertEquals("GUID-1234.dita#topic/p1", ref.getString());
        assertEquals("GUID-1234", ref.getResourcePath());
        assertEquals("topic/p1", ref.extractHash());
    }

    @Test
    void otherLinksArePathsResolvedAgainstTheirDocument() {
        Reference ref = factory.getReference("/content/dam/a/t.dita", "../b/c.dita#t1");
        assertTrue(ref instanceof PathReference);
        assertEquals("/content/dam/b/c.dita", ref.getResourcePath());
        assertEquals("../b/c.dita", ref.extractNonHash());
        assertNull(factory.getReference("/content/dam/a/t.dita", "#t1").getResourcePath());
        assertNull(factory.getReference("/content/dam/a/t.dita", "http://example.com/x.dita").getResourcePath());
    }

    @Test
    void configuredPatternsNameUuidsToo() {
        ReferenceFactory.setUuidRegex(new String[] {"ID-[0-9]+"});
        try {
            assertTrue(factory.getReference(null, "/content/dam/ID-42.dita") instanceof UuidReference);
            assertTrue(factory.getReference(null, "/content/dam/IDX-42.dita") instanceof PathReference);
        } finally {
            ReferenceFactory.setUuidRegex(null);
        }
    }

    @Test
    void extensionsAndBookmarksAreAppendedOnce() {
        assertEquals("GUID-1.dita", UuidUtils.appendExt("GUID-1", "/a/b.dita#x"));
        assertEquals("GUID-1.dita", UuidUtils.appendExt("GUID-1.dita", "/a/b.dita"));
        assertEquals("GUID-1", UuidUtils.appendExt("GUID-1", "/a/folder"));
        assertEquals("a#t", UuidUtils.appendHash("a", "t"));
        assertEquals("a", UuidUtils.appendHash("a", null));
    }

    @Test
    void aTopicIdIsReplacedOnlyWhereItLeadsTheBookmark() {
        UuidReference ref = new UuidReference("/s.dita", "GUID-1.dita#old/p1");
        assertEquals("GUID-1.dita#new/p1", UuidUtils.replaceTopicIdInURL(ref, "old", "new").getString());
        UuidReference other = new UuidReference("/s.dita", "GUID-1.dita#older/p1");
        assertEquals("GUID-1.dita#older/p1", UuidUtils.replaceTopicIdInURL(other, "old", "new").getString());
        assertEquals("fr-fr", UuidUtils.sanitizeLanguageCodeForUUIDProperty("fr_FR"));
    }
}

/*
 * Loads the element mapping XML stored in the repository into a DitaComponentMap, then checks
 * lookups by DITA class string and by element name. parseFromRepositoryXML must run before any
 * lookup. Class strings are space-padded token lists. A specialised element matches through its
 * base token, and tokens must match whole, so " topic/pre " finds nothing. A missing mapping file
 * raises ApplicationException.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.output.helpers.ComponentData;
import com.adobe.fmdita.output.helpers.DitaComponentMap;
import com.adobe.fmdita.output.helpers.ElementType;
import com.adobe.fmdita.output.helpers.PathResolveRelation;
import com.adobe.guides.core.exception.ApplicationException;
import java.util.List;
import javax.jcr.Session;
import org.junit.jupiter.api.Test;

/** The shipped element mapping is read from the repository and found by class and by element name. */
class ElementMappingTest {

    @Test
    void shippedMappingIsFoundByClassAndName() throws Exception {
        Session session = TestHost.host().resourceResolver().adaptTo(Session.class);
        DitaComponentMap map = new DitaComponentMap();
        map.parseFromRepositoryXML("/libs/fmdita/config/elementmapping.xml", session);

        List<ComponentData> xref = map.getComponentByClass(" topic/xref ");
        assertEquals(1, xref.size());
        assertEquals(ElementType.COMPOSITE, xref.get(0).type);
        // href on xref carries the TARGET path relation in its attribute translation map.
        assertEquals(PathResolveRelation.TARGET, xref.get(0).attributeTranslationMap.get("href").pathRelation);
        // a specialised element matches its base class
        assertEquals("fmdita/components/dita/p", map.getComponentByClass(" topic/p task/context ").get(0).path);
        assertTrue(map.getComponentByClass(" topic/pre ").isEmpty(), "class tokens match whole");
        List<ComponentData> text = map.getComponentByElementName("#text");
        // Clearing the returned list must leave the map's own entry intact, because each lookup
        // hands out a separate list.
        text.clear();
        assertEquals(1, map.getComponentByElementName("#text").size(), "callers get their own list");
        assertThrows(ApplicationException.class, () -> new DitaComponentMap().parseFromRepositoryXML("/libs/none.xml", session));
    }
}

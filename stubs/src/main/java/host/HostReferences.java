// The host stand-in's reference aggregator: references of a resource read from what the repository holds.
// Type "assetLanguageCopy": the resources at the same relative path under the sibling language roots
// (/content/dam/p/en/a.dita has /content/dam/p/fr/a.dita as a copy). Other types have none here.
package host;

import com.adobe.granite.references.Reference;
import com.adobe.granite.references.ReferenceAggregator;
import com.adobe.granite.references.ReferenceList;
import com.day.cq.commons.LanguageUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.sling.api.resource.Resource;

/**
 * Only the language-copy type is served here; the real aggregator gathers references of every type
 * from its registered reference providers.
 */
final class HostReferences implements ReferenceAggregator {

    static final String LANGUAGE_COPY = "assetLanguageCopy";

    static void register(Host host) {
        host.registerService(ReferenceAggregator.class, new HostReferences());
        host.registerAdapter(Resource.class, ReferenceList.class,
                (java.util.function.Function<Resource, ReferenceList>) r -> new References(languageCopies(r)));
    }

    @Override
    public ReferenceList createReferenceList(Resource resource, String type) {
        return new References(LANGUAGE_COPY.equals(type) ? languageCopies(resource) : new ArrayList<>());
    }

    private static List<Reference> languageCopies(Resource resource) {
        List<Reference> copies = new ArrayList<>();
        String root = resource == null ? null : LanguageUtil.getLanguageRoot(resource.getPath());
        String base = root == null ? null : root.substring(0, root.lastIndexOf('/'));
        Resource parent = base == null ? null : resource.getResourceResolver().getResource(base.isEmpty() ? "/" : base);
        if (parent == null) {
            return copies;
        }
        String relative = resource.getPath().substring(root.length());
        for (Resource sibling : parent.getChildren()) {
            Resource copy = resource.getResourceResolver().getResource(sibling.getPath() + relative);
            if (copy != null && !copy.getPath().equals(resource.getPath())
                    && sibling.getPath().equals(LanguageUtil.getLanguageRoot(sibling.getPath()))) {
                copies.add(() -> copy);
            }
        }
        return copies;
    }

    private static final class References implements ReferenceList {

        private final List<Reference> references;

        References(List<Reference> references) {
            this.references = references;
        }

        @Override
        public List<Reference> subList(String type) {
            return LANGUAGE_COPY.equals(type) ? references : new ArrayList<>();
        }

        @Override
        public Iterator<Reference> iterator() {
            return references.iterator();
        }
    }
}

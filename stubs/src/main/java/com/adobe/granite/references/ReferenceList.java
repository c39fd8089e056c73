// Stand-in for a host API (references API: list of references), written from this project's callers.
package com.adobe.granite.references;

import java.util.List;

public interface ReferenceList extends Iterable<Reference> {

    /** The references of the given type. */
    List<Reference> subList(String type);
}

// Stand-in for a host API (references API: one reference between resources), written from this project's callers.
package com.adobe.granite.references;

import org.apache.sling.api.resource.Resource;

public interface Reference {

    Resource getTarget();
}

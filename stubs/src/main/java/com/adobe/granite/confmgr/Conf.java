// Stand-in for a host API (configuration API: context-aware settings), written from this project's callers.
package com.adobe.granite.confmgr;

import java.util.List;
import org.apache.sling.api.resource.Resource;

public interface Conf {

    /** The child resources of the settings item at the given relative path. */
    List<Resource> getListResources(String itemName);
}

// Stand-in for a host API (workflow API: step and workflow metadata), written from this project's callers.
package com.adobe.granite.workflow.metadata;

import java.util.Map;

public interface MetaDataMap extends Map<String, Object> {

    /** The value converted to the given type, or null when absent or not convertible. */
    <T> T get(String name, Class<T> type);

    /** The value converted to the type of the default, or the default when absent. */
    <T> T get(String name, T defaultValue);
}

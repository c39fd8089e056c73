// Stand-in for a host API (search API: a group of query predicates), written from this project's callers.
package com.day.cq.search;

import java.util.LinkedHashMap;
import java.util.Map;

public class PredicateGroup {

    private final Map<String, String> parameters = new LinkedHashMap<>();

    /** A group of the predicates that a map of query parameters names ("path", "type", "1_property", ...). */
    public static PredicateGroup create(Map map) {
        PredicateGroup group = new PredicateGroup();
        if (map != null) {
            for (Object entry : map.entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                Object value = e.getValue();
                if (value instanceof String[]) {
                    String[] values = (String[]) value;
                    value = values.length > 0 ? values[0] : null;
                }
                group.set(String.valueOf(e.getKey()), value == null ? null : String.valueOf(value));
            }
        }
        return group;
    }

    /** Sets (or with a null value removes) one query parameter. */
    public void set(String name, String value) {
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, value);
        }
    }

    /** The query parameters, in the order they were set; read by the host's query builder. */
    public Map<String, String> getParameters() {
        return new LinkedHashMap<>(parameters);
    }

    @Override
    public String toString() {
        return parameters.toString();
    }
}

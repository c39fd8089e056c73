/*
 * Names the one-time background jobs that run under repository locks. Each constant carries a
 * hyphenated string, which RunnableSynchronizedOTS uses as the name of the job's lock parent node.
 */
package com.adobe.dxml.common.executor;

public enum ExecutorJobType {
    TRANSLATION_MAP_UPGRADE("translation-map-upgrade"),
    VERSION_REFERENCE_BTREE_UPGRADE("version-reference-btree-upgrade"),
    PUBLISHING_DATA_STORE_BTREE_MIGRATION("publishing-data-store-btree-migration"),
    CF_REFERENCE_STORE_BTREE_MIGRATION("cf-reference-store-btree-migration");

    private String value;

    ExecutorJobType(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * Use this in place of valueOf.
     */
    public static ExecutorJobType fromValue(final String value) {
        // Does a linear search over the constants' hyphenated values. For example,
        // "translation-map-upgrade" returns TRANSLATION_MAP_UPGRADE, while
        // "TRANSLATION_MAP_UPGRADE" or null returns null.
        for (ExecutorJobType b : ExecutorJobType.values()) {
            if (String.valueOf(b.value).equals(value)) {
                return b;
            }
        }
        return null;
    }
}

/*
 * Pairs a configuration name with the JCR property holding its value, both fixed at construction.
 */
package com.adobe.fmdita.translationentities;

import javax.jcr.Property;

public class Config {
        public final String configName;
        public final Property configValue;

        public Config(String configName, Property configValue) {
            this.configName = configName;
            this.configValue = configValue;
        }
}

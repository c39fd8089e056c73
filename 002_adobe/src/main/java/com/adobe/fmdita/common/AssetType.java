package com.adobe.fmdita.common;

/**
 * Kind of DITA file to create.
 */
public enum AssetType {
    TOPIC, MAP
}

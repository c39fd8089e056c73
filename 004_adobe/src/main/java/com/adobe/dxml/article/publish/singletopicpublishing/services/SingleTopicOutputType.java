/*
 * Lists the single-topic output kinds; getValue upper-cases its input, so "cf" gives CF.
 */
package com.adobe.dxml.article.publish.singletopicpublishing.services;

public enum SingleTopicOutputType {
    CF,XF,AEMSITE;

    public static SingleTopicOutputType getValue(String type) {
        return valueOf(type.toUpperCase());
    }
}

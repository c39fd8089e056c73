/*
 * Carries the chosen publish output type in a public, mutable field.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.PublishOutputType;

public class PublishSettings {
    public PublishOutputType outputType;
}

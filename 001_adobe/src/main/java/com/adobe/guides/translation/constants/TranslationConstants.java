/*
 * Holds fixed message strings for translation submission, language copy creation and missing
 * parameters; the private constructor blocks instantiation and the final modifier blocks
 * subclassing.
 */
package com.adobe.guides.translation.constants;

public final class TranslationConstants {

    private TranslationConstants() {
        // private constructor
    }
    public static final String SYNC_TRANSLATE_SUCCESS_MESSAGE = "The translation request has been submitted. You will receive a notification when the request is completed";
    public static final String SYNC_TRANSLATE_ERROR_MESSAGE = "There has been some error while sending for translation";
    public static final String SYNC_LANGUAGE_COPIES_SUCCESS_MESSAGE = "Language Copies created successfully.";
    public static final String MISSING_PARAM_ERROR_MESSAGE = "Required parameter is missing";
}

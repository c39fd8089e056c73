/*
 * Defines the fixed set of error codes that error DTOs such as DxmlApiError carry, each paired
 * with a message-type string. The enum's string form is that message-type string and not the
 * constant's name. Callers can compare an incoming string against a code with equalsMessageType.
 */
package com.adobe.dxml.common.dto.error;

/**
 * DxmlErrorCodes enum specifies the custom message type of each error.
 *
 */
public enum DxmlErrorCodes {
    PATH_NOT_FOUND("DXML_MESSAGE_0001"),
    TECHNICAL_ERROR("DXML_MESSAGE_0002"),
    IO_ERROR("DXML_MESSAGE_0003"),
    CODE_ERROR("DXML_MESSAGE_0004"),
    INVALID_REQUEST_PARAMS("DXML_MESSAGE_0005"),
    FILE_EXISTS("DXML_MESSAGE_0006"),
    BAD_REQUEST("DXML_MESSAGE_0007"),
    FILE_LOCKED("DXML_MESSAGE_0008"),
    ACCESS_DENIED("DXML_MESSAGE_0009"),
    RESOURCE_EXISTS("DXML_MESSAGE_0010"),
    CONNECTION_FAILURE("DXML_MESSAGE_0011"),
    QUERY_FAILURE("DXML_MESSAGE_0012"),
    RESOURCE_FETCH_ERROR("DXML_MESSAGE_0013"),
    INVALID_DATA("DXML_MESSAGE_0014"),
    RESOURCE_DOES_NOT_EXISTS("DXML_MESSAGE_0015"),
    CF_MODEL_CONFIG_MISSING("DXML_MESSAGE_0016"),
    UNSUPPORTED_EXCEPTION("DXML_MESSAGE_0017"),
    RE_POST_PROCESS_RUNNING("DXML_MESSAGE_0018"),
    MISSING_PARAMETER("DXML_MESSAGE_00019"),
    UNAUTHORIZED("DXML_MESSAGE_00020"),
    XF_TEMPLATE_CONFIG_MISSING("DXML_MESSAGE_00021"),
    INVALID_TAG_ID("DXML_MESSAGE_00022"),
    UNAUTHORIZED_EXCEPTION("DXML_MESSAGE_00026"),
    FORBIDDEN_EXCEPTION("DXML_MESSAGE_00023"),
    NOT_FOUND_EXCEPTION("DXML_MESSAGE_00025"),
    DITA_PROFILE_NOT_FOUND("DXML_MESSAGE_00024"),
    DTD_PATH_NOT_FOUND("DXML_MESSAGE_00027"),
    CATALOG_RESOLVER_MISSING("DXML_MESSAGE_00028"),
    FILE_NOT_VERSIONABLE("DXML_MESSAGE_00029"),
    PATH_NOT_FOUND_DESTINATION("DXML_MESSAGE_00030");

    /**
     * The message type is set once by the constructor and is used by both equalsMessageType and
     * toString.
     */
    private final String messageType;

    DxmlErrorCodes(final String inputMessageType) {
        messageType = inputMessageType;
    }

    public boolean equalsMessageType(final String otherMessage) {
        // The comparison is exact and case-sensitive. A null argument returns false, because
        // String.equals rejects null.
        return (messageType.equals(otherMessage));
    }

    @Override
    public String toString() {
        // Returns the message-type string, so string concatenation and logging show that string
        // rather than the name, for example "DXML_MESSAGE_0001" for PATH_NOT_FOUND.
        return this.messageType;
    }
}

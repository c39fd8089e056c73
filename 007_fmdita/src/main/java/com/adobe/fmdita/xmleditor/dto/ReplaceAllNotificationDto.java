/*
 * Public-field holder for a Replace All notification, in which operationName defaults to "Replace
 * All" and the other fields start null.
 */
package com.adobe.fmdita.xmleditor.dto;

import com.adobe.fmdita.xmleditor.async.ReplaceAllNotificationUtils;

public class ReplaceAllNotificationDto {
    public ReplaceAllNotificationUtils.Status status;
    public String operationName = "Replace All";
    public String operationTitle;
    public String operationMessage;
    public String sourceOperationMessage;
}

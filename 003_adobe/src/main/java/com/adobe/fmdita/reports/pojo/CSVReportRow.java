/*
 * Holds one row of the CSV report. The constructor sets the file location and missing status, and
 * the setters fill the other fields. getRecord returns the row's ten values in the same column
 * order as the header labels from getAllHeaders.
 */
package com.adobe.fmdita.reports.pojo;

import java.util.LinkedList;
import java.util.List;

public class CSVReportRow {
    private String topicTitle;
    private String fileName;
    private String fileLocation;
    private String author;
    private String documentStatus;
    private String missingStatus;
    private String missingElements;
    /**
     * These three lists stay null until set and are placed into the record as whole List objects.
     */
    private List<String> missingMultimedia;
    private List<String> missingContentReferences;
    private List<String> missingCrossReferences;

    /**
     * Only these two fields are set here; every other field stays null until its setter is called.
     */
    public CSVReportRow(String fileLocation, String missingStatus) {
        this.fileLocation = fileLocation;
        this.missingStatus = missingStatus;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDocumentStatus() {
        return documentStatus;
    }

    public void setDocumentStatus(String documentStatus) {
        this.documentStatus = documentStatus;
    }

    public String getMissingStatus() {
        return missingStatus;
    }

    public void setMissingStatus(String missingStatus) {
        this.missingStatus = missingStatus;
    }

    public String getMissingElements() {
        return missingElements;
    }

    public void setMissingElements(String missingElements) {
        this.missingElements = missingElements;
    }

    public List<String> getMissingMultimedia() {
        return missingMultimedia;
    }

    public void setMissingMultimedia(List<String> missingMultimedia) {
        this.missingMultimedia = missingMultimedia;
    }

    public List<String> getMissingContentReferences() {
        return missingContentReferences;
    }

    public void setMissingContentReferences(List<String> missingContentReferences) {
        this.missingContentReferences = missingContentReferences;
    }

    public List<String> getMissingCrossReferences() {
        return missingCrossReferences;
    }

    public void setMissingCrossReferences(List<String> missingCrossReferences) {
        this.missingCrossReferences = missingCrossReferences;
    }

    /**
     * Gives the values in exactly the order of getAllHeaders, ten entries with nulls kept in
     * place. When you add a column, add it to both methods at the same position, or values will
     * shift under the wrong headers.
     */
    public List<Object> getRecord() {
        List<Object> list = new LinkedList<Object>();
        list.add(topicTitle);
        list.add(fileName);
        list.add(fileLocation);
        list.add(author);
        list.add(documentStatus);
        list.add(missingStatus);
        list.add(missingElements);
        list.add(missingMultimedia);
        list.add(missingContentReferences);
        list.add(missingCrossReferences);
        return list;
    }

    /**
     * The array literal builds a new array on each call, so a caller can change the result without
     * affecting later calls.
     */
    public static String[] getAllHeaders() {
        String[] strings = { "Topic Title", "File Name", "File Location", "Author", "Document Status", "Missing Status",
                "Missing Elements", "Missing Multimedia references", "Missing content references",
                "Missing cross references" };

        return strings;
    }
}

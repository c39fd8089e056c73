/*
 * Pairs a DITA path with a stream over an XLIFF file and that file's file-system path, so that
 * cleanFiles can close the stream and remove the file when the work is done.
 */
package com.adobe.fmdita.xmltranslation.dto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DitaToXliffDTO {
    private static final Logger logger = LoggerFactory.getLogger(DitaToXliffDTO.class);
    private String ditaPath;
    private InputStream xliffInputStream;
    private String xliffFilePath;

    public DitaToXliffDTO() {
    }

    /**
     * The stream is closed first, and any failure, including a null stream, is only logged, so the
     * delete is still tried. Files.delete throws IOException if the file is already gone, and that
     * reaches the caller. A null xliffFilePath makes Paths.get throw.
     */
    public void cleanFiles() throws IOException {
        try {
            this.xliffInputStream.close();
        } catch (Exception ex) {
            logger.warn("Exception while trying to close xliffInputStream for path : {}, ditaPath : {}, -> {}", this.xliffFilePath, this.ditaPath, ex.getMessage());
        }
        Files.delete(Paths.get(this.xliffFilePath));
    }

    public String getDitaPath() {
        return this.ditaPath;
    }

    public void setDitaPath(String ditaPath) {
        this.ditaPath = ditaPath;
    }

    public InputStream getXliffInputStream() {
        return this.xliffInputStream;
    }

    public void setXliffInputStream(InputStream xliffInputStream) {
        this.xliffInputStream = xliffInputStream;
    }

    public String getXliffFilePath() {
        return this.xliffFilePath;
    }

    public void setXliffFilePath(String xliffFilePath) {
        this.xliffFilePath = xliffFilePath;
    }
}

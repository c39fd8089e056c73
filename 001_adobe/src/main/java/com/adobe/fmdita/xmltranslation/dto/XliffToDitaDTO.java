/*
 * Carries a stream of DITA converted from XLIFF, the repository path it is bound for, and the
 * local file it was read from. cleanFiles releases the stream and deletes that file.
 */
package com.adobe.fmdita.xmltranslation.dto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XliffToDitaDTO {

    private static final Logger logger = LoggerFactory.getLogger(XliffToDitaDTO.class);
    private String destinationDitaPath;
    private InputStream convertedDitaStream;
    /**
     * Local file-system path of the converted file, separate from destinationDitaPath; cleanFiles
     * deletes this path.
     */
    private String convertedDitaFileSystemPath;

    public String getDestinationDitaPath() {
        return destinationDitaPath;
    }

    public void setDestinationDitaPath(String destinationDitaPath) {
        this.destinationDitaPath = destinationDitaPath;
    }

    public InputStream getConvertedDitaStream() {
        return convertedDitaStream;
    }

    public void setConvertedDitaStream(InputStream convertedDitaStream) {
        this.convertedDitaStream = convertedDitaStream;
    }

    public String getConvertedDitaFileSystemPath() {
        return convertedDitaFileSystemPath;
    }

    public void setConvertedDitaFileSystemPath(String convertedDitaFileSystemPath) {
        this.convertedDitaFileSystemPath = convertedDitaFileSystemPath;
    }

    /**
     * Close errors, including a null stream, are only logged, so the delete still runs.
     * Files.delete throws IOException, e.g. NoSuchFileException if the file is already gone, and
     * that propagates to the caller.
     */
    public void cleanFiles() throws IOException {
        try {
            this.convertedDitaStream.close();
        } catch (Exception ex) {
            logger.warn("Exception while trying to close converted dita stream from XLIFF for file system path : {}, ditaPath : {}, -> {}", this.convertedDitaFileSystemPath, this.destinationDitaPath, ex.getMessage());
        }
        Files.delete(Paths.get(this.convertedDitaFileSystemPath));
    }
}

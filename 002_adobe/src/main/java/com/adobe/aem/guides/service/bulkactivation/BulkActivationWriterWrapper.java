package com.adobe.aem.guides.service.bulkactivation;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Writer wrapper that buffers printed lines and forwards them to a delegate.
 */
public class BulkActivationWriterWrapper extends PrintWriter{

    /**
     * Keeps the full log so it can be written to the repository. Each line ends in CRLF.
     */
    StringBuilder buffer = new StringBuilder();
    PrintWriter delegate = null;
    /**
     * Construct wrapper from output stream and delegate.
     *
     * @param out      Output stream to be used
     * @param delegate Writer delegate to be used
     */
    public BulkActivationWriterWrapper(OutputStream out, PrintWriter delegate) {
        super(out);
        this.delegate = delegate;
    }

    /**
     * Write.
     *
     * @param msg Message to write
     */
    @Override
    public void println(String msg) {
        buffer.append(msg).append("\r\n");
        this.delegate.println(msg);
    }
    
}

/*
 * Tees a response: each byte or character written through getOutputStream or getWriter goes to the
 * wrapped response and is also appended to an in-memory byte array, so the rendered body can be
 * read back later as raw bytes or as a decoded string. Writer characters are encoded with the
 * charset picked at construction, so the buffer holds bytes in the response's declared encoding.
 * The array starts at 1024 bytes and grows through ensureCapacity, and length marks how much of it
 * is valid. Each call to getOutputStream or getWriter returns a new wrapper around the wrapped
 * stream or writer.
 */
package com.adobe.dxml.flattening.filter;

import com.adobe.dxml.flattening.FlattenConstants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.wrappers.SlingHttpServletResponseWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentBufferResponseWrapper extends SlingHttpServletResponseWrapper {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Only content[0, length) holds written data; the rest is spare room.
     */
    private byte[] content = new byte[FlattenConstants.CONTENT_BUFFER_SIZE];
    private int length = 0;
    /**
     * Starts at 1 and is set to CONTENT_BUFFER_GROWTH the first time the buffer grows;
     * ensureCapacity computes each addition from it.
     */
    private float growth = 1;
    /**
     * The same charset encodes writer output and decodes getBufferedContent, so the round trip
     * matches.
     */
    private Charset charset;

    public ContentBufferResponseWrapper(SlingHttpServletResponse wrappedResponse) {
        super(wrappedResponse);
        String characterEncoding = wrappedResponse.getCharacterEncoding();
        // A null or empty encoding uses the JVM default charset, and an unknown encoding name also
        // falls back to it, with a warning.
        if (characterEncoding != null && characterEncoding.length() != 0) {
            try {
                charset = Charset.forName(characterEncoding);
                logger.debug("Charset from character encoding: '{}' is: '{}'", characterEncoding, charset);
            } catch (UnsupportedCharsetException e) {
                charset = Charset.defaultCharset();
                logger.warn("Charset for Character Encoding: '" + characterEncoding + "' not found -> use default: " + charset, e);
            }
        } else {
            charset = Charset.defaultCharset();
        }
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return new ServletOutputStreamWrapper(super.getOutputStream());
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        return new PrintWriterWrapper(super.getWriter());
    }

    public int getBufferedContentLength() {
        return length;
    }

    int getAllocatedBufferLength() {
        return content.length;
    }

    /**
     * A copy trimmed to length, so later writes do not change what the caller holds.
     */
    public byte[] getBufferedRawContent() {
        return Arrays.copyOfRange(content, 0, length);
    }

    public String getBufferedContent() {
        return new String(Arrays.copyOfRange(content, 0, length), charset);
    }

    /**
     * Only the low 8 bits are kept, as OutputStream.write(int) defines.
     */
    void addInt(int b) {
        ensureCapacity(1);
        content[length++] = (byte) b;
    }

    void add(byte[] b, int offset, int limit) {
        // Capacity is reserved before the copy so the array has room for the incoming bytes.
        ensureCapacity(limit - offset);
        System.arraycopy(b, 0, content, length, limit);
        length += limit - offset;
    }

    /**
     * Grows until at least 10 spare bytes remain after the write. Each step applies the same factor.
     * From 1024 bytes, the first step sets growth to 1.5 and adds 1536, giving 2560. The next
     * adds 1.5 * 2560 = 3840, giving 6400. A new array is allocated on every call, even when no
     * growth was needed.
     */
    void ensureCapacity(int required) {
        // we use a different boundary for the growth (to ensure that we do not use the last piece of the buffer to comfortable)
        int capacity = content.length;
        // The loop stops only once capacity exceeds length + required + 10. For an empty buffer
        // and required 2000: 2010 >= 1024, so capacity becomes 2560; 2010 < 2560 ends the loop.
        while (length + required + 10 >= capacity) {
            growth = FlattenConstants.CONTENT_BUFFER_GROWTH;
            int addition = (int) (growth * capacity);
            capacity += addition;
        }
        byte[] newContent = new byte[capacity];
        System.arraycopy(content, 0, newContent, 0, length);
        content = newContent;
    }

    /**
     * Only write(int) is overridden, so bulk writes inherited from OutputStream reach it one byte
     * at a time and every byte is buffered.
     */
    private class ServletOutputStreamWrapper extends ServletOutputStream {
        ServletOutputStream target;

        public ServletOutputStreamWrapper(ServletOutputStream target) {
            this.target = target;
        }

        @Override
        public void write(int b) throws IOException {
            // The byte is buffered before it is forwarded, so it stays in the buffer even if the
            // forward throws.
            addInt(b);
            target.write(b);
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            target.setWriteListener(writeListener);
        }
    }

    /**
     * super(out) stores the wrapped writer in PrintWriter's protected out field, which each
     * override below writes to directly.
     */
    private class PrintWriterWrapper extends PrintWriter {
        public PrintWriterWrapper(Writer out) {
            super(out);
        }

        @Override
        public void write(int c) {
            // One char is encoded on its own with charset before the original char is forwarded.
            byte[] buf = String.valueOf((char) c).getBytes(charset);
            add(buf, 0, buf.length);
            try {
                out.write(c);
            } catch (IOException ignored) {
            }
        }

        @Override
        public void write(char[] buf, int off, int len) {
            CharBuffer charBuf = CharBuffer.wrap(buf, off, len);
            // encode returns a buffer whose limit marks the end of the encoded bytes; the backing
            // array can be longer.
            ByteBuffer byteBuf = charset.encode(charBuf);
            add(byteBuf.array(), byteBuf.arrayOffset(), byteBuf.limit());
            try {
                // An IOException from the wrapped writer is dropped; the encoded bytes are already
                // in the buffer.
                out.write(buf, off, len);
            } catch (IOException ignored) {
            }
        }

        @Override
        public void write(char[] buf) {
            CharBuffer charBuf = CharBuffer.wrap(buf);
            ByteBuffer byteBuf = charset.encode(charBuf);
            add(byteBuf.array(), byteBuf.arrayOffset(), byteBuf.limit());
            try {
                out.write(buf);
            } catch (IOException ignored) {
            }
        }

        @Override
        public void write(String s, int off, int len) {
            // Only the written range of the string is encoded, not the whole string.
            byte[] buf = s.substring(off, off + len).getBytes(charset);
            add(buf, 0, buf.length);
            try {
                out.write(s, off, len);
            } catch (IOException ignored) {
            }
        }

        @Override
        public void write(String s) {
            byte[] buf = s.getBytes(charset);
            add(buf, 0, buf.length);
            try {
                out.write(s);
            } catch (IOException ignored) {
            }
        }

    }

}

/*
 * Buffers everything written to the wrapped response into one in-memory byte array, whether it
 * comes through the byte stream or the character writer, and nothing reaches the real response.
 * getData returns a copy of the buffer, flushing the writer first.
 */
package com.cj.ajax;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/** Keeps in memory what the chain writes, so that toAjaxFilter can measure and frame it. */
public class toAjaxResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private PrintWriter writer;

    public toAjaxResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    public ServletOutputStream getOutputStream() {
        // Each call makes a new stream object, but every one writes into the same buffer. isReady
        // is always true and the listener is ignored, since memory writes never block.
        return new ServletOutputStream() {
            public void write(int b) {
                data.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
    }

    // UTF-8, as the filter's XML prolog declares
    public PrintWriter getWriter() {
        if (writer == null) {
            // Created once and reused, so the encoder's state and any buffered chars stay in one
            // writer.
            writer = new PrintWriter(new OutputStreamWriter(data, StandardCharsets.UTF_8));
        }
        return writer;
    }

    public byte[] getData() {
        if (writer != null) {
            // The PrintWriter and its OutputStreamWriter may still hold chars not yet encoded into
            // data. Without this flush, trailing writer output would be missing from the copy.
            writer.flush();
        }
        return data.toByteArray();
    }
}

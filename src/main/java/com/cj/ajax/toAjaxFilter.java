/*
 * Wraps every response body in a small XML document. The downstream chain writes into a buffering
 * response wrapper. Then the filter writes to the real stream an XML prolog, an element named by
 * the "tagName" init parameter (default "text") with the request URI as its "request" attribute,
 * the captured body inside CDATA, and the closing tag. init must run before doFilter, because
 * doFilter reads the stored FilterConfig.
 */
package com.cj.ajax;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class toAjaxFilter implements Filter {

    private static final String VERSION = "ver. 1.2";
    private static final String CPR = "(c) Example Vendor. mailto:info@vendor.example";
    private static final String DEFAULT_TAGNAME = "text";
    private static final String TAGNAME = "tagName";
    private String tagName = DEFAULT_TAGNAME;

    private FilterConfig config;
    private boolean no_init = true;

    public void init(FilterConfig config) throws ServletException {
        no_init = false;
        this.config = config;
    }

    public void destroy() {
        config = null;
    }

    public FilterConfig getFilterConfig() {
        return this.config;
    }

    public void setFilterConfig(FilterConfig config) {
        // Takes effect only while init has not yet run, so a config passed here never replaces one
        // already stored.
        if (no_init) {
            no_init = false;
            this.config = config;
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        // The real stream is fetched before the chain runs: downstream output goes to the wrapper,
        // and only the finished document reaches the client.
        OutputStream outputStream = response.getOutputStream();
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        String requestURI = ((HttpServletRequest) request).getRequestURI();
        toAjaxResponseWrapper wrapper = new toAjaxResponseWrapper(httpServletResponse);

        // Read on every request, so a missing parameter falls back to "text" each time.
        String tagName = config.getInitParameter(TAGNAME);
        if (tagName == null) {
            tagName = DEFAULT_TAGNAME;
        }

        chain.doFilter(request, wrapper);

        // Decoding and re-encoding as ISO-8859-1 maps each byte to one char and back, so all other
        // bytes pass through unchanged whatever the body's real encoding.
        byte[] data = wrapper.getData();
        // A "]]>" in the body would end the CDATA section: split it across two sections.
        data = new String(data, "ISO-8859-1").replace("]]>", "]]]]><![CDATA[>").getBytes("ISO-8859-1");
        StringBuffer beginBuffer = new StringBuffer("");
        StringBuffer endBuffer = new StringBuffer("");

        beginBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        beginBuffer.append("<");
        beginBuffer.append(tagName);
        beginBuffer.append(" request=\"");
        beginBuffer.append(escapeAttribute(requestURI));
        beginBuffer.append("\"");
        beginBuffer.append(">");
        beginBuffer.append("<![CDATA[\n");
        
        endBuffer.append("\n]]>\n");
        endBuffer.append("</");
        endBuffer.append(tagName);
        endBuffer.append(">");

        // Encode as declared in the XML prolog so the content length counts bytes
        byte[] beginBytes = beginBuffer.toString().getBytes("UTF-8");
        byte[] endBytes = endBuffer.toString().getBytes("UTF-8");

        response.setContentType("text/xml");
        // The length is the byte total of all three parts, e.g. 60 + 100 + 15 = 175.
        httpServletResponse.setContentLength(beginBytes.length + data.length + endBytes.length);

        outputStream.write(beginBytes);
        outputStream.write(data);
        outputStream.write(endBytes);

        outputStream.flush();
        // Closing the stream ends the response, so nothing written later is sent.
        outputStream.close();
    }

    // Escapes characters that would break out of a double-quoted XML attribute
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        // "&" is replaced first so the ampersands added by the later replacements are not escaped
        // again; e.g. a"b becomes a&quot;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

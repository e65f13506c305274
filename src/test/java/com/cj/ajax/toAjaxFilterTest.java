/*
 * Tests toAjaxFilter end to end by starting an in-process Jetty server for each request, with the
 * filter coming either from the web app at src/main/webapp or added directly to a context. framed
 * builds the expected body, and each test compares the reply's body or headers against it. The
 * last test calls the filter directly to check which config setFilterConfig keeps before and after
 * init.
 */
package com.cj.ajax;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import javax.servlet.*;
import javax.servlet.http.*;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.servlet.*;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class toAjaxFilterTest {

    /**
     * The two chains write the same text, one through the writer and one as raw UTF-8 bytes, so
     * both wrapper paths are covered. The é checks the encoding, and <b> checks that markup passes
     * through unescaped inside CDATA.
     */
    private static final FilterChain WRITER = (request, response) -> response.getWriter().print("é <b>");
    private static final FilterChain STREAM = (request, response) -> response.getOutputStream().write("é <b>".getBytes(UTF_8));

    // Serves a servlet that runs chain, in context, on an in-process Jetty; returns the headers
    // and the body of the reply to GET uri, one char a byte.
    private static String[] get(ServletContextHandler context, String uri, FilterChain chain) throws Exception {
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
                chain.doFilter(request, response);
            }
        }), "/*");
        Server server = new Server();
        LocalConnector connector = new LocalConnector(server);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        try {
            // split with limit 2 cuts only at the first blank line, so a body containing one stays
            // whole.
            return connector.getResponse("GET " + uri + " HTTP/1.0\r\n\r\n").split("\r\n\r\n", 2);
        } finally {
            server.stop();
        }
    }

    private static String framed(String tagName, String uri) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + tagName + " request=\"" + uri + "\"><![CDATA[\né <b>\n]]>\n</" + tagName + ">";
        // Reading the UTF-8 bytes as ISO-8859-1 gives one char per byte, as the reply is read. So
        // é counts as two chars and reply[1].length() equals the byte count.
        return new String(xml.getBytes(UTF_8), ISO_8859_1);
    }

    private static FilterConfig config(String tagName) {
        // The handler answers every method with tagName, so getInitParameter returns it for any
        // name.
        return (FilterConfig) Proxy.newProxyInstance(FilterConfig.class.getClassLoader(), new Class<?>[] {FilterConfig.class}, (p, m, a) -> tagName);
    }

    @Test
    public void webAppFramesWriterBodyAsXml() throws Exception {
        String[] reply = get(new WebAppContext("src/main/webapp", "/"), "/a&b", WRITER);
        // The & in the uri must appear escaped as &amp; in the request attribute.
        assertEquals(framed("text", "/a&amp;b"), reply[1]);
        assertTrue(reply[0], reply[0].contains("\nContent-Type: text/xml\r\n"));
        assertTrue(reply[0], reply[0].contains("\nContent-Length: " + reply[1].length() + "\r\n"));
    }

    @Test
    public void tagNameParameterNamesStreamBody() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(toAjaxFilter.class, "/*", null).setInitParameter("tagName", "page");
        assertEquals(framed("page", "/x"), get(context, "/x", STREAM)[1]);
    }

    @Test
    public void cdataEndInBodyIsSplit() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(toAjaxFilter.class, "/*", null);
        // A ]]> in the body is split: the section closes after ]], and a new one opens before >.
        // So a]]>b becomes a]]]]><![CDATA[>b.
        assertTrue(get(context, "/", (q, r) -> r.getWriter().print("a]]>b"))[1].contains("[\na]]]]><![CDATA[>b\n]]>\n<"));
    }

    // As an older container: setFilterConfig, no init, then doFilter.
    @Test
    public void setFilterConfigCountsOnlyBeforeInit() throws Exception {
        toAjaxFilter early = new toAjaxFilter();
        early.setFilterConfig(config("first"));
        early.setFilterConfig(config("second"));
        // The tag "first" must win over "second", the later setFilterConfig call.
        assertEquals(framed("first", "/"), get(new ServletContextHandler(), "/", (q, r) -> early.doFilter(q, r, WRITER))[1]);
        toAjaxFilter late = new toAjaxFilter();
        FilterConfig init = config("init");
        late.init(init);
        late.setFilterConfig(config("late"));
        // After init, setFilterConfig leaves the config that init stored.
        assertSame(init, late.getFilterConfig());
    }
}

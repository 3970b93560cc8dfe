/*
 * Runs a small HTTP server on the loopback address before each test and stops it after, so each
 * test gets a fresh one. The /echo context replies with the request method, Content-Type, raw
 * query and body joined by "|". The /moved context sends a 302 to /echo?from=moved. The test posts
 * nothing: it sends a GET with one field to /moved and checks that the client follows the
 * redirect, reports the final URL and returns the echoed text.
 */
package com.MilaTor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The HTTP client's redirect following, on which imports rest (Importer and ImportServlet keep the final URL),
 * against a server on this machine; its posts and error answers are taken by the job tests.
 */
public class FormHttpURLConnectionTest {

    private HttpServer server;
    private String base;

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // echoes method, content type, query and body
        server.createContext("/echo", ex -> answer(ex, 200, ex.getRequestMethod() + "|"
                + ex.getRequestHeaders().getFirst("Content-Type") + "|" + ex.getRequestURI().getRawQuery() + "|"
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().set("Location", "/echo?from=moved");
            // A length of -1 sends the headers with no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.start();
        // The URL is built from the bound address, so the tests reach whichever port was picked.
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getFollowsRedirectAndReportsFinalURL() throws IOException {
        FormHttpURLConnection con = new FormHttpURLConnection(base + "/moved", "GET");
        con.addFieldValue("id", "7");
        con.setFollowRedirects(true);
        assertEquals(200, con.sendRequest());
        assertTrue(con.wasRedirected());
        assertEquals(base + "/echo?from=moved", con.getRequestURL());
        // Content-Type is "null" because the GET sends none, and the query is only from=moved, so
        // the id field does not reach the redirect target.
        assertEquals("GET|null|from=moved|", con.getResponseBody());
        con.disconnect();
    }
}

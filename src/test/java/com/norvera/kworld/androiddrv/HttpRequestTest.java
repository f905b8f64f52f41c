/*
 * Checks that HttpRequest's GET, POST and cookie GET requests hand their response to the engine,
 * tagged with the caller's user data. It also checks that a failed request gives the engine an
 * empty body, and that JSON posts go to their own listener instead of the engine. A local
 * HttpServer echoes each request back as method, raw query, decoded body and cookie, so each
 * expected string shows what the client sent.
 */
package com.norvera.kworld.androiddrv;

import static com.norvera.kworld.androiddrv.EngineShadows.ENGINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRequestTest extends EngineTestBase {
    private HttpServer mServer;
    private HttpRequest mHttp;

    /**
     * Sends the fixed length of the UTF-8 bytes, and closing the body stream ends the exchange.
     */
    private static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A server on 127.0.0.1 that answers with what it was sent. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, and url() reads back the one actually
        // bound.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            // A GET with no body ends in a trailing space, as in "GET hero=arjuna ". A request
            // with no query shows the literal "null" that getRawQuery returns.
            answer(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
                    + " " + URLDecoder.decode(body, "UTF-8") + (cookie == null ? "" : " cookie=" + cookie));
        });
        mServer.createContext("/missing", exchange -> answer(exchange, 404, "not here"));
        mServer.start();
        mHttp = mActivity.getHttpRequest();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Test
    public void requestsDeliverTheBodyToTheEngineWithTheUserData() {
        mHttp.httpGet(url("/echo"), "?hero=arjuna", "get-1");
        engineWaitsFor("response get-1 GET hero=arjuna ");
        mHttp.httpPost(url("/echo"), "a=1&b=two words&flag", "post-1");
        // There is no query, so the echo starts "POST null". The lone key flag comes back as
        // "flag=", so a key without a value gets an equals sign.
        engineWaitsFor("response post-1 POST null a=1&b=two words&flag=");
        mHttp.httpGetWithCookie(url("/echo"), "?x=1", "session=42", "cookie-1");
        // The two spaces come from the empty body, which sits between the query and the cookie
        // part.
        engineWaitsFor("response cookie-1 GET x=1  cookie=session=42");
    }

    @Test
    public void aFailedRequestDeliversAnEmptyBody() {
        // The 404 body "not here" is not passed on, so the engine gets the tag and nothing after
        // it.
        mHttp.httpGet(url("/missing"), "", "miss");
        engineWaitsFor("response miss ");
    }

    @Test
    public void jsonPostsDeliverToTheirListenerWithTheJsonSent() {
        List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        mHttp.handleHttpPostJson(url("/echo"), "{\"level\":3}", "json-1", (response, userData) -> answers.add(userData + " " + response));
        mHttp.handleHttpPostJsonExt(url("/echo"), "{\"level\":4}", "json-2", (response, userData) -> answers.add(userData + " " + response));
        waitUntil(() -> answers.size() == 2);
        assertTrue(answers.contains("json-1 POST null {\"level\":3}"));
        assertTrue(answers.contains("json-2 POST null {\"level\":4}"));
        // The engine's record stays empty, so neither JSON response was delivered to the engine.
        assertEquals(0, ENGINE.size());
    }
}

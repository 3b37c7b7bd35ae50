/*
 * Tests NetworkService.initRetrofit against a JDK HTTP server on a free local port. The server
 * answers with a chosen status and body and counts requests. The callback pushes each outcome onto
 * a queue: a PromoModel, or the marker string for dontLoadPromo. Each test then waits for one
 * outcome.
 */
package com.example.promo.RetrofitCustom;

import static org.junit.Assert.assertEquals;

import com.example.promo.model.PromoModel;
import com.example.promo.model.PromoModelCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The promo request against a local HTTP server on this machine. */
public class NetworkServiceTest {
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * A blocking queue lets the test wait for a callback that may arrive on another thread.
     */
    private final LinkedBlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();
    private final PromoModelCallback callback = new PromoModelCallback() {
        @Override
        public void getPromoModels(PromoModel promoModel) {
            outcomes.add(promoModel);
        }

        @Override
        public void dontLoadPromo() {
            outcomes.add("dontLoadPromo");
        }
    };

    /** Serves the promo file with this status and body; returns the base URL. */
    private String serve(int status, String body) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only this path is served, so a success means the service requested promo.json under the
        // base URL.
        server.createContext("/promo/promo.json", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/promo/";
    }

    private Object outcome() throws InterruptedException {
        // Returns null after 5 seconds without an outcome, which makes the assertion fail.
        return outcomes.poll(5, TimeUnit.SECONDS);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void aServedPromoReachesTheCallbackWithItsPackage() throws Exception {
        // The JSON key "package" reaches the model as getPackageName.
        new NetworkService().initRetrofit(serve(200, "{\"package\": \"com.example.other\"}"), callback);
        assertEquals("com.example.other", ((PromoModel) outcome()).getPackageName());
    }

    @Test
    public void aBrokenFileOrAnUnreachableServerEndsInDontLoadPromo() throws Exception {
        new NetworkService().initRetrofit(serve(200, "not a promo"), callback);
        assertEquals("dontLoadPromo", outcome());
        String url = "http://localhost:" + server.getAddress().getPort() + "/promo/";
        // The server stops before the second request, so the connection is refused.
        server.stop(0);
        new NetworkService().initRetrofit(url, callback);
        assertEquals("dontLoadPromo", outcome());
    }

    @Test
    public void anAnswerOutside2xxEndsInDontLoadPromo() throws Exception {
        new NetworkService().initRetrofit(serve(404, "missing"), callback);
        assertEquals("dontLoadPromo", outcome());
        // A single request shows that the 404 was not retried.
        assertEquals(1, requests.get());
    }
}

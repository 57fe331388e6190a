/*
 * Tests TDSConnection's repeats after timeouts and its personal access token mode. One test drives
 * callWithRetry with a lambda that always times out. Another uses a local server whose first
 * answer comes later than the socketTimeout set in the client's HTTP settings map. The last runs
 * against a StandInServer with a token in place of a login.
 */
package org.talend.datastewardship.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;

import stubs.StandInServer;

public class TDSConnectionTest {

    @Test
    public void aCallThatKeepsTimingOutIsRepeatedAsOftenAsSetThenFails() throws IOException {
        // Nothing connects to this URL, because the call under test is the lambda, which throws
        // before any request is made.
        TDSConnection connection = new TDSConnection("http://localhost:1", "");
        connection.setRetryOnTimeout(2);
        AtomicInteger calls = new AtomicInteger();
        try {
            connection.callWithRetry(() -> {
                calls.incrementAndGet();
                throw new SocketTimeoutException("Read timed out");
            });
            fail();
        } catch (SocketTimeoutException e) {
            // Two retries mean three calls in all, after which the last SocketTimeoutException is
            // thrown as it is rather than wrapped.
            assertEquals(3, calls.get());
        }
    }

    @Test
    public void aReadTimeoutFromTheHttpSettingsIsRetried() throws IOException {
        AtomicInteger calls = new AtomicInteger();
        HttpServer lateOnce = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A thread pool lets the second request be handled while the first handler still sleeps;
        // with the default executor, both would run on one thread and the retry would wait behind
        // the sleep.
        lateOnce.setExecutor(Executors.newCachedThreadPool());
        lateOnce.createContext("/", exchange -> {
            // Only the first exchange sleeps 2000 ms, four times the 500 ms socketTimeout set
            // below, so the first read times out and the repeat is answered at once.
            if (calls.incrementAndGet() == 1) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // 2 is the byte length of the body "[]".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        lateOnce.start();
        try {
            TDSClientImpl client = new TDSClientImpl("http://localhost:" + lateOnce.getAddress().getPort(), "u", "p",
                    Collections.singletonMap("socketTimeout", "500"));
            client.setRetryOnTimeout(1);
            assertEquals(Collections.emptyList(), client.getCampaigns(false));
            // One timeout plus one repeat gives two requests.
            assertEquals(2, calls.get());
        } finally {
            lateOnce.stop(0);
        }
    }

    @Test
    public void aPersonalAccessTokenIsSentAsIsAndNeverRenewed() throws IOException {
        StandInServer server = StandInServer.start(0, "steward", "secret", "personal-token", 3600);
        try {
            TDSConnection connection = new TDSConnection("http://localhost:" + server.getPort(), "");
            // A single argument sets a personal access token, and the request below succeeds with
            // it and no login.
            connection.initAuthentication("personal-token");
            assertTrue(connection.callWithRetry(() -> connection.get("/api/v1/users/current")).contains("steward"));
            try {
                // With a token set, login and logout are expected to refuse with an IOException
                // whose message mentions bearer.
                connection.login();
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("bearer"));
            }
            try {
                connection.logout();
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("bearer"));
            }
            // A wrong token yields the server's 401 as an HttpResponseException, and the
            // connection does not log in again to recover.
            connection.initAuthPersonAccessToken("wrong-token");
            try {
                connection.callWithRetry(() -> connection.get("/api/v1/users/current"));
                fail();
            } catch (HttpResponseException e) {
                assertEquals(401, e.getStatusCode());
            }
        } finally {
            server.stop();
        }
    }
}

/*
 * Runs AuthClient and an anonymous AbstractJsonServiceClient against a JDK HttpServer on a free
 * loopback port, started before and stopped after each test. The server's single handler records
 * every request in received and answers with whatever status and reply hold at that moment, so a
 * test scripts the server by setting those fields before each client call. The token tests check
 * the form body, the caching by expires_in, reset() and a refused request. The REST tests check
 * methods, headers, connection closing, error replies and entity encoding.
 */
package com.torroro.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.http.entity.ContentType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

class WebServiceClientTest
{
    /** One request as the server received it. */
    record Received(String method, String path, Headers headers, String body)
    {
    }

    public record Item(String name, int count)
    {
    }

    /**
     * These fields are shared by the test thread and the handler. JUnit makes a new instance per
     * test, so each test starts with status 200, an empty reply and no recorded requests.
     */
    HttpServer server;
    List<Received> received = new ArrayList<>();
    int status = 200;
    String reply = "";

    @BeforeEach
    void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port, which url() reads back. Backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so a request to any path lands here and its real
        // path is recorded.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders(), body));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // With an empty reply the length is 0, which this server sends as a chunked body of
            // any length rather than as no body.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer()
    {
        server.stop(0);
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String token(String accessToken)
    {
        // expires_in 60 is the 60 s lifetime that the caching test steps across.
        return "{\"access_token\":\"" + accessToken + "\",\"expires_in\":60,\"token_type\":\"Bearer\"}";
    }

    AuthClient authClient()
    {
        AuthClient client = new AuthClient();
        client.setEndpoint(url("/oauth/token"));
        client.setClient_id("app");
        client.setClient_secret("s3cret");
        return client;
    }

    AbstractJsonServiceClient restClient()
    {
        AbstractJsonServiceClient client = new AbstractJsonServiceClient()
        {
        };
        client.setEndpoint(url("/api/"));
        return client;
    }

    @Test
    void clientCredentialsTokenIsPostedAsFormAndParsed()
    {
        reply = token("abc");
        AuthClient client = authClient();
        client.setScope("read write");

        AuthResponse response = client.token();

        assertEquals("abc", response.getAccess_token());
        assertEquals(60, response.getExpires_in());
        assertEquals("Bearer", response.getToken_type());
        Received request = received.get(0);
        assertEquals("POST /oauth/token", request.method() + " " + request.path());
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", request.headers().getFirst("Content-Type"));
        // Unset fields appear as bare names with no '=', and the space in the scope is
        // form-encoded as '+'.
        assertEquals("client_id=app&client_secret=s3cret&scope=read+write&grant_type=client_credentials"
                + "&username&password", request.body());
    }

    @Test
    void passwordGrantSendsTheUsersCredentials()
    {
        reply = token("user-token");
        AuthClient client = authClient();
        client.setGrant_type("password");
        client.getAuthRequest().setUsername("ann");
        client.getAuthRequest().setPassword("p&w");

        assertEquals("user-token", client.token().getAccess_token());
        // The '&' in the password is percent-encoded so that it cannot split the form. The unset
        // scope is sent as a bare name.
        assertEquals("client_id=app&client_secret=s3cret&scope&grant_type=password&username=ann&password=p%26w",
                received.get(0).body());
    }

    @Test
    void tokenIsKeptForExpiresInSecondsThenAskedForAgain()
    {
        AuthClient client = authClient();
        reply = token("first");
        client.token();
        reply = token("second");

        // Moving the stored time back 59 000 ms leaves 1 s of the 60 s lifetime, so the kept token
        // is returned without a request. A further 2 000 ms makes it 61 s old, and the next call
        // fetches.
        client.lastAuthResponse -= 59_000;
        assertEquals("first", client.token().getAccess_token());
        assertEquals(1, received.size());

        client.lastAuthResponse -= 2_000;
        assertEquals("second", client.token().getAccess_token());

        reply = token("third");
        // reset() forces a fetch even though the token was fetched just now, which makes the count
        // 3.
        client.reset();
        assertEquals("third", client.token().getAccess_token());
        assertEquals(3, received.size());
    }

    @Test
    void refusedTokenThrowsWithTheReplyAndKeepsTheOldToken()
    {
        AuthClient client = authClient();
        reply = token("kept");
        client.token();
        // At 61 s the token has expired, so the next token() reaches the server, which is now
        // scripted to refuse with 401.
        client.lastAuthResponse -= 61_000;
        status = 401;
        reply = "{\"error\":\"invalid_client\"}";

        WebServiceException e = assertThrows(WebServiceException.class, client::token);

        assertEquals(reply, e.getMessage());
        assertEquals("kept", client.getAuthResponse().getAccess_token());
    }

    @Test
    void restCallsSendTheHeadersToTheCommandAndReadTheReply()
    {
        AbstractJsonServiceClient client = restClient();
        client.setUsername("ann");
        client.setPassword("pw");
        client.setBearerToken("tok");
        client.setCommand("items/7");
        // The reply has surrounding whitespace, and getResponseBody() is expected to give it
        // trimmed.
        reply = "  found\n";

        client.get();
        client.post();
        client.put();

        // getResponse() reflects the last call, the PUT.
        assertEquals(200, client.getResponse().getStatusLine().getStatusCode());
        assertEquals("found", client.getResponseBody());
        assertEquals(List.of("GET", "POST", "PUT"), received.stream().map(Received::method).toList());
        Received request = received.get(0);
        assertEquals("/api/items/7", request.path());
        // Both credentials are sent as separate Authorization values, the Basic one first.
        assertEquals(List.of("Basic YW5uOnB3", "Bearer tok"), request.headers().get("Authorization"));
        assertEquals("no-cache", request.headers().getFirst("Cache-Control"));
        assertEquals("UTF-8", request.headers().getFirst("Accept-Charset"));
    }

    @Test
    void eachCallClosesItsConnection() throws IOException
    {
        AbstractJsonServiceClient client = restClient();
        // A raw socket is used so the test can see whether the client closes the TCP connection,
        // which HttpServer would hide.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            client.setEndpoint("http://127.0.0.1:" + listener.getLocalPort() + "/");
            CompletableFuture<Integer> afterReply = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = listener.accept())
                {
                    socket.setSoTimeout(5_000);
                    String request = "";
                    // The request is read one byte at a time until the blank line after the
                    // headers. A GET has no body, so that is the whole request. The 5 s timeout
                    // keeps a stalled read from hanging the test.
                    while (!request.endsWith("\r\n\r\n"))
                        request += (char) socket.getInputStream().read();
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                    // This read gives -1 only once the client closes its end. If the connection
                    // stayed open, the read would time out and join() would throw instead.
                    return socket.getInputStream().read();
                }
                catch (IOException e)
                {
                    throw new UncheckedIOException(e);
                }
            });

            client.get();

            assertEquals("ok", client.getResponseBody());
            assertEquals(-1, afterReply.join());
        }
    }

    @Test
    void errorStatusIsReadBackAndNothingListeningThrows()
    {
        AbstractJsonServiceClient client = restClient();
        status = 500;
        reply = "boom";

        // A 500 reply does not throw. The status and body stay readable.
        client.get();

        assertEquals(500, client.getResponse().getStatusLine().getStatusCode());
        assertEquals("boom", client.getResponseBody());
        server.stop(0);
        // With the server stopped, the connection is refused and get() is expected to throw an
        // unchecked exception.
        assertThrows(RuntimeException.class, client::get);
    }

    @Test
    void bodiesAreSentAsXmlAndJsonAndTheReplyIsMapped()
    {
        AbstractJsonServiceClient client = restClient();
        // A String entity goes out as XML, while createEntity serializes the object to JSON using
        // the record's component names.
        client.setRequestEntity(client.createRequestEntity("<item/>"));
        client.post();
        client.setRequestEntity(client.createEntity(new Item("pen", 2)));
        reply = "{\"name\":\"ink\",\"count\":3}";
        client.put();

        assertEquals("<item/>", received.get(0).body());
        assertEquals(ContentType.APPLICATION_XML.toString(), received.get(0).headers().getFirst("Content-Type"));
        assertEquals("{\"name\":\"pen\",\"count\":2}", received.get(1).body());
        assertEquals(ContentType.APPLICATION_JSON.toString(), received.get(1).headers().getFirst("Content-Type"));
        assertEquals(new Item("ink", 3), client.deserializeResponse(Item.class));

        reply = "<html>down</html>";
        client.get();
        // A reply that is not JSON makes deserializeResponse throw, with the raw reply as the
        // message.
        WebServiceException e = assertThrows(WebServiceException.class, () -> client.deserializeResponse(Item.class));
        assertEquals(reply, e.getMessage());
    }
}

// Stands in for an OAuth2 token server, so that AuthClient can be tried on this machine.
// Start: java stubs/TokenServer.java PORT CLIENT_ID CLIENT_SECRET USERNAME PASSWORD EXPIRES_IN
// Listens on 127.0.0.1, takes a form POST at any path and answers a new random token or an OAuth2 error.

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TokenServer
{
    public static void main(String[] args) throws IOException
    {
        long expiresIn = Long.parseLong(args[5]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // Answers every path and method, whereas an OAuth2 token endpoint accepts only POST.
        server.createContext("/", exchange -> answer(exchange, args, expiresIn));
        server.start();
        System.out.println("Token server on http://127.0.0.1:" + args[0] + "/");
    }

    static void answer(HttpExchange exchange, String[] args, long expiresIn) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&"))
        {
            String[] nameValue = field.split("=", 2);
            if (nameValue.length == 2)
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        String grant = form.get("grant_type");
        int status = 400;
        String reply;
        // Client credentials are read only from the form. A real OAuth2 server must also accept
        // them through HTTP Basic authentication.
        if (!args[1].equals(form.get("client_id")) || !args[2].equals(form.get("client_secret")))
        {
            status = 401;
            reply = "{\"error\":\"invalid_client\"}";
        }
        else if (!"client_credentials".equals(grant) && !"password".equals(grant))
            reply = "{\"error\":\"unsupported_grant_type\"}";
        else if ("password".equals(grant)
                && !(args[3].equals(form.get("username")) && args[4].equals(form.get("password"))))
            reply = "{\"error\":\"invalid_grant\"}";
        else
        {
            status = 200;
            reply = "{\"access_token\":\"" + UUID.randomUUID() + "\",\"expires_in\":" + expiresIn
                    + ",\"token_type\":\"Bearer\"}";
        }
        System.out.println(grant + " for " + form.get("client_id") + ": " + status + " " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        // No Cache-Control: no-store header is sent, which OAuth2 requires on token replies.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}

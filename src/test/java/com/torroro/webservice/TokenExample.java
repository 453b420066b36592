package com.torroro.webservice;

/**
 * Example caller: fetches a token, then asks again and gets the kept one.
 * Arguments: token endpoint, client_id, client_secret, and optionally username and password for
 * the password grant.
 */
public class TokenExample
{
    public static void main(String[] args)
    {
        AuthClient client = new AuthClient();
        client.setEndpoint(args[0]);
        client.setClient_id(args[1]);
        client.setClient_secret(args[2]);
        if (args.length > 4)
        {
            client.setGrant_type("password");
            client.getAuthRequest().setUsername(args[3]);
            client.getAuthRequest().setPassword(args[4]);
        }
        AuthResponse token = client.token();
        System.out.println(token.getToken_type() + " " + token.getAccess_token() + ", good for "
                + token.getExpires_in() + " s");
        System.out.println("Second call: " + client.token().getAccess_token());
    }
}

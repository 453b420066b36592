/*
 * Receives the token reply, filled by Jackson through setters whose names match the access_token,
 * expires_in and token_type fields. AuthClient reads expires_in as seconds and multiplies it by
 * 1000.
 */
package com.torroro.webservice;

public class AuthResponse
{
    protected String access_token;
    protected long expires_in;
    protected String token_type;

    public String getAccess_token()
    {
        return access_token;
    }

    public void setAccess_token(String access_token)
    {
        this.access_token = access_token;
    }

    public long getExpires_in()
    {
        return expires_in;
    }

    public void setExpires_in(long expires_in)
    {
        this.expires_in = expires_in;
    }

    public String getToken_type()
    {
        return token_type;
    }

    public void setToken_type(String token_type)
    {
        this.token_type = token_type;
    }
}

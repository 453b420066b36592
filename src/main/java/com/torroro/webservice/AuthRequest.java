/*
 * Holds the client-credential fields of a token request. Fields and accessors use snake_case, so
 * bean-based mappers see the names client_id, grant_type and so on as written. grant_type starts
 * as client_credentials and stays so unless a caller replaces it.
 */
package com.torroro.webservice;

public class AuthRequest
{
    protected String client_id;
    protected String client_secret;
    protected String audience;
    protected String scope;
    protected String grant_type = "client_credentials";

    public String getAudience()
    {
        return audience;
    }

    public void setAudience(String audience)
    {
        this.audience = audience;
    }

    public String getClient_id()
    {
        return client_id;
    }

    public void setClient_id(String client_id)
    {
        this.client_id = client_id;
    }

    public String getClient_secret()
    {
        return client_secret;
    }

    public void setClient_secret(String client_secret)
    {
        this.client_secret = client_secret;
    }

    public String getScope()
    {
        return scope;
    }

    public void setScope(String scope)
    {
        this.scope = scope;
    }

    public String getGrant_type()
    {
        return grant_type;
    }

    public void setGrant_type(String grant_type)
    {
        this.grant_type = grant_type;
    }

}

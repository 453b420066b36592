/*
 * Obtains and caches an access token by posting a URL-encoded form to the configured endpoint and
 * parsing the JSON reply. token() reuses the cached AuthResponse until its expires_in lifetime has
 * passed, and reset() forces the next call to fetch again. Form fields reach a lazily created
 * FormAuthRequest through the delegating setters.
 */
package com.torroro.webservice;

public class AuthClient extends AbstractJsonServiceClient
{
    protected FormAuthRequest authRequest;
    protected AuthResponse authResponse;
    protected long lastAuthResponse;

    public AuthResponse getAuthResponse()
    {
        return authResponse;
    }

    public void setAuthResponse(AuthResponse authResponse)
    {
        this.authResponse = authResponse;
    }

    /**
     * The endpoint must be set first. The timestamp is taken after the reply is parsed, so the
     * lifetime counts from receipt.
     */
    public AuthResponse token()
    {
        if (isExpired())
        {
            setRequestEntity(getAuthRequest().createFormEntity());
            post();
            setAuthResponse(deserializeResponse(AuthResponse.class));
            lastAuthResponse = System.currentTimeMillis();

        }
        return getAuthResponse();
    }

    protected void sleep()
    {
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            throw new WebServiceException(e);
        }
    }

    protected boolean isExpired()
    {
        if (getAuthResponse() == null)
            return true;
        // Elapsed milliseconds are compared with the lifetime, which the reply gives in seconds.
        return timeSinceRefresh() > timeToLive();
    }

    protected long timeSinceRefresh()
    {
        return System.currentTimeMillis() - lastAuthResponse;
    }

    /**
     * With expires_in of 3600 this gives 3,600,000 ms, so a token fetched at time t is reused
     * until just after t plus one hour.
     */
    protected long timeToLive()
    {
        return getAuthResponse().getExpires_in() * 1000;
    }

    /**
     * The inherited setUsername and setPassword feed the Basic header, not this form; form
     * credentials go through setUsername and setPassword on the returned request.
     */
    public FormAuthRequest getAuthRequest()
    {
        if (authRequest == null)
        {
            authRequest = new FormAuthRequest();
        }
        return authRequest;
    }

    public void setClient_id(String client_id)
    {
        getAuthRequest().setClient_id(client_id);
    }

    public void setClient_secret(String client_secret)
    {
        getAuthRequest().setClient_secret(client_secret);
    }

    public void setAudience(String audience)
    {
        getAuthRequest().setAudience(audience);
    }

    public void setScope(String scope)
    {
        getAuthRequest().setScope(scope);
    }

    public void setGrant_type(String grant_type)
    {
        getAuthRequest().setGrant_type(grant_type);
    }

    public void setAuthRequest(FormAuthRequest authRequest)
    {
        this.authRequest = authRequest;
    }

    public void reset()
    {
        setAuthResponse(null);
    }
}

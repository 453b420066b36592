/*
 * Extends the client-credential request with username and password and turns the whole request
 * into a UTF-8 URL-encoded form body for the token call.
 */
package com.torroro.webservice;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class FormAuthRequest extends AuthRequest
{
    protected String username;
    protected String password;

    public HttpEntity createFormEntity()
    {
        // Six pairs are added in fixed order, each one even when its value is null. Audience is
        // kept on the object but not written to the form.
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(createNvp("client_id", getClient_id()));
        parameters.add(createNvp("client_secret", getClient_secret()));
        parameters.add(createNvp("scope", getScope()));
        parameters.add(createNvp("grant_type", getGrant_type()));
        parameters.add(createNvp("username", getUsername()));
        parameters.add(createNvp("password", getPassword()));

        // UTF-8 governs how non-ASCII characters in names and values are percent-encoded.
        return new UrlEncodedFormEntity(parameters, Charset.forName("UTF-8"));
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    protected NameValuePair createNvp(String name, String value)
    {
        return new BasicNameValuePair(name, value);
    }

}

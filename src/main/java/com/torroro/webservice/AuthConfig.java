/*
 * Declares read access to a token endpoint, client id and secret, and user credentials.
 */
package com.torroro.webservice;

public interface AuthConfig
{

    String getTokenEndpoint();

    String getClientId();

    String getClientSecret();

    String getUsername();

    String getPassword();

}

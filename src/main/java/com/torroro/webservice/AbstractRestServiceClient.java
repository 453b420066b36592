/*
 * Runs single HTTP GET, POST and PUT requests against an endpoint and keeps the outcome on the
 * instance for subclasses to read. A caller sets the endpoint, an optional command, credentials
 * and, for POST or PUT, a request entity. get(), post() or put() then builds the URL with
 * buildPath, adds headers through configureRequest and hands the request to executeMethod, which
 * stores the HttpResponse and its body as text. The fields are plain mutable state with no
 * synchronization, so getResponse and getResponseBody describe only the most recent call.
 */
package com.torroro.webservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRestServiceClient
{
    /**
     * Created lazily by getLogger and marked transient, so Java serialization skips it and it is
     * rebuilt on first use.
     */
    protected transient Logger log;
    protected String endpoint;
    protected String username;
    protected String password;
    protected String bearerToken;
    protected HttpResponse response;
    protected String responseBody;
    protected String command;
    protected HttpEntity requestEntity;

    protected Logger getLogger()
    {
        if (log == null)
            log = LoggerFactory.getLogger(getClass());
        return log;
    }

    public String getEndpoint()
    {
        return endpoint;
    }

    public void setEndpoint(String url)
    {
        this.endpoint = url;
    }

    protected void info(String message)
    {
        getLogger().info(message);
    }

    protected void error(String message)
    {
        getLogger().error(message);
    }

    public String getBearerToken()
    {
        return bearerToken;
    }

    public void setBearerToken(String bearerToken)
    {
        this.bearerToken = bearerToken;
    }

    /**
     * Copies the entity stream in 4096-byte chunks and decodes the bytes as UTF-8 whatever charset
     * the response declares. It returns null when the response has no entity, and setResponseBody
     * turns that into an empty string.
     */
    protected String responseAsString() throws IOException
    {
        byte[] buff = new byte[4096];
        int l = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (getResponse().getEntity() == null)
            return null;
        InputStream in = getResponse().getEntity().getContent();
        while ((l = in.read(buff)) > 0)
        {
            out.write(buff, 0, l);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public HttpResponse getResponse()
    {
        return response;
    }

    protected void setResponse(HttpResponse response)
    {
        this.response = response;
    }

    public String getResponseBody()
    {
        return responseBody;
    }

    /**
     * Stores the body trimmed and never null, so callers can test it without a null check; the
     * debug log receives the untrimmed text.
     */
    protected void setResponseBody(String responseBody)
    {
        if (responseBody == null)
            responseBody = "";
        this.responseBody = responseBody.trim();
        getLogger().debug(responseBody);
    }

    protected HttpClient createHttpClient()
    {
        return HttpClientBuilder.create().build();
    }

    protected void get()
    {
        HttpGet method = createGet();
        executeMethod(method);
    }

    protected void executeMethod(HttpRequestBase method)
    {
        // A new client is built for every request and closed after it, so no connections or cookies
        // carry over between calls.
        HttpClient httpClient = createHttpClient();
        try
        {
            setResponse(httpClient.execute(method));
            // The body is read here, while the client is still open, because closing the client
            // releases the connection the entity stream reads from.
            setResponseBody(responseAsString());
        }
        catch (IOException e)
        {
            getLogger().error("Error calling " + method.getMethod(), e);
            throw new RuntimeException(e);
        }
        finally
        {
            HttpClientUtils.closeQuietly(httpClient);
        }
        // Reached only when both execute and the body read succeeded, since an IOException leaves
        // through the rethrow above.
        logResult(method);
    }

    protected void logResult(HttpRequestBase method)
    {
        // Only status 200 counts as success: a 201 or 204 reply is logged at error level with its
        // body, though no exception is thrown.
        if (getResponse().getStatusLine().getStatusCode() == 200)
        {
            getLogger().debug(method + " succeeded: ");
            getLogger().debug(getResponseBody());
        }
        else
        {
            String message = method + " failed:\n" + getResponseBody();
            getLogger().error(message);
        }
    }

    protected HttpGet createGet()
    {
        HttpGet httpGet = new HttpGet(buildPath());
        configureRequest(httpGet);

        return httpGet;
    }

    protected void configureRequest(HttpRequestBase method)
    {
        initializeAuthentication(method);
        disableCaching(method);
        acceptCharset(method);
    }

    /**
     * Each method adds its own Authorization header when its inputs are present. With username,
     * password and bearer token all set, the request carries both a Basic and a Bearer header,
     * Basic first.
     */
    protected void initializeAuthentication(HttpRequestBase method)
    {
        passwordAuthentication(method);
        tokenAuthentication(method);
    }

    protected void passwordAuthentication(HttpRequestBase method)
    {
        if (getUsername() == null || getPassword() == null)
            return;
        String creds = getUsername() + ":" + getPassword();
        // Credentials are joined as username:password and Base64-encoded, so user and pw give
        // dXNlcjpwdw==. getBytes uses the platform default charset.
        String encoded = Base64.encodeBase64String(creds.getBytes());
        method.addHeader("Authorization", "Basic " + encoded);

    }

    protected void tokenAuthentication(HttpRequestBase method)
    {
        if (getBearerToken() == null)
            return;
        method.addHeader("Authorization", "Bearer " + getBearerToken());

    }

    /**
     * Combine the endpoint and command to build the URL path for the HTTP request
     *
     * @return The URL path for the HTTP request
     */
    protected String buildPath()
    {
        // An empty command returns the endpoint unchanged, and so does an unset one, since
        // getCommand maps null to empty.
        if (getCommand().isEmpty())
        {
            return getEndpoint();
        }
        // A trailing slash is added so resolve appends the command instead of replacing the last
        // segment. An endpoint ending in /api with command token gives /api/token, while without
        // the slash it would give /token. A command starting with / still resolves from the host
        // root.
        URI base = URI.create(getEndpoint().endsWith("/") ? getEndpoint() : getEndpoint() + "/");
        String path = base.resolve(getCommand()).toString();
        getLogger().debug(path);
        return path;
    }

    protected HttpPost createPostMethod()
    {
        return createPostMethod(buildPath());
    }

    /**
     * The body comes from the requestEntity field, so setRequestEntity must be called first, and a
     * null entity sends no body. The entity stays set for later requests until it is replaced.
     */
    protected HttpPost createPostMethod(String path)
    {
        HttpPost method = new HttpPost(path);
        configureRequest(method);
        method.setEntity(getRequestEntity());
        return method;
    }

    protected HttpPut createPutMethod()
    {
        return createPutMethod(buildPath());
    }

    protected HttpPut createPutMethod(String path)
    {

        HttpPut method = new HttpPut(path);
        configureRequest(method);
        method.setEntity(getRequestEntity());
        return method;
    }

    protected void disableCaching(HttpRequestBase method)
    {
        method.addHeader("Cache-Control", "no-cache");
    }

    protected void acceptCharset(HttpRequestBase method)
    {
        method.addHeader("Accept-Charset", "UTF-8");
    }

    /**
     * Gets the command portion of the request
     *
     * @return The command portion of the request
     */
    protected String getCommand()
    {
        // Replaces null with an empty string, so buildPath can call isEmpty safely on an unset
        // command.
        if (command == null)
            command = "";
        return command;
    }

    /**
     * Sets the command portion of the request
     *
     * @param command The command portion of the request
     */
    protected void setCommand(String command)
    {
        this.command = command;
    }

    protected void post()
    {
        HttpPost method = createPostMethod();
        executeMethod(method);
    }

    /**
     * Rethrows the checked exception from createRequestEntity_raw as a RuntimeException; the
     * entity is labelled application/xml.
     */
    protected HttpEntity createRequestEntity(String xml)
    {
        try
        {
            return createRequestEntity_raw(xml);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    protected HttpEntity createRequestEntity_raw(String xml)
            throws UnsupportedEncodingException
    {
        getLogger().debug(xml);
        return new StringEntity(xml, ContentType.APPLICATION_XML);
    }

    protected void put()
    {
        HttpPut method = createPutMethod();
        executeMethod(method);

    }

    protected HttpEntity getRequestEntity()
    {
        return requestEntity;
    }

    protected void setRequestEntity(HttpEntity requestEntity)
    {
        this.requestEntity = requestEntity;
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
}

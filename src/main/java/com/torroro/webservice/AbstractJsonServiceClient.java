/*
 * Maps objects to JSON request bodies and maps the body of the last executed request back onto a
 * class, both built on the base REST client.
 */
package com.torroro.webservice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public abstract class AbstractJsonServiceClient extends AbstractRestServiceClient
{

    /**
     * Reads the body stored by the last get(), post() or put(). Any parse failure becomes a
     * WebServiceException carrying the raw body, including the default mapper's rejection of a
     * JSON field the class has no property for.
     */
    protected <T> T deserializeResponse(Class<T> inClass)
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(getResponseBody(), inClass);
        }
        catch (Exception e)
        {
            throw new WebServiceException(getResponseBody(), e);
        }
    }

    protected HttpEntity createEntity(Object argument)
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(argument);
            getLogger().debug(json);
            return new StringEntity(json, ContentType.APPLICATION_JSON);
        }
        catch (JsonProcessingException e)
        {
            throw new WebServiceException(e);
        }
    }
}

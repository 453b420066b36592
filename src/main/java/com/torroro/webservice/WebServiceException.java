package com.torroro.webservice;

/**
 * Unchecked failure of a service call. Where the server replied, the message is its reply body.
 */
public class WebServiceException extends RuntimeException
{

    public WebServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WebServiceException(Throwable cause)
    {
        super(cause);
    }
}

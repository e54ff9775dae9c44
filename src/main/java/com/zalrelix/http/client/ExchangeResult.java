package com.zalrelix.http.client;

/**
 * Result of an HTTP exchange: the response headers and
 * the response body, with a reference to the original request.
 *
 */

public class ExchangeResult {

    private Response response;

    private Request request;

    private byte[] body;

    /**
     * Holds the references as given. body may be null, as sendRequest returns when returnData is
     * false.
     */
    public ExchangeResult(final Request request, final Response response, final byte[] body) {
        this.response = response;
        this.body = body;
        this.request = request;
    }

    public Response getResponse() {
        return response;
    }

    public byte[] getBody() {
        return body;
    }

    public Request getRequest() {
        return request;
    }
}

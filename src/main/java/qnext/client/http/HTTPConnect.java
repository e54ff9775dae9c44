package qnext.client.http;

/**
 * One HTTP exchange of a connection as the services see it: the request read from the browser,
 * the response written back, and the process that reads and writes the connection.
 */
public final class HTTPConnect {
	public final Request request;
	public final Response response;
	public final HTTPProcess handler;

	/**
	 * Set once a response asked for the connection to be closed; cleared for the next request.
	 */
	private boolean closeRequested = false;

	public HTTPConnect(HTTPProcess handler){
		this.handler = handler;
		this.request = new Request(this);
		this.response = new Response(this);
	}

	/**
	 * Ready for the next request of a keep-alive connection.
	 */
	protected void reset(){
		closeRequested = false;
	}

	/**
	 * Called when a response goes out with "Connection: Close".
	 */
	protected void requestClose(){
		closeRequested = true;
	}

	/**
	 * @return true if the connection is to be closed after this request
	 */
	public boolean isCloseRequested(){
		return closeRequested;
	}

	/**
	 * @return the path requested below the service, e.g. "/images/a.png"
	 */
	public String getResource(){
		return handler.getPathPrefix();
	}

	/**
	 * @return the query string of the request with its leading '?', or "" when there is none
	 */
	public String getParamString(){
		return handler.getQueryString();
	}

	/**
	 * @return false if the browser asked for no cached answer (Pragma: no-cache)
	 */
	public boolean getAllowCache(){
		return response.allowsCaching();
	}
}

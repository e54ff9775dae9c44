package com.zalrelix.upnp;

/**
	* Told how the discovery of the Internet gateway device goes.
	*/
public interface UpnpEventListener {
	/**
		* The gateway has been found and its port mapping service can be used.
		*/
    public static final int GATEWAY_READY = 0;

	/**
		* The search has been sent; answers are being listened for.
		*/
    public static final int SEARCH_LISTENING = 2;

    public void handleEvent(int event);
}				// UpnpEventListener

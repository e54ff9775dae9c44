/*
 * Stand-in for the capture-device detection callback of the vendor's JMF build. The JMF served by
 * the registry (javax.media:jmf:2.1.1e) does not contain it; only the members JmfFormatDetector
 * uses are here. Detection sends progress text as type 0 and its end as type 1 with one of the
 * ACTION values.
 */
package com.sun.media.vfw;

public interface IJMFDetectNotify
{
	public static final String ACTION_STOPPED = "stopped";
	public static final String ACTION_CANCELED = "canceled";

	public void notify(int type, Object value);
}

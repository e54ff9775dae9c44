/*
 * Stand-in for the capture-device detection of the vendor's JMF build, which the JMF served by the
 * registry (javax.media:jmf:2.1.1e) does not contain. Probing capture hardware is the device's job,
 * so this plain stand-in finds no devices: on its own thread it reports that, then reports the end
 * of detection through the callback, and writes nothing.
 */
package jmapps.util;

import java.awt.Frame;

import com.sun.media.vfw.IJMFDetectNotify;

public class KJMFInit
{
	public KJMFInit(Frame parent, String[] args, String propertiesFile, final IJMFDetectNotify notify, final String formatsFile)
	{
		Thread detection = new Thread("JMF capture device detection")
		{
			public void run()
			{
				notify.notify(0, "No capture devices found");
				notify.notify(1, IJMFDetectNotify.ACTION_STOPPED);
			}
		};
		detection.setDaemon(true);
		detection.start();
	}
}

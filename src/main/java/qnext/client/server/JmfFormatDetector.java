/*
 * Runs JMF format detection and passes its progress to a JmfDetectListener. startDetection first
 * copies the detect properties file over jmf.properties, then builds a KJMFInit that reports back
 * through notify. Type 0 notices carry a message string, delivered later on the Swing event
 * thread. Type 1 notices map the stopped and canceled actions to 0 and 1 and are delivered on the
 * notifying thread.
 */
package qnext.client.server;

import com.zalrelix.utility.FileTools;
import com.sun.media.vfw.IJMFDetectNotify;

import java.io.File;

import javax.swing.SwingUtilities;

import jmapps.util.KJMFInit;

public class JmfFormatDetector implements IJMFDetectNotify
{
	private static final String JMF_PROPERTIES_FILE = "jmf.properties";
	private static final String DETECT_PREFIX = "detect.";
	private static final String FORMATS_FILE = "formats.xml";

	private JmfDetectListener listener = null;

	public static interface JmfDetectListener
	{
		public void onMessage(String msg);
		public void onAction(int action);
	}

	public JmfFormatDetector(JmfDetectListener l)
	{
		listener = l;
	}

	public void notify(int type, Object val)
	{
		if (type == 0)
		{
			SwingUtilities.invokeLater
            (
                new Runnable()
                {
                    public void run()
                    {
                        if (listener != null) listener.onMessage((String)val);
                    }
                }
            );
		}
		else if (type == 1)
		{
			// Any other action value, and any notice type other than 0 or 1, is dropped.
			if (IJMFDetectNotify.ACTION_STOPPED.equals(val))
			{
				if (listener != null) listener.onAction(0);
			}
			else if (IJMFDetectNotify.ACTION_CANCELED.equals(val))
			{
				if (listener != null) listener.onAction(1);
			}
		}
	}

	public static void copyDetectProperties()
	{
		FileTools.copyFile(DETECT_PREFIX + JMF_PROPERTIES_FILE, JMF_PROPERTIES_FILE);
	}

	public static boolean hasJmfProperties()
	{
		// The name is relative, so the check is made in the current working directory.
		File fle = new File(JMF_PROPERTIES_FILE);
		return fle.exists();
	}

	public void startDetection()
	{
		copyDetectProperties();
		try
		{
			new KJMFInit(null, null, null, this, FORMATS_FILE);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}

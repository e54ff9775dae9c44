package com.zalrelix.utility;

/**
	* Collects log lines and tells a listener when new text arrives; the listener takes the new text with
	* <code>getData()</code>.
	*/
public class Logger {
    public interface LoggerListener {
        void logUpdated();
    }

    private StringBuffer pending = new StringBuffer();
    private LoggerListener listener = null;

    public void setListener(LoggerListener listener) {
        this.listener = listener;
    }

    public void println(String text) {
        LoggerListener current;

        // Without a listener nobody reads the text, so none is kept.
        synchronized (this) {
            current = listener;
            if (current != null) {
                pending.append(text).append('\n');
            }	// if
        }		// synchronized
        if (current != null) {
            current.logUpdated();
        }		// if
    }			// println

	/**
		* The text logged since the last call, which is then cleared.
		*/
    public synchronized String getData() {
        String data = pending.toString();
        pending.setLength(0);
        return data;
    }			// getData
}				// Logger

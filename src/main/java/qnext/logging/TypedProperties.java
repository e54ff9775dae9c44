/*
 * Extends java.util.Properties with text and file round-tripping, and with typed getters that fall
 * back to a default the caller supplies. Loading and storing go through Properties.load and store.
 * The in-memory text form uses ISO-8859-1. Any exception from these is printed and swallowed, so
 * callers never see a failure, and toTextWithComments returns null when storing fails. Typed
 * getters read the raw string and parse it, and return the default when the key is absent or
 * cannot be parsed. setProperty is overridden to ignore null values, which setBoolean and
 * setDefault inherit.
 */
package qnext.logging;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class TypedProperties extends Properties {

    private static final String CHARSET = "ISO-8859-1";

    public TypedProperties() {
    }

    /**
     * Loads at once from the file. A missing or unreadable file raises no exception to the caller,
     * only a printed stack trace.
     */
    public TypedProperties(File file) {
        loadFromFile(file);
    }

    public String toText() {
        return toTextWithComments(null);
    }

    public String toTextWithComments(String comments) {
        String result = null;
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream(2048);
            super.store(out, comments);
            // Decoding with ISO-8859-1 matches the bytes that Properties.store writes, and
            // loadFromText encodes with the same charset, so text round-trips.
            result = new String(out.toByteArray(), CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }

    /**
     * A null text throws NullPointerException inside the try, which is caught as an Exception and
     * printed.
     */
    public void loadFromText(String text) {
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(text.getBytes(CHARSET));
            super.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public void saveToFile(File file, String comments) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            super.store(out, comments);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public void loadFromFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            super.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        String value = getProperty(key, null);
        boolean result = defaultValue;
        if (null != value) {
            // Only "true" and "false" are recognised, in any letter case; any other text, such as
            // "yes", keeps the default.
            if (value.equalsIgnoreCase("false")) {
                result = false;
            } else if (value.equalsIgnoreCase("true")) {
                result = true;
            }
        }
        return result;
    }

    public int getInt(String key, int defaultValue) {
        String value = getProperty(key, null);
        int result = defaultValue;
        if (null != value) {
            try {
                // Non-numeric or out-of-range text, such as "12a", throws NumberFormatException
                // and the default is kept. Nothing is trimmed here, so surrounding spaces also
                // fail.
                result = Integer.parseInt(value);
            } catch (NumberFormatException ignore) {
            }
        }
        return result;
    }

    public long getLong(String key, long defaultValue) {
        String value = getProperty(key, null);
        long result = defaultValue;
        if (null != value) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException ignore) {
            }
        }
        return result;
    }

    public Dimension getDimension(String key, Dimension defaultValue) {
        String value = getProperty(key, null);
        Dimension result = defaultValue;
        if (null != value) {
            // Expects "width,height": "800,600" gives Dimension(800, 600). Any other number of
            // comma-separated parts keeps the default. "800, 600" fails to parse because of the
            // space, prints the trace and keeps the default.
            String[] parts = value.split(",");
            if (parts.length == 2) {
                try {
                    int width = Integer.parseInt(parts[0]);
                    int height = Integer.parseInt(parts[1]);
                    result = new Dimension(width, height);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public Point getPoint(String key, Point defaultValue) {
        String value = getProperty(key, null);
        Point result = defaultValue;
        if (null != value) {
            // Uses the same two-part comma format as getDimension, read as x,y.
            String[] parts = value.split(",");
            if (parts.length == 2) {
                try {
                    int width = Integer.parseInt(parts[0]);
                    int height = Integer.parseInt(parts[1]);
                    result = new Point(width, height);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public File getFile(String key, File defaultValue) {
        String value = getProperty(key, null);
        File result = defaultValue;
        if (null != value) {
            // Any value that is present becomes a File, and the path is not checked for existence.
            result = new File(value);
        }
        return result;
    }

    @Override
    public synchronized Object setProperty(final String key, final String value) {
        // A null value is a no-op here. It returns the current value, whereas
        // Properties.setProperty returns the previous one, and Properties would reject the null.
        if (null == value) {
            return getProperty(key);
        } else {
            return super.setProperty(key, value);
        }
    }

    public void setBoolean(final String key, final boolean value) {
        setProperty(key, Boolean.toString(value));
    }

    /**
     * getProperty also checks the defaults table, so the value is set only when the key is absent
     * from both; a null value changes nothing, through the setProperty override.
     */
    public void setDefault(final String key, final String value) {
        if (null == getProperty(key)) {
            setProperty(key, value);
        }
    }

}

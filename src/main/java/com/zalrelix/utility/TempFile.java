package com.zalrelix.utility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
	* A temporary file made by <code>TempFileManager</code>; <code>dispose()</code> closes what was opened on it and
	* deletes it.
	*/
public class TempFile {
    private File file;
    private ArrayList opened = new ArrayList();

    TempFile(File file) {
        this.file = file;
    }

    public synchronized RandomAccessFile getRandomAccess(String mode) throws IOException {
        if (file == null) {
            throw new IOException("Temporary file disposed");
        }		// if

        RandomAccessFile access = new RandomAccessFile(file, mode);
        opened.add(access);
        return access;
    }			// getRandomAccess

    public synchronized void dispose() {
        if (file == null) {
            return;
        }		// if

        for (int i = 0; i < opened.size(); i++) {
            try {
                ((RandomAccessFile) opened.get(i)).close();
            } catch (IOException e) {
                // closing is best effort; the file is deleted below
            }	// catch
        }		// for
        opened.clear();
        file.delete();
        TempFileManager.getInstance().release(this);
        file = null;
    }			// dispose
}				// TempFile

package com.zalrelix.utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
	* Makes temporary files in the system temporary folder.  Files not disposed by their users are deleted when the
	* program exits.
	*/
public final class TempFileManager {
    private static TempFileManager instance = new TempFileManager();

    private ArrayList files = new ArrayList();

    private TempFileManager() {
        Runtime.getRuntime().addShutdownHook(new Thread("TempFileManager cleanup") {
            public void run() {
                disposeAll();
            }
        });
    }

    public static TempFileManager getInstance() {
        return instance;
    }

    public TempFile createTemporaryFile() throws IOException {
        TempFile tempFile = new TempFile(File.createTempFile("zalrelix", ".tmp"));

        synchronized (files) {
            files.add(tempFile);
        }		// synchronized
        return tempFile;
    }			// createTemporaryFile

    void release(TempFile tempFile) {
        synchronized (files) {
            files.remove(tempFile);
        }		// synchronized
    }			// release

    private void disposeAll() {
        Object[] remaining;

        synchronized (files) {
            remaining = files.toArray();
        }		// synchronized
        for (int i = 0; i < remaining.length; i++) {
            ((TempFile) remaining[i]).dispose();
        }		// for
    }			// disposeAll
}				// TempFileManager

package com.zalrelix.utility;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
	* Drag and drop helpers.
	*/
public final class DnDTools {
    private DnDTools() {
    }

	/**
		* The files of an accepted drop, as <code>java.io.File</code>s.  Desktops that offer only a text/uri-list
		* (common on Linux) are read through that.  Null when the drop holds no files.
		*/
    public static List processDropFiles(DropTargetDropEvent event) {
        Transferable transfer = event.getTransferable();

        try {
            if (transfer.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List files = (List) transfer.getTransferData(DataFlavor.javaFileListFlavor);
                return (files == null || files.isEmpty()) ? null : new ArrayList(files);
            }		// if

            DataFlavor uriList = new DataFlavor("text/uri-list;class=java.lang.String");
            if (transfer.isDataFlavorSupported(uriList)) {
                List files = new ArrayList();
                StringTokenizer lines = new StringTokenizer((String) transfer.getTransferData(uriList), "\r\n");
                while (lines.hasMoreTokens()) {
                    String line = lines.nextToken().trim();
                    // comment lines ('#') and other schemes are skipped
                    if (line.startsWith("file:")) {
                        files.add(new File(new URI(line)));
                    }	// if
                }		// while
                return files.isEmpty() ? null : files;
            }			// if
        } catch (Exception e) {
            e.printStackTrace();
        }				// catch

        return null;
    }					// processDropFiles
}						// DnDTools

/*
 * Loads two property files and a missing one into the static store, then reads values back; for a
 * name in both files the later load wins.
 */
package qnext.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * qnext.properties: name=value lines that settings such as the server layer are read from.
 */
public class AppPropertiesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void linesGiveTrimmedValuesAndLaterFilesWin() throws Exception
	{
		File first = folder.newFile("first.properties");
		// Name and value are trimmed and \r dropped, and only the first = splits, so the URL keeps
		// its =. The ;-line, the nameless line and the empty value give no entry, so the defaults
		// come back.
		Files.write(first.toPath(), " apt.url = http://127.0.0.1/a=b \r\n;apt.off=1\n=apt.none\napt.empty=\napt.kept=old\n".getBytes("utf-8"));
		File second = folder.newFile("second.properties");
		Files.write(second.toPath(), "apt.kept=new\n".getBytes("utf-8"));
		AppProperties.loadFile(first.getPath());
		AppProperties.loadFile(second.getPath());
		// A missing file is ignored without an exception.
		AppProperties.loadFile(new File(folder.getRoot(), "missing").getPath());

		assertEquals("http://127.0.0.1/a=b", AppProperties.getProperty("apt.url", null));
		assertEquals("none", AppProperties.getProperty(";apt.off", "none"));
		assertEquals("none", AppProperties.getProperty("apt.empty", "none"));
		assertEquals("new", AppProperties.getProperty("apt.kept", null));
	}
}

package qnext.client.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarFile;

import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;

/**
 * Downloads one jar of the server's version list and installs it at its path below the install
 * directory.
 */
public class UpdateTask implements QNextServerLayer.URLByteListener
{
	private UpdateChecker checker;
	private ClientJar jar;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private int status = STATUS_CONNECTING;

	public UpdateTask(UpdateChecker checker, ClientJar jar)
	{
		this.checker = checker;
		this.jar = jar;
	}

	public ClientJar getJar()
	{
		return jar;
	}

	/**
	 * Downloads the jar and puts it in place. The file is written next to the old one first and
	 * then renamed over it, so a failed download leaves the installed jar untouched. Returns
	 * whether the jar was installed.
	 */
	public boolean perform(QnextServer app)
	{
		QNextServerLayer.ServerResponse response;
		try {
			// The jars come from the update servers of the URL list (URLUP, bases joined with ';'),
			// through a server layer of the same kind set to them rather than to the sign-in server.
			QNextServerLayer updates = (QNextServerLayer)app.serverLayer.getClass().newInstance();
			updates.setServer(app.bandwidthReporter.getUrl("URLUP"));
			response = updates.updateRequest(jar.getPath(), this);
		} catch (Exception e) {
			return false;
		}
		if (response.getErrorCode() != 1 || status != STATUS_COMPLETE)
			return false;
		File target = new File(app.getInstallDir() + jar.getPath());
		File temp = new File(target.getPath() + ".new");
		try {
			if (target.getParentFile() != null)
				target.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(temp);
			try {
				data.writeTo(out);
			} finally {
				out.close();
			}
			if (!temp.renameTo(target))
			{
				target.delete();
				if (!temp.renameTo(target))
					return false;
			}
		} catch (IOException e) {
			temp.delete();
			return false;
		}
		return true;
	}

	/**
	 * Whether the installed jar asks to be unpacked on the next start (its manifest names an
	 * Unpack-Directory).
	 */
	boolean needsUnpacking(QnextServer app)
	{
		try {
			JarFile file = new JarFile(app.getInstallDir() + jar.getPath(), false);
			try {
				return file.getManifest() != null && file.getManifest().getMainAttributes().getValue("Unpack-Directory") != null;
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public boolean getContinue()
	{
		return !checker.isAborted();
	}

	public void bytesIn(byte[] bytes, long count)
	{
		data.write(bytes, 0, (int)count);
	}

	/**
	 * Each new connection attempt starts the file again.
	 */
	public void setStatus(int status)
	{
		this.status = status;
		if (status == STATUS_CONNECTING)
			data.reset();
	}
}

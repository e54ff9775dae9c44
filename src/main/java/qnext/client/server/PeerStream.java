package qnext.client.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Supports a stream connection between two peers across a par2par link
 * Supports input or output raw bytes, or packets which are either serialized objects or
 * strings.  Note that packets are just a string line followed by either N raw bytes or
 * a single serialized object
 */
public final class PeerStream {
	//time to wait for input from another peer
	private static final int READ_TIMEOUT_MS = 6 * 60 * 1000;

	//maximum silence while reading a block of bytes
	private static final int SOCKET_IDLE_MS = 90 * 1000;

	//size of stream buffer in bytes
	private static final int BUFFER_SIZE = 64 * 1024;
	
	//packet type prefixes
	private static final String PREFIX_STRING = "{DFS}";
	private static final String PREFIX_RAW = "{DFR}";
	private static final String PREFIX_OBJECT = "{DFO}";

	//packet type encodings
	private static final int TYPE_STRING = 0;
	private static final int TYPE_RAW = 1;
	private static final int TYPE_OBJECT = 2;
	private static final int TYPE_UNKNOWN = 3;

	//peer we are attached to
	private PeerThread peer;

	//managed socket we are attached to; closed when this stream closes
	private ManagedSocket socketHolder;

	//input stream from remote peer
	private InputStream input = null;

	//output stream to remote peer
	private OutputStream output = null;

	//buffer for readline() function
	private char[] lineBuffer = new char[2048];

	//number of bytes we have buffered for readline()
	private int lineLength = 0;

	//encoding for line to be read - -1 until determined from the first two bytes
	//zero = little-endian utf-16, one = big-endian utf-16
	private int encoding = -1;

	//stores pending bytes for two-byte encodings
	private int[] pendingBytes = {-1, -1};

	//owning controller
	private QnextServer server;

	/**
	 * Constructor
	 *
	 * @param socketHolder Socket
	 * @param peer Peer
	 */
	public PeerStream(ManagedSocket socketHolder, PeerThread peer)
			throws java.io.IOException {
		this.peer = peer;
		this.socketHolder = socketHolder;
		server = peer.getApp();
		try {
			input = socketHolder.getSocket().getInputStream();
			output = socketHolder.getSocket().getOutputStream();
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Return the output stream
	 *
	 * @return Output stream
	 */
	protected OutputStream getOutput() {
		return output;
	}

	/**
	 * Return the input stream
	 *
	 * @return Input stream
	 */
	protected InputStream getInput() {
		return input;
	}

	/**
	 * Write a string to the remote client using the specified encoding
	 *
	 * @param str String to write
	 * @param encoding Encoding
	 */
	private void writeString(String str, String encoding) throws java.io.IOException {
		byte[] buffer = str.getBytes(encoding);
		writeBytes(buffer, 0, buffer.length, false);
	}

	/**
	 * Write an arbitrary object to the socket
	 *
	 * @param obj Object to write
	 */
	protected boolean writeObject(Object obj) {
		try {
			// wrap the object into a serialized stream
			ByteArrayOutputStream swap = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(swap);
			oos.writeObject(obj);
			oos.flush();
			byte[] buffer = swap.toByteArray();

			//header = object prefix, length
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			OutputStreamWriter headerWriter = new OutputStreamWriter(header, "UTF-16");
			headerWriter.write(PREFIX_OBJECT + buffer.length +  "\n");
			headerWriter.flush();
			header.write(buffer);
			buffer = header.toByteArray();

			//send through the throttle for the peer's state
			server.getThrottle(peer.getConnectionState()).write(output, buffer, 0, buffer.length, peer.isVisible());

			// dump trace
			if (server.hasDebugToken("broadcast")) {
				System.out.println("{" + peer.toString() + "} >> OBJECT: " + obj.toString());
			}

			//close the local streams
			headerWriter.close();
			oos.close();
			header.close();
			swap.close();

			peer.getConnectionMonitor().setEnabled(false);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Write a stream to the output
	 *
	 * @param buffer Stream buffer to write - consumes the stream
	 * @param header Write header?
	 * @return Success?
	 */
	protected boolean writeStream(ByteArrayOutputStream buffer, boolean header) {
		return writeBytes(buffer.toByteArray(), 0, buffer.size(), header);
	}

	/**
	 * Write a byte array to the output
	 *
	 * @param buffer Byte array to write
	 * @param header Write header?
	 * @return Success?
	 */
	protected boolean writeBytes(byte[] buffer, int offset, int length, boolean header) {
		//construct and send peer message
		if (length == 0) {
			return true;
		}
		if (buffer == null) {
			return false;
		}
		try {
			if (header) {
				ByteArrayOutputStream temp = new ByteArrayOutputStream();
				OutputStreamWriter headerWriter = new OutputStreamWriter(temp, "UTF-16");
				headerWriter.write(PREFIX_RAW + length + "\n");
				headerWriter.flush();
				temp.write(buffer, offset, length);
				buffer = temp.toByteArray();
				server.getThrottle(peer.getConnectionState()).write(output, buffer, 0, buffer.length, peer.isVisible());
				temp.close();
				headerWriter.close();
			} else {
				//write raw stream - no leading header
				server.getThrottle(peer.getConnectionState()).write(output, buffer, offset, length, peer.isVisible());
			}
			if (server.hasDebugToken("broadcast")) {
				System.out.println("{" + peer.toString() + "} >> RAW: " + length + " bytes");
			}
			peer.getConnectionMonitor().setEnabled(false);
			return true;
		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Write a string to the output as UTF-16, optionally preceding the string
	 * with the packet prefix.  Also optionally over-riding the encoding to UTF-8
	 *
	 * @param str String to write
	 * @param preFixed Use packet prefix?
	 * @param forceUTF8 Write as UTF-8?
	 * @return Success?
	 */
	protected boolean writeLine(String str, boolean preFixed, boolean forceUTF8) {
		//make sure we have a valid socket
		if (socketHolder == null || str == null) {
			return false;
		}

		//dump trace info if necessary
		if (server.hasDebugToken("broadcast")) {
			System.out.println("{" + peer.toString() + "} >> " + str);
		}

		//output string data as bytes so we can control the encoding
		try {
			writeString((preFixed ? PREFIX_STRING : "") + str + "\r\n", forceUTF8 ? "utf-8" : "UTF-16");
		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Determine the BOM for the input stream.  When there is no BOM, the two bytes read are
	 * kept in pendingBytes so that they are decoded as the first character
	 */
	private int detectBom() {
		//assume big and little endian (resp.) utf-16 if no BOM
		if (lineBuffer[0] == 00 && lineBuffer[1] > 0) {
			pendingBytes[0] = lineBuffer[0];
			pendingBytes[1] = lineBuffer[1];
			return 1;
		} else if (lineBuffer[0] > 0 && lineBuffer[1] == 0) {
			pendingBytes[0] = lineBuffer[0];
			pendingBytes[1] = lineBuffer[1];
			return 0;
		} else if (lineBuffer[0] == (char)0xFE && lineBuffer[1] == (char)0xFF) {
			return 1;
		} else if (lineBuffer[0] == (char)0xFF && lineBuffer[1] == (char)0xFE) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Reads a line of two-byte characters, decoding them based on the
	 * previously determined byte order
	 *
	 * @param encode little-endian = 0, big-endian = 1
	 * @return Line
	 */
	private String readChars(int encode)
			throws java.io.IOException, InterruptedIOException {
		//read in characters until a newline is reached
		while (true) {
			//get next byte
			if (pendingBytes[0] < 0) {
				pendingBytes[0] = input.read();
			}

			//EOF?
			if (pendingBytes[0] < 0) {
				return null;
			}
			if (pendingBytes[1] < 0) {
				pendingBytes[1] = input.read();
			}
			if (pendingBytes[1] < 0) {
				return null;
			}
			int next;
			if (encode == 0) {
				next = pendingBytes[0] + (pendingBytes[1] << 8);
			} else {
				next = pendingBytes[1] + (pendingBytes[0] << 8);
			}
			pendingBytes[0] = -1;
			pendingBytes[1] = -1;

			//skip carriage return characters
			if (next == 13) {
				continue;
			}

			//break on line feed, end of data
			lineBuffer[lineLength] = (char)next;
			if (lineBuffer[lineLength] == '\n' || lineLength >= lineBuffer.length - 1) {
				String result = new String(lineBuffer, 0, lineLength);
				lineLength = 0;
				encoding = -1;
				return result;
			}

			//advance to the next character
			lineLength++;
		}
	}

	/**
	 * Read a line of text from our input stream
	 * CR/LF characters are ignored
	 *
	 * @return Text line
	 */
	private String readLine() throws java.io.IOException, InterruptedIOException {
		//short-circuit for read-chars
		if (encoding >= 0) {
			return readChars(encoding);
		}

		//read in characters until a newline is reached
		while (true) {
			//read next byte
			int next = input.read();

			//EOF?
			if (next < 0) {
				return null;
			}
			lineBuffer[lineLength] = (char)next;

			//detect BOM after second byte for char-based protocols
			if (lineLength == 1) {
				encoding = detectBom();
				if (encoding >= 0) {
					lineLength = 0;
					return readChars(encoding);
				}
			}

			//skip carriage return characters
			if (next == 13) {
				continue;
			}

			//break on line feed, end of data
			if (lineBuffer[lineLength] == '\n' ||
					lineLength >= lineBuffer.length - 1) {
				String result = new String(lineBuffer, 0, lineLength);
				lineLength = 0;
				return result;
			}

			//advance to the next character
			lineLength++;
		}
	}

	/**
	 * Read an array of bytes from the socket
	 *
	 * @param nBytes Number of bytes to read
	 * @return Byte array, or null on EOF
	 */
	protected byte[] readBytes(int nBytes) throws java.io.IOException, InterruptedIOException {
		//read the data
		byte[] buffer = new byte[nBytes];
		int nRead = 0;
		long lastOK = System.currentTimeMillis();
		peer.getConnectionMonitor().setEnabled(false);
		while (nRead < nBytes) {
			try {
				int bytesRead = input.read(buffer, nRead, nBytes - nRead);
				if (bytesRead < 0) {
					return null;
				}
				if (bytesRead > 0) {
					lastOK = System.currentTimeMillis();
				}
				nRead += bytesRead;
			} catch (java.net.SocketTimeoutException e) {
				long silence = System.currentTimeMillis() - lastOK;
				if (silence > SOCKET_IDLE_MS) {
					return null;
				}
			}
		}
		return buffer;
	}

	/**
	 * Reads an object from the stream, given its length
	 *
	 * @return Object
	 */
	private Object readObject(int length)
			throws java.io.IOException, InterruptedIOException {
		//read the data
		byte buffer[] = readBytes(length);

		//wrap in object stream
		Object result = null;
		try {
			java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(buffer);
			PeerObjectInputStream ois = new PeerObjectInputStream(peer, bais);
			result = ois.readObject();
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * Parse a packet prefix and determine the packet type
	 *
	 * @param prefix Prefix text
	 */
	private int classifyPrefix(String prefix) {
		//determine the packet type
		if (prefix != null) {
			if (prefix.startsWith(PREFIX_STRING)) {
				return TYPE_STRING;
			} else if (prefix.startsWith(PREFIX_RAW)) {
				return TYPE_RAW;
			} else if (prefix.startsWith(PREFIX_OBJECT)) {
				return TYPE_OBJECT;
			}
		}

		//type not known
		return TYPE_UNKNOWN;
	}

	/**
	 * Run management, returning when the socket closes.
	 * Bytes read from the peer's input are forwarded to
	 * the proxy socket
	 *
	 * @param proxySocket Proxy socket
	 */
	public void runProxy(Socket proxySocket)
			throws java.io.IOException, InterruptedIOException {
		//debug
		if (server.hasDebugToken("proxy")) {
			System.out.println("Proxy management entered for: " + peer);
		}

		//get the peer that manages the proxy on the local machine
		PeerThread proxyHandler = peer.getProxyThread();

		//make a buffer for data
		byte [] buffer = new byte [BUFFER_SIZE];
		OutputStream proxyOutput = proxySocket.getOutputStream();
		SocketWriter throttle = peer.getConnectionState() != 2 ? server.getThrottle(peer.getConnectionState()) : server.getThrottle(3);

		//read bytes and funnel them into the output until we get an exception,
		//our input socket closes or the read times out
		long lastOK = System.currentTimeMillis();
		while (!peer.isAborted()) {
			try {
				//read the data
				if (System.currentTimeMillis() - lastOK > READ_TIMEOUT_MS) {
					if (server.hasDebugToken("proxy")) {
						System.out.println("Proxy read timeout for: " + peer);
					}
					throw new Exception("Proxy read timeout");
				}
				int bytesRead = input.read(buffer);

				//end of stream
				if (bytesRead < 0) break;

				//break if our proxy socket has been deleted
				if (!proxyHandler.getConnection().isOpen()) break;

				//forward any data read
				if (bytesRead > 0) {
					lastOK = System.currentTimeMillis();
					throttle.write(proxyOutput, buffer, 0, bytesRead, peer.isVisible());
				}
			} catch (java.net.SocketTimeoutException e) {
				//throw away the timeout exception
			} catch (Exception e) {
				break;
			}
		}
		//wrap-up

		if (server.hasDebugToken("proxy")) {
			System.out.println("Proxy management exiting for: " + peer + " parent abort = " + peer.isAborted());
		}
        if (proxyHandler.getConnection().isOpen()) proxyHandler.getConnection().close();
	}

	/**
	 * Reads via the buffer - string, raw bytes or object depending on the packet type
	 *
	 * @return Message, null on EOF or other error
	 */
	protected java.lang.Object readMessage()
			throws java.io.IOException, InterruptedIOException {
		//read the packet header which encodes the packet type,
		//and possibly the data length
		String prefix = readLine();
		int objectLength = 0;
		int packetType = classifyPrefix(prefix);
		if (packetType == TYPE_UNKNOWN) {
			return prefix;
		}

		//carve up the prefix to extract the data length
		if (packetType == TYPE_RAW) {
			prefix = prefix.substring(PREFIX_RAW.length());
		} else if (packetType == TYPE_OBJECT) {
			prefix = prefix.substring(PREFIX_OBJECT.length());
		}
		if (packetType != TYPE_STRING) {
			try {
				objectLength = Integer.decode(prefix).intValue();
			} catch (Exception e) {
				return null;
			}
			if (objectLength < 0) {
				return null;
			}
		}

		//assemble the object based on the packet type
		switch (packetType) {
		case TYPE_STRING:
			packetType = TYPE_UNKNOWN;
			return prefix.substring(PREFIX_STRING.length());
		case TYPE_RAW:
			byte[] buffer = readBytes(objectLength);
			packetType = TYPE_UNKNOWN;
			return buffer;
		case TYPE_OBJECT:
			Object obj = readObject(objectLength);
			packetType = TYPE_UNKNOWN;
			return obj;
		default:
			return null;
		}
	}

	/**
	 * Closes our underlying socket, if it is open
	 */
	public void close(boolean noClose)
			throws java.io.IOException {
		//close the streams unless told not to
		if (!noClose) {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		}
		input = null;
		output = null;

		//release the managed socket
		socketHolder.close();
	}
}

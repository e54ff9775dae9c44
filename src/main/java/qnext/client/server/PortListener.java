package qnext.client.server;

import com.zalrelix.http.client.HandshakeWaiter;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import qnext.client.user.PeerAddress;

/**
 * A thread which listens for incoming network connections on one port
 * and hands each accepted connection off for preamble checks
 */
public final class PortListener extends Thread {
	//timeout when waiting for the SSL handshake following a connect
	private static final int TIMEOUT_MS = 60000;
	
	//privileged port limit
	public static final int PRIVILEGED_PORT_LIMIT = 1024;

	//managing connection manager
	private PeerConnectionManager owner;

	//state tracking
	boolean accepting = true;

	//ip port to listen on
	public int port;

	//server socket object
	private ServerSocket serverSocket = null;

	//startup wait latch
	private boolean holding = true;

	//set true when listener has started up
	private boolean started = false;

	//true if we use SSL
	private boolean secure;

	/**
	 * Constructor
	 *
	 * @param owner Connection manager object
	 * @param port Port to listen to
	 */
	public PortListener(PeerConnectionManager owner, int port, boolean secure) {
		super(owner.getController().utilityThreads, "TCP Port Listener - " + port);
		this.port = port;
		this.owner = owner;
		this.secure = secure;
	}

	/**
	 * Return a descriptive string
	 *
	 * @return String
	 */
	@Override
	public String toString() {
		return "Listener Port: " + port;
	}

	/**
	 * For setup
	 *
	 * @return Application
	 */
	public QnextServer getServer() {
		return owner.getController();
	}

	/**
	 * Get the port we listen to
	 *
	 * @return Port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Hold or release the thread
	 *
	 * @param hold Hold the thread at the gate (startup latch)
	 */
	protected void setHolding(boolean hold) {
		holding = hold;
	}

	/**
	 * Returns true if the thread is released
	 *
	 * @return Released
	 */
	protected boolean isReleased() {
		return !holding;
	}

	/**
	 * Shuts down the listen thread and waits until the server socket is released
	 */
	public synchronized void shutdown() {
		//close the server socket
		accepting = false;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}

		//wait for ourselves to die
		while (serverSocket != null) {
			try {
				wait(10 * 60);
			} catch (InterruptedException e) {

			}
		}
	}

	/**
	 * Starts the listener thread and waits until the startup completes
	 * successfully or until an error occurs - true on success
	 */
	public synchronized boolean startAndWait() {
		//start the thread
		start();

		//wait until we start successfully or die
		while (!started) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
			}
		}

		//return success
		return serverSocket != null;
	}

	/**
	 * Wake any waiting startup threads
	 */
	private synchronized void wakeWaiters() {
		notifyAll();
	}

	/**
	 * Accessor for accepting flag
	 *
	 * @return Boolean
	 */
	public boolean isAccepting() {
		return accepting;
	}

	/**
	 * Deal with a connection to the port
	 */
	public synchronized boolean dispatch(int targetZone,
				Socket sock,
				boolean virtual,
				int state,
				boolean busy,
				int timeoutSecs,
				PeerAddress buddyAddress) {
		//get the destination zone
		Zone place = owner.getTreeModel().findById(targetZone);

		//pass to the zone object
		if (place != null) {
			place.connect(sock, virtual, state, busy, timeoutSecs, buddyAddress);
		}

		//return true if the zone exists
		return place != null;
	}

	/**
	 * Create a new SSL socket
	 *
	 * @return Socket
	 */
	public SSLServerSocket createSslSocket() throws Exception {
		//open the certificate keystore
		KeyStore keyStore = java.security.KeyStore.getInstance("JKS");

		//keystore password and file name
		char[] passwchar = "<keystore-password>".toCharArray();
		try (FileInputStream in = new FileInputStream("user.keys")) {
			keyStore.load(in, passwchar);
		}

		//get a trust manager factory
		TrustManagerFactory tmf =
			TrustManagerFactory.getInstance("SunX509");
		tmf.init(keyStore);

		//get a key manager factory
		KeyManagerFactory kmf =
			KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore, passwchar);

		//get a TLS context
		SSLContext sc;
		sc = SSLContext.getInstance("TLS");

		//init the context using the key manager, trust manager and default random number generator
		sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		//get a server socket and return it
		SSLServerSocketFactory ssf = sc.getServerSocketFactory();
		SSLServerSocket sslServerSocket = (SSLServerSocket)ssf.createServerSocket(port, 100);

		//return it
		return sslServerSocket;
	}

	/**
	 * Listener loop - opens the server socket, waits at the startup latch, then accepts
	 * connections and hands each one to a background task for its preamble checks
	 */
	@Override
	public void run()  {
		//open our socket
		try {
			try {
				//get the right kind of session privilege
				if (port <= PRIVILEGED_PORT_LIMIT) {
					owner.getController().nativeLink.increasePrivs();
				}

				//open the socket
				if (secure) {
					//for SSL, set up credentials
					serverSocket = createSslSocket();

					//set some cipherspecs and protocol info
					String[] cs = {"TLS_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"};
					((SSLServerSocket)serverSocket).setEnabledCipherSuites(cs);
					String[] ps = {"TLSv1.3", "TLSv1.2"};
					((SSLServerSocket)serverSocket).setEnabledProtocols(ps);
				} else {
					//otherwise just plug in a plain server socket
					serverSocket = new ServerSocket(port, 100);
				}

				//allow the address to be reused
				serverSocket.setReuseAddress(true);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				if (port <= PRIVILEGED_PORT_LIMIT) {
					owner.getController().nativeLink.restorePrivs();
				}
			}

			//set started flag and wake waiters so that startAndWait can
			//return
			started = true;
			wakeWaiters();

			//get out if our socket creation failed - the flags are already set
			if (serverSocket == null) return;

			//hold at the hold latch
			synchronized (this) {
				while (holding) {
					//give up if we were shut down while held
					if (!accepting) {
						serverSocket.close();
						owner.removeConnection(this);
						return;
					}

					//wait to be released
					try {
						wait(600);
					} catch (InterruptedException e) {
					}
				}
			}

			//loop waiting for incoming connections
			while (accepting) {
				try {
					//get the next one
					Socket socket = serverSocket.accept();

					//check the connection in the background, so that we do not hold up
					//further accepts
					final Socket client = socket;
					new BackgroundTask("Server Socket Preamble: " + client.getRemoteSocketAddress(), true) {
						@Override
						public void performTask() {
							boolean optionalCheck = true;
							if (client instanceof SSLSocket && accepting) {
								optionalCheck = HandshakeWaiter.performHandshake((SSLSocket)client, TIMEOUT_MS);
							}

							//reject filtered addresses
							if (owner.getController().contactFilter.isBanned(client.getInetAddress().getHostAddress())) {
								optionalCheck = false;
							}

							//verify it
							if (!accepting || !optionalCheck) {
								try {
									client.close();
								} catch (Throwable e) {
								}
							} else {
								dispatch(0, client, false, 0, false, 0, null);
							}
						}
					}.start();
				} catch (InterruptedIOException e) {
					//ignore exceptions due to lack of connections
				} catch (SocketException e) {
					//ignore exceptions due to close()
				} catch (Throwable e) {
					//don't let this go up the stack - kills the server
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (Throwable e) {}
			}
			if (serverSocket != null && !serverSocket.isClosed()) {
				Toolbox.reportException("Server socket not closed");
			}
			accepting = false;
			serverSocket = null;

			//make sure nobody else stays in limbo as well
			wakeWaiters();

			//deregister from the connection manager
			owner.removeConnection(this);
		}
	}
}

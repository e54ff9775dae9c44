package qnext.client.security;

import com.zalrelix.utility.QnextPermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Permission;
import java.util.Hashtable;

import qnext.client.JarClassLoader;
import qnext.client.server.QnextServer;
import qnext.client.zone.ZoneLoader;

/**
 * The client's security manager. The client's own operations are guarded by QnextPermission; it
 * is refused while code streamed from a peer, or a plug-in jar that did not verify, is on the
 * call stack. It also keeps the verification states of the plug-in jars and the peer policies
 * between runs.
 */
public final class AppSecurityManager extends SecurityManager {
	/**
	 * File in the data directory that holds the registries.
	 */
	private static final String STATE_FILE = "security.dat";

	private QnextServer server;

	private VerificationRegistry verificationRegistry = new VerificationRegistry();

	private PeerPolicies peerPolicies = new PeerPolicies();

	public AppSecurityManager(QnextServer server) {
		this.server = server;
	}

	/**
	 * Verification states of the plug-in jars, by path.
	 */
	public static final class VerificationRegistry {
		private Hashtable states = new Hashtable();

		/**
		 * Returns the state of the jar, 0 for a jar not seen before.
		 */
		public synchronized int getState(String path) {
			VerificationState state = (VerificationState) states.get(path);
			return state == null ? 0 : state.getValue();
		}

		public synchronized void setState(String path, VerificationState state) {
			states.put(path, state);
		}
	}

	/**
	 * Policies for the code that peers stream, by peer id; 1 accepts the peer's code.
	 */
	public static final class PeerPolicies {
		private Hashtable policies = new Hashtable();

		public synchronized int getPolicy(int peerId) {
			Integer policy = (Integer) policies.get(Integer.valueOf(peerId));
			return policy == null ? 0 : policy.intValue();
		}
	}

	public VerificationRegistry getVerificationRegistry() {
		return verificationRegistry;
	}

	public PeerPolicies getPeerPolicies() {
		return peerPolicies;
	}

	/**
	 * Reads the saved registries; a missing or unreadable file leaves them empty.
	 */
	public synchronized void initialize() {
		File stateFile = new File(QnextServer.getDataDirectory() + STATE_FILE);

		if (!stateFile.exists()) {
			return;
		}

		try {
			ObjectInputStream input = new ObjectInputStream(new FileInputStream(stateFile));

			try {
				verificationRegistry.states = (Hashtable) input.readObject();
				peerPolicies.policies = (Hashtable) input.readObject();
			} finally {
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the registries to the data directory.
	 */
	public synchronized void saveState() {
		try {
			new File(QnextServer.getDataDirectory()).mkdirs();

			ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(QnextServer.getDataDirectory() + STATE_FILE));

			try {
				synchronized (verificationRegistry) {
					output.writeObject(verificationRegistry.states);
				}
				synchronized (peerPolicies) {
					output.writeObject(peerPolicies.policies);
				}
			} finally {
				output.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Permissions other than QnextPermission are granted.
	 */
	@Override
	public void checkPermission(Permission perm) {
		if (perm instanceof QnextPermission) {
			Class[] callers = getClassContext();

			for (int index = 0; index < callers.length; index++) {
				ClassLoader loader = callers[index].getClassLoader();

				if (loader instanceof ZoneLoader.ZoneClassLoader || (loader instanceof JarClassLoader && !((JarClassLoader) loader).isTrusted())) {
					if (server.hasDebugToken("service")) {
						System.out.println("Permission " + perm.getName() + " refused to " + callers[index].getName());
					}

					throw new SecurityException(perm.getName() + " refused to " + callers[index].getName());
				}
			}
		}
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
		checkPermission(perm);
	}
}

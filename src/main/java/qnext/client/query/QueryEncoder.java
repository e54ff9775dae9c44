package qnext.client.query;

import com.zalrelix.utility.Toolbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The questions of a binary (QNQUERY) query to the embedded HTTP server and their answers: each
 * question holds name/value pairs. On the wire the list is encrypted (Triple-DES) with a key made
 * from the account's session key.
 */
public class QueryEncoder {

	private ArrayList questions = new ArrayList();
	private Hashtable pairs = new Hashtable();

	public QueryEncoder() {
	}

	/**
	 * Make the cipher key of a session.
	 * @param sessionKey Session key of the account
	 * @param bits Key size (192 for Triple-DES)
	 * @return The key, bits/8 bytes
	 */
	public byte[] createKey(int sessionKey, int bits) throws Exception {
		byte[] key = new byte[bits / 8];
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		int filled = 0;
		for (int round = 0; filled < key.length; round++) {
			digest.update(new byte[] {(byte) (sessionKey >>> 24), (byte) (sessionKey >>> 16), (byte) (sessionKey >>> 8), (byte) sessionKey, (byte) round});
			byte[] hash = digest.digest();
			int count = Math.min(hash.length, key.length - filled);
			System.arraycopy(hash, 0, key, filled, count);
			filled += count;
		}
		return key;
	}

	/**
	 * @return The questions in the order they were put or read
	 */
	public ArrayList getQuestions() {
		return questions;
	}

	/**
	 * @return The value of a pair of a question, or null
	 */
	public String get(String question, String name) {
		Hashtable values = (Hashtable) pairs.get(question);
		return (values == null) ? null : (String) values.get(name);
	}

	public void put(String question, String name, String value) {
		Hashtable values = (Hashtable) pairs.get(question);
		if (values == null) {
			values = new Hashtable();
			pairs.put(question, values);
			questions.add(question);
		}
		if (name != null && value != null) {
			values.put(name, value);
		}
	}

	/**
	 * Read an encrypted query; the questions read are added to this one.
	 */
	public void decode(byte[] data, byte[] key) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Toolbox.decryptData(data, key)));
		int count = in.readInt();
		for (int q = 0; q < count; q++) {
			String question = in.readUTF();
			put(question, null, null);
			int size = in.readInt();
			for (int p = 0; p < size; p++) {
				String name = in.readUTF();
				put(question, name, in.readUTF());
			}
		}
	}

	/**
	 * @return The questions and pairs, encrypted
	 */
	public byte[] encode(byte[] key) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(questions.size());
		for (int q = 0; q < questions.size(); q++) {
			String question = (String) questions.get(q);
			Hashtable values = (Hashtable) pairs.get(question);
			out.writeUTF(question);
			out.writeInt(values.size());
			Enumeration names = values.keys();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				out.writeUTF(name);
				out.writeUTF((String) values.get(name));
			}
		}
		out.flush();
		return Toolbox.encryptData(bytes.toByteArray(), key);
	}
}

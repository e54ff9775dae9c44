/*
 * Runs the three-message NTLM handshake for a proxy on one connection. While no server challenge
 * has been read, authenticate returns a type 1 negotiate message. processChallenge then decodes
 * the proxy's type 2 message and stores its challenge bytes, target name and target info. After
 * that, authenticate builds a type 3 message with NTLMv2 and LMv2 responses. All messages are
 * little-endian byte layouts that the read and write helpers below produce and check.
 */
package qnext.net.http.client.proxy.auth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM proxy authentication over one connection: the first authenticate gives the negotiate
 * message (type 1); after processChallenge has read the proxy's challenge (type 2), the next
 * authenticate gives the answer (type 3) with NTLMv2 responses.
 */
public class NtlmAuthScheme extends AuthScheme {

    /**
     * Every NTLM message starts with these 8 bytes, which processChallenge compares one by one.
     */
    private static final byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };

    private static final int NEGOTIATE_UNICODE = 0x00000001;
    private static final int REQUEST_TARGET = 0x00000004;
    private static final int NEGOTIATE_NTLM = 0x00000200;
    private static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
    private static final int NEGOTIATE_EXTENDED_SECURITY = 0x00080000;
    private static final int NEGOTIATE_TARGET_INFO = 0x00800000;

    /**
     * Sent in both outgoing messages. NEGOTIATE_TARGET_INFO is not part of this set; it is only
     * tested against the flags of the received challenge.
     */
    private static final int FLAGS = NEGOTIATE_UNICODE | REQUEST_TARGET | NEGOTIATE_NTLM
        | NEGOTIATE_ALWAYS_SIGN | NEGOTIATE_EXTENDED_SECURITY;

    /**
     * Stays null until processChallenge succeeds, and authenticate uses that null to pick the
     * negotiate message.
     */
    private byte[] serverChallenge;
    private byte[] targetInfo;
    private String targetName;

    public NtlmAuthScheme(String challenge, PasswordAuthentication credentials) {
        super(challenge, credentials);
    }

    /**
     * Reads the type 2 message of a <code>Proxy-Authenticate: NTLM &lt;base64&gt;</code> value.
     */
    public void processChallenge(String challenge) throws IOException {
        if (null == challenge) {
            throw new IOException("No NTLM challenge");
        }
        String text = challenge.trim();
        // The "NTLM" prefix is matched without regard to case and removed, so both "NTLM abc=" and
        // a bare "abc=" decode the same way.
        if (text.regionMatches(true, 0, "NTLM", 0, 4)) {
            text = text.substring(4).trim();
        }
        byte[] msg;
        try {
            msg = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid NTLM challenge", e);
        }
        // A type 2 message needs at least 32 bytes, to reach the challenge at bytes 24 to 31, and
        // the value 2 in its type field at byte 8.
        if (msg.length < 32 || readInt(msg, 8) != 2) {
            throw new IOException("Invalid NTLM challenge message");
        }
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (msg[i] != SIGNATURE[i]) {
                throw new IOException("Invalid NTLM signature");
            }
        }
        serverChallenge = new byte[8];
        System.arraycopy(msg, 24, serverChallenge, 0, 8);
        int flags = readInt(msg, 20);
        // The target name is read from the security buffer at byte 12 and decoded as UTF-16LE.
        targetName = new String(readBuffer(msg, 12), StandardCharsets.UTF_16LE);
        // Target info is read from the buffer at byte 40 only when the flag is set and that buffer
        // lies within the message. Otherwise it is empty, so the blob in answerMessage can still
        // be built.
        targetInfo = ((flags & NEGOTIATE_TARGET_INFO) != 0 && msg.length >= 48) ? readBuffer(msg, 40) : new byte[0];
    }

    /**
     * @param host   the workstation name sent to the proxy
     * @param domain the user's domain; when empty, a "DOMAIN\\user" name or the proxy's target
     *               name is used
     */
    public String authenticate(String host, String domain) throws IOException {
        byte[] message = (null == serverChallenge) ? negotiateMessage() : answerMessage(host, domain);
        return "NTLM " + Base64.getEncoder().encodeToString(message);
    }

    private static byte[] negotiateMessage() {
        byte[] msg = new byte[32];
        System.arraycopy(SIGNATURE, 0, msg, 0, SIGNATURE.length);
        writeInt(msg, 8, 1);
        writeInt(msg, 12, FLAGS);
        // Bytes 16 and 24 hold two empty security buffers, domain and workstation, with zero
        // length. Their offset fields at 20 and 28 point to 32, the end of the message.
        writeInt(msg, 20, 32);
        writeInt(msg, 28, 32);
        return msg;
    }

    private byte[] answerMessage(String host, String domain) throws IOException {
        String user = getUserName();
        // For example, "CORP\bob" with an empty domain gives domain "CORP" and user "bob". A
        // domain that is passed in is kept, but the prefix is still removed from the user.
        int slash = user.indexOf('\\');
        if (slash >= 0) {
            if (null == domain || domain.length() == 0) {
                domain = user.substring(0, slash);
            }
            user = user.substring(slash + 1);
        }
        // If no domain is known, the target name from the challenge is used; it becomes "" only if
        // no challenge set it.
        if (null == domain || domain.length() == 0) {
            domain = (null != targetName) ? targetName : "";
        }
        if (null == host) {
            host = "";
        }

        byte[] clientNonce = new byte[8];
        new SecureRandom().nextBytes(clientNonce);
        // NT hash = MD4 of the UTF-16LE password. The NTLMv2 key is HMAC-MD5 of the uppercased
        // user plus the domain as given, keyed with the NT hash.
        byte[] ntlmHash = md4(getPassword().getBytes(StandardCharsets.UTF_16LE));
        byte[] v2Hash = hmacMd5(ntlmHash, (user.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));

        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // The blob starts with version bytes 1, 1 and six reserved zero bytes. Then come an 8-byte
        // timestamp, the client nonce, 4 zero bytes, the target info and 4 more zero bytes.
        blob.write(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0 }, 0, 8);
        // The timestamp counts 100-ns ticks since 1601. 11644473600000 ms is the gap from 1601 to
        // 1970, and ×10000 turns ms into ticks. The loop writes it least significant byte first.
        long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
        for (int i = 0; i < 8; i++) {
            blob.write((int) (time >>> (8 * i)) & 0xff);
        }
        blob.write(clientNonce, 0, 8);
        blob.write(new byte[4], 0, 4);
        blob.write(targetInfo, 0, targetInfo.length);
        blob.write(new byte[4], 0, 4);
        byte[] blobBytes = blob.toByteArray();

        // NTProofStr = HMAC-MD5(v2 key, server challenge + blob), and the NT response is the proof
        // followed by the blob.
        byte[] ntProof = hmacMd5(v2Hash, concat(serverChallenge, blobBytes));
        byte[] ntResponse = concat(ntProof, blobBytes);
        // The LMv2 response is 16 HMAC bytes plus the 8-byte client nonce, 24 bytes in all.
        byte[] lmResponse = concat(hmacMd5(v2Hash, concat(serverChallenge, clientNonce)), clientNonce);

        byte[] domainBytes = domain.toUpperCase().getBytes(StandardCharsets.UTF_16LE);
        byte[] userBytes = user.getBytes(StandardCharsets.UTF_16LE);
        byte[] hostBytes = host.toUpperCase().getBytes(StandardCharsets.UTF_16LE);

        // The fixed part ends with the flags at bytes 60 to 63, so the payload starts at 64.
        int offset = 64;
        byte[] msg = new byte[offset + lmResponse.length + ntResponse.length + domainBytes.length
            + userBytes.length + hostBytes.length];
        System.arraycopy(SIGNATURE, 0, msg, 0, SIGNATURE.length);
        writeInt(msg, 8, 3);
        // Each call places its data right after the previous one. A 24-byte LM response sits at
        // 64, and the NT response then starts at 88.
        offset = writeBuffer(msg, 12, offset, lmResponse);
        offset = writeBuffer(msg, 20, offset, ntResponse);
        offset = writeBuffer(msg, 28, offset, domainBytes);
        offset = writeBuffer(msg, 36, offset, userBytes);
        offset = writeBuffer(msg, 44, offset, hostBytes);
        // The session key buffer at 52 is written empty; it points to the end of the payload with
        // zero length.
        writeBuffer(msg, 52, offset, new byte[0]);
        writeInt(msg, 60, FLAGS);
        return msg;
    }

    // message fields

    private static int readInt(byte[] b, int pos) {
        // Little-endian: bytes 01 00 00 00 read as 1.
        return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8) | ((b[pos + 2] & 0xff) << 16) | ((b[pos + 3] & 0xff) << 24);
    }

    private static void writeInt(byte[] b, int pos, int value) {
        for (int i = 0; i < 4; i++) {
            b[pos + i] = (byte) (value >>> (8 * i));
        }
    }

    /**
     * Reads a security buffer (length, allocated length, offset) at pos.
     */
    private static byte[] readBuffer(byte[] msg, int pos) throws IOException {
        // A security buffer holds a 2-byte length, a 2-byte allocated length that is ignored here,
        // and a 4-byte offset. Data that would run past the message end is rejected.
        int length = (msg[pos] & 0xff) | ((msg[pos + 1] & 0xff) << 8);
        int offset = readInt(msg, pos + 4);
        if (offset < 0 || offset + length > msg.length) {
            throw new IOException("Invalid NTLM message buffer");
        }
        byte[] result = new byte[length];
        System.arraycopy(msg, offset, result, 0, length);
        return result;
    }

    /**
     * Writes data at offset and its security buffer at pos; returns the next free offset.
     */
    private static int writeBuffer(byte[] msg, int pos, int offset, byte[] data) {
        // The 16-bit length is written twice, as length and as allocated length, so only the low
        // 16 bits of data.length are recorded.
        msg[pos] = (byte) data.length;
        msg[pos + 1] = (byte) (data.length >>> 8);
        msg[pos + 2] = msg[pos];
        msg[pos + 3] = msg[pos + 1];
        writeInt(msg, pos + 4, offset);
        System.arraycopy(data, 0, msg, offset, data.length);
        // The returned offset is where the next buffer's data goes.
        return offset + data.length;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    // hashes

    private static byte[] hmacMd5(byte[] key, byte[] data) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException("HMAC-MD5 not available", e);
        }
    }

    /**
     * MD4 (RFC 1320), which the JDK does not offer as a MessageDigest.
     */
    static byte[] md4(byte[] input) {
        // Padding appends 0x80 and the 64-bit bit count so the total is a multiple of 64. A
        // 16-byte input gives 64 bytes, with a count of 128 at bytes 56 to 63. A 56-byte input
        // needs 128 bytes, because 56+1+8 exceeds 64.
        int bitLength = input.length * 8;
        int padded = ((input.length + 8) / 64 + 1) * 64;
        byte[] msg = new byte[padded];
        System.arraycopy(input, 0, msg, 0, input.length);
        msg[input.length] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            msg[padded - 8 + i] = (byte) (((long) bitLength) >>> (8 * i));
        }
        // The standard starting words of MD4.
        int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
        int[] x = new int[16];
        // Each 64-byte block is read as 16 little-endian words.
        for (int block = 0; block < padded; block += 64) {
            for (int i = 0; i < 16; i++) {
                x[i] = readInt(msg, block + 4 * i);
            }
            int aa = a, bb = b, cc = c, dd = d;
            int[] s1 = { 3, 7, 11, 19 };
            // Round 1: f takes c's bits where b is set and d's elsewhere. Rotating a=d, d=c, c=b,
            // b=t moves the registers through their changing roles.
            for (int i = 0; i < 16; i++) {
                int f = (b & c) | (~b & d);
                int t = Integer.rotateLeft(a + f + x[i], s1[i % 4]);
                a = d; d = c; c = b; b = t;
            }
            int[] s2 = { 3, 5, 9, 13 };
            for (int i = 0; i < 16; i++) {
                // Round 2 reads the words column-wise: i = 0 to 3 gives 0, 4, 8, 12, and i = 4
                // gives 1.
                int k = (i % 4) * 4 + i / 4;
                int g = (b & c) | (b & d) | (c & d);
                int t = Integer.rotateLeft(a + g + x[k] + 0x5a827999, s2[i % 4]);
                a = d; d = c; c = b; b = t;
            }
            int[] s3 = { 3, 9, 11, 15 };
            // Round 3 uses the bit-reversed word order 0, 8, 4, 12, and so on.
            int[] order = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
            for (int i = 0; i < 16; i++) {
                int h = b ^ c ^ d;
                int t = Integer.rotateLeft(a + h + x[order[i]] + 0x6ed9eba1, s3[i % 4]);
                a = d; d = c; c = b; b = t;
            }
            // The state saved before the block is added back, so every block builds on the
            // previous result.
            a += aa; b += bb; c += cc; d += dd;
        }
        byte[] digest = new byte[16];
        // The digest is the four words, each written little-endian.
        writeInt(digest, 0, a);
        writeInt(digest, 4, b);
        writeInt(digest, 8, c);
        writeInt(digest, 12, d);
        return digest;
    }
}

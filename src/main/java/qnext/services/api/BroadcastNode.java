package qnext.services.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import qnext.client.server.BroadcastNodeRelay;
import qnext.client.server.PeerThread;
import qnext.client.user.PeerNode;
import qnext.client.zone.PeerLinkParser;

/**
 * <code>BroadcastNode</code> is a conduit for:
 * 
 * 1. Controlling all communication back to the event's originator, whether through
 *    multicasting, broadcasting, or directing communication back to sender.
 * 2. Providing access to module entry point and persistent objects
 * 3. Providing access to the message listener pipeline through the relay
 * 
 */
public final class BroadcastNode {

    private static final int MODE_STRING = 0;
    private static final int MODE_BYTES = 1;
    private static final int MODE_OBJECT = 2;

    /**
     * The buffer holds data of one mode at a time: bytes go to byteBuffer, strings and objects to
     * pending. A broadcast in a different mode flushes first, so data queued earlier is sent
     * before the new kind and the order is kept.
     */
    private int mode = MODE_STRING;
    protected PeerThread peerThread = null;
    private boolean buffering = false;
    private ArrayList pending = new ArrayList();
    private ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    private BroadcastNodeRelay relay;

    /**
     * Only create from event callback functions
     */
    public BroadcastNode(PeerThread thread) {
        this.peerThread = thread;
        relay = new BroadcastNodeRelay(this, thread);
    }

    /**
     * Get internal buffer mode for outgoing packet (e.g. do not send immediately if waiting
     * for parent feedback before performing further processing)
     * @return True if buffering outgoing packets
     */
    public synchronized boolean getBuffer() {
        return buffering;
    }

    /**
     * @see getBuffer()
     * @param on True if should buffer outgoing packets
     */
    public synchronized void setBuffer(boolean on) {
        // Turning buffering off flushes while the flag is still true, because flushBuffer sends
        // nothing once buffering is false.
        if (this.buffering == on)
            return;
        else
            if (!on)
                flushBuffer();
        this.buffering = on;
    }

    /**
     * Clear the output buffer without sending data
     */
    public synchronized void clearBuffer() {
        // Only the store for the current mode is cleared. In bytes mode, pending is left as it is.
        if (mode == MODE_BYTES) {
            byteBuffer.reset();
        }
        else {
            pending.clear();
        }
    }

    /**
     * Broadcast all pending events while keeping buffer mode on
     * @return True if successfully flushed (false if an output failure occurred and buffer reset)
     */
    public synchronized boolean flushBuffer() {
        // Nothing is queued unless buffering is on, so there is nothing to send.
        if (!buffering) return false;
        // The broadcast calls below would queue again while the flag is set, so clearing it makes
        // them transmit. The mode already matches, so they do not call back into flushBuffer.
        buffering = false; // temporarily toggle mode back for broadcast
        try {
            boolean success = true;
            if (mode == MODE_BYTES)
                success = peerThread.sendStream(byteBuffer);
            // Stops at the first failed send. The remaining items are then dropped by clearBuffer
            // below.
            for (int i = 0; i < pending.size() && success; i++) {
                switch (mode) {
                    case MODE_STRING:
                        // The cast picks the String overload. Without it a string would take the
                        // Object overload and switch the mode to objects.
                        success = broadcast( (String) pending.get(i));
                        break;
                    case MODE_OBJECT:
                        success = broadcast(pending.get(i));
                        break;
                }
            }
            clearBuffer();
            return success;
        }
        finally {
            // Restored even if a send throws, since this point is only reached with buffering on.
            buffering = true; // set buffering mode back to true
        }

    }

    /**
     * Broadcast bytes to all nodes or just to parent (in case of parent-child nodes)
     * @param bytes Bytes to be broadcasted
     * @param offset Start offset in bytes
     * @param length Length of data in bytes
     * @return True if transmission successful
     */
    public synchronized boolean broadcast(byte[] bytes, int offset, int length) {
        // Do preliminary checks
        if (peerThread == null) return false;
        // A stopped peer thread refuses every send, buffered or not.
        if (!peerThread.isAlive()) return false;
        if (bytes == null) return false;
        if (offset < 0 || length < 0) return false;
        // offset + length may not pass the end of the array. With 10 bytes, offset 4 and length 6
        // are accepted, while length 7 is refused.
        if (offset + length > bytes.length) return false;

        // In buffer mode? if so, then queue in byte array if
        // switching from non-buffering mode or auto transmit if already in bytes mode
        if (mode != MODE_BYTES) flushBuffer();
        // Switched only after the flush, so data queued in the old mode goes out in its own form
        // first.
        mode = MODE_BYTES;
        if (buffering) {
            // The bytes are copied into the stream, so the caller may reuse its array once this
            // returns.
            byteBuffer.write(bytes, offset, length);
            return true;
        }
        return peerThread.sendBytes(bytes, offset, length);
    }

    /**
     * Broadcast all bytes to all nodes or just to parent (in case of parent-child nodes)
     * @param bytes Bytes to be broadcasted
     * @param length Length of data in bytes
     * @return True if transmission successful
     */
    public synchronized boolean broadcast(byte[] bytes, int length) {
        return broadcast(bytes, 0, length);
    }

    /**
     * Broadcast all bytes from the specified array to all nodes or parent
     * @param bytes Bytes to be broadcasted
     * @return True if transmission successful
     */
    public synchronized boolean broadcast(byte[] bytes) {
        return broadcast(bytes, 0, bytes.length);
    }

    /**
     * Broadcast a file by sending it in chunks of the specified segment buffer
     * size. The packets will arrive sequentially in this same order
     * @param file File object representing absolute file on the local system
     * @param segmentBufferSize Size of the segment buffer. Note that this may be adjusted for individual chunks
     * @return boolean
     */
    public synchronized boolean broadcast(File file, int segmentBufferSize)
    {
        try {
            byte[] buffer = new byte[segmentBufferSize];
            FileInputStream fis = new FileInputStream(file);
            try {

            // Read from file and send in chunks

            int chunkSize; // Represents actual amount of bytes read, which may be less than segment buffer size
            // read returns -1 at end of file, so an empty file sends nothing and still returns
            // true. The last chunk is usually shorter than the buffer, and only chunkSize bytes of
            // it are sent.
            while ( (chunkSize = fis.read(buffer)) >= 0) {
                // The same buffer is reused for every read. Buffered chunks are copied into
                // byteBuffer, and unbuffered ones are handed to sendBytes before the next read
                // overwrites the array.
                if (!broadcast(buffer, 0, chunkSize)) return false;
            }

            }
            finally {
                fis.close();
            }
            return true;
        }
        catch (FileNotFoundException e) {
            return false;
        }
        catch (IOException ee) {
            return false;
        }
    } // end method broadcast


    /**
     * Broadcast an object to all nodes or just to parent (in case of parent-child nodes)
     * @param object Object that can be serialized over network stream
     * @return True if transmission successful
     */
    public synchronized boolean broadcast(Object object) {
        // Do preliminary checks
        if (peerThread == null) return false;
        if (!peerThread.isAlive()) return false;
        if (object == null) return false;

        // In buffer mode? if so, then queue in byte array if
        // switching from non-buffering mode or auto transmit if already in object mode
        if (mode != MODE_OBJECT) flushBuffer();
        mode = MODE_OBJECT;
        if (buffering) {
            // The object reference itself is queued, so its state at flush time is what gets sent.
            pending.add(object);
            return true;
        }
        return peerThread.sendObject(object);
    }

    /**
         * Broadcast a string to all nodes or just to parent (in case of parent-child nodes)
         * @param string String to be broadcasted
         * @return True if transmission successful
         */
    public synchronized boolean broadcast(String string) {
        // Do preliminary checks
        if (peerThread == null) return false;
        if (!peerThread.isAlive()) return false;
        if (string == null) return false;

        // In buffer mode? if so, then queue in byte array if
        // switching from non-buffering mode or auto transmit if already in string mode
        if (mode != MODE_STRING) flushBuffer();
        mode = MODE_STRING;
        if (buffering) {
            pending.add(string);
            return true;
        }
        return peerThread.sendString(string);
    }

    /**
         * Return latest response received in the queue. If no response now, then block
         * @return String data
         */
    public synchronized Object waitForResponse() {
        // Sanity check:
        // call to wait for response from *same thread* would be catastrophic
        if (Thread.currentThread() == peerThread) return null;
        // This method is synchronized, so while takeMessage waits, other threads calling broadcast
        // or buffer methods on this node wait as well.
        return ( (PeerLinkParser) peerThread.getParser()).takeMessage();
    }

    /**
     * Terminate the connection to this node abruptly
     */
    public synchronized void terminate() {
        peerThread.abort();
    }

    /**
     * Encrypt the supplied string to bytes
     * @param unencrypted String to encrypt
     * @return Encrypted byte array
     * @exception Exception when cannot encrypt
     */
    public byte[] encryptToBytes(String unencrypted) throws Exception {
        // Encryption and the methods below need a peer thread; unlike the broadcast methods they
        // do not test it for null.
        return peerThread.sendQueue.encryptToBytes(unencrypted);
    }

    /**
     * Encrypt the supplied byte array
     * @param unencrypted byte array to encrypt
     * @return Encrypted byte array
     * @exception Exception when cannot encrypt
     */
    public byte[] encryptToBytes(byte[] unencrypted) throws Exception {
        return peerThread.sendQueue.encryptToBytes(unencrypted);
    }

    /**
     * Encrypt the supplied string to a string
     * @param unencrypted String to encrypt
     * @return Encrypted string
     * @exception Exception when cannot encrypt
     */
    public String encryptToString(String unencrypted) throws Exception {
        return peerThread.sendQueue.identity(unencrypted);
    }

    /**
     * Encrypt the supplied byte array to a string
     * @param unencrypted byte array to encrypt
     * @return Encrypted string
     * @exception Exception when cannot encrypt
     */
    public String encryptToString(byte[] unencrypted) throws Exception {
        return peerThread.sendQueue.encodeHex(peerThread.sendQueue.encryptToBytes(unencrypted));
    }

    /**
     * Decrypt supplied byte array to a string
     * @param encrypted Encrypted byte array
     * @return String created from the byte array
     * @exception Exception when cannot decrypt
     */
    public String decryptToString(byte[] encrypted) throws Exception {
        return peerThread.sendQueue.decryptToString(encrypted);
    }

    /**
     * Decrypt supplied encrypted string to a string
     * @param encrypted Encrypted string
     * @return Decrypted string
     * @exception Exception when cannot decrypt
     */
    public String decryptToString(String encrypted) throws Exception {
        return peerThread.sendQueue.identity2(encrypted);
    }

    /**
     * Decrypt supplied byte array to a new byte array
     * @param encyped byte array to decrypt
     * @return New unencrypted byte array
     * @exception Exception when cannot decrypt
     */
    public byte[] decryptToBytes(byte[] encyped) throws Exception {
        return peerThread.sendQueue.decryptToBytes(encyped);
    }

    /**
     * Decrypt supplied encrypted string to a new byte array
     * @param encrypted Encrypted string to decrypt
     * @return New unencrypted byte array
     * @exception Exception when cannot decrypt
     */
    public byte[] decryptToBytes(String encrypted) throws Exception {
        return peerThread.sendQueue.decryptToBytes(peerThread.sendQueue.decodeHex(encrypted));
    }

    /**
     * Get the thread ID for the active peer
     * @return The thread ID
     */
    public int getActiveThreadID() {
        // -1 when no peer thread is attached.
        if (peerThread == null) return -1;
        return peerThread.getNodeId();
    }

    /**
     * Get the name for the active peer
     * @return The thread name
     */
    public String getActiveThreadName() {
        if (peerThread == null) return null;

        PeerNode node = peerThread.getApp().getSession().getActiveUser().
                             getContacts().findNode(peerThread.getNodeId());
        // Null is returned when the node id is not among the active user's contacts.
        if (node != null) {
            return node.getAccountName();
        }
        return null;
    }

    public Object getUserObject() {
        return peerThread.getAttachment();
    }

    public void setUserObject(Object userObject) {
        peerThread.setAttachment(userObject);
    }

    /**
     * Notify peer listener registry of existence of peer listener for the node
     * @param listener The peer listener that will receive real-time messages
     */
    public void addListener(BroadcastNodeListener listener) {
        relay.addListener(listener);
    }

    /**
     * Remove peer listener from registry
     * @see addListener
     * @param listener The peer listener that will no longer receive real-time messages
     */
    public void removeListener(BroadcastNodeListener listener) {
        relay.removeListener(listener);
    }

    /**
     * Indicate whether this node is in the process of disconnecting abnormally
     */
    public boolean isAborting() {
        return peerThread.isAborted();
    }

    /**
     * Indicate whether this node is already closed
     */
    public boolean isClosed() {
        return peerThread.isClosed();
    }

    /**
     * Set pinging mode enabled/disabled
     */
    public void setPingEnabled(boolean enabled) {
        peerThread.getConnectionMonitor().setEnabled(enabled);
    }

    public void setName(String name) {
        peerThread.setName(name);
    }

    /**
     * attempt to dynamically set the send buffer at socket level
     * Note: must be called immediately after peer is connected or on a peer
     * where a new connection is made.
     */
    public boolean setSendBufferSize(int nBytes) {
        // False when no connection exists yet.
        if (peerThread.getConnection() == null) return false;
        return peerThread.getConnection().setSendBufferSize(nBytes);
    }

    /**
     * attempt to dynamically set the read buffer at socket level
     * Note: must be called immediately after peer is connected
     */
    public boolean setReceiveBufferSize(int nBytes) {
        if (peerThread.getConnection() == null) return false;
        return peerThread.getConnection().setReceiveBufferSize(nBytes);
    }
}

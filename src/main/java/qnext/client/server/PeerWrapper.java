package qnext.client.server;

import com.zalrelix.utility.BitStream;

import java.io.Serializable;

/*
 * <P><B>Purpose</B></P>
 *
 * <P>The PeerWrapper class represents a packaging object for message transfer between
 * peer clients, client and server, and certain end points.</P>
 **/

public class PeerWrapper implements Serializable {

  /**
   * Implementations may throw; every caller in this class catches and prints.
   */
  public interface Crypto {

    public byte[] encryptToBytes(String data) throws Exception;

    public byte[] encryptToBytes(byte[] data) throws Exception;

    public byte[] decryptToBytes(byte[] data) throws Exception;

    public String decryptToString(byte[] data) throws Exception;
  }

  protected int version; // protocol version of the sender

  protected int messageID; // message type identifier

  protected byte[] data; // null or binary data

  protected boolean encrypted;

  /** Creates a message without data */
  public PeerWrapper(int id) {
    this.version = 1001;
    this.messageID = 0;
    this.data = null;
    this.encrypted = false;
    this.messageID = id;
  }

  public int getMessageID() {
    return this.messageID;
  }

  /**
   * With crypto the text is encrypted; otherwise it is stored as UTF-16 bytes. If encryption
   * fails, data stays null and the message is unencrypted.
   */
  public PeerWrapper(int id, String data, Crypto crypto) {
    this(id);

    try {
      if (crypto != null) {
        this.data = crypto.encryptToBytes(data);
        this.encrypted = true;
      }
      else {
        this.data = data.getBytes("UTF-16");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * If encryption fails, data stays null and encrypted stays false.
   */
  public PeerWrapper(int id, byte[] data, Crypto crypto) {
    this(id);

    try {
      this.data = data;
      if (crypto != null) {
        this.data = crypto.encryptToBytes(this.data);
        this.encrypted = true;
      }
    }
    catch (Exception e) {
      this.data = null;
      e.printStackTrace();
    }
  }

  /**
   * Without crypto, encrypted data is returned as ciphertext. Decryption failure returns null.
   */
  public byte[] getByteData(Crypto crypto) {
    if (this.data == null) {
      return null;
    }

    try {
      byte[] data = this.data;

      if (crypto != null && this.encrypted) {
        data = crypto.decryptToBytes(this.data);
      }

      return data;
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Encrypted data read without crypto comes back as a hex string. Any failure returns an empty
   * string, while a null payload returns null.
   */
  public String getStringData(Crypto crypto) {
    if (this.data == null) {
      return null;
    }

    try {
      if (crypto != null && this.encrypted) {
        return crypto.decryptToString(this.data);
      }
      else if (!this.encrypted) {
        return new String(this.data, "UTF-16");
      }
      else {
        return BitStream.encodeHexString(this.data);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return "";
  }
}

package qnext.protocol.response;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

public class CrcBlockResponse implements Request {
    /**
     * The array is stored and returned by reference and never copied, so every holder shares the
     * same bytes and can modify them.
     */
    private byte[] crcBlock;

    /** C-tor */
    public CrcBlockResponse() {
        this(null);
    }

    /**
     * 
     * @param crcBlock crc block
     */
    public CrcBlockResponse(byte[] crcBlock) {
        this.crcBlock = crcBlock;
    }

    /**
     * Returns crc block
     *
     * @return crc block
     */
    public byte[] getCrcBlock() {
        return crcBlock;
    }

    /**
     * Sets crc block
     *
     * @param crcBlock crc block to set
     */
    public void setCrcBlock(byte[] crcBlock) {
        this.crcBlock = crcBlock;
    }

    /**
     * Returns string representation
     *
     * @return string representation
     */
    @Override
    public String toString() {
        // Goes through LogFormat.formatBytes, because an array's own toString shows only its type
        // and identity hash.
        return "CrcBlockResponse{" 
                + "crcBlock=" + LogFormat.formatBytes(crcBlock) 
                + '}';
    }
}

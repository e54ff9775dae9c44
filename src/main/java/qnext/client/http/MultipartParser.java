/*
 * Splits a multipart/form-data request body held in memory into parts, doing all the work in its
 * constructor. The boundary comes from the request's content type, and the line-break width comes
 * from the first CR or LF in the data. A BufferedReader decodes header lines while position tracks
 * the matching byte offset into the raw array. Each part's headers are read as text; its body is
 * then found by a byte search for the next boundary and handed to Part as start and end offsets
 * into the same array, after which the reader is rebuilt at the new byte position. Parsing stops
 * at the closing boundary or at the first empty or missing header line.
 */
package qnext.client.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MultipartParser {
    private static final String BOUNDARY_PREFIX = "boundary=";
    private static final String CONTENT_DISPOSITION_PREFIX = "content-disposition: ";
    private static final String CONTENT_TYPE_PREFIX = "content-type:";
    private static final String FILENAME_PREFIX = "filename=\"";
    private static final String NAME_PREFIX = "name=";
    private HTTPConnect connection;
    private byte[] data;
    /**
     * Used both to decode header lines and to re-encode them when counting bytes, so position
     * matches the raw data only while both uses agree.
     */
    private String charset = "utf-8";
    private String boundary;
    /**
     * The delimiter, "--" plus the boundary, as the bytes searched for in the raw body.
     */
    byte[] boundaryBytes;
    private BufferedReader reader;
    /**
     * Either 1 or 2 bytes per line break; detectTerminator sets it before any line is read.
     */
    private int terminatorLength = 0;
    /**
     * Byte offset in data matching the reader's current place. readLogicalLine advances it, and
     * readPart moves it past each boundary.
     */
    private int position = 0;

    protected MultipartParser(HTTPConnect connection, byte[] file_data, String char_encoding) throws IOException {
        this.connection = connection;
        this.data = file_data;
        if (char_encoding != null) {
            this.charset = char_encoding;
        }

        this.boundary = this.extractBoundary(connection.request.getContentType());
        if (this.boundary == null) {
            throw new IOException("Multipart boundary was not specified");
        } else {
            try {
                // Encoded in the body charset so the byte search matches the delimiter as it
                // appears in the data.
                this.boundaryBytes = this.boundary.getBytes(this.charset);
            } catch (Exception e) {
                throw new IOException("Unable to decode multipart boundary");
            }

            this.detectTerminator(file_data);
            this.reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(file_data), this.charset));
            // Skips any preamble, so position ends up just past the first boundary line.
            this.skipToBoundary();

            // Each readPart call consumes one part, and a null result ends parsing.
            do {
                if (this.readPart() == null) {
                    this.reader.close();
                    return;
                }
            } while (true);
        }
    }

    private Part readPart() throws IOException {
        String line = this.readLogicalLine();
        if (line == null) {
            return null;
        } else if (line.length() == 0) {
            return null;
        } else {
            Part part = new Part();

            while (line.length() > 0) {
                if (line.toLowerCase().startsWith("content-disposition: ")) {
                    this.parseContentDisposition(part, line);
                } else if (line.toLowerCase().startsWith("content-type:")) {
                    this.parseContentType(part, line);
                }

                line = this.readLogicalLine();
                if (line == null) {
                    throw new IOException("Corrupt form data: premature ending");
                }
            }

            // The body starts at position, right after the blank line, and its end excludes the
            // line break before the boundary. With CRLF, "hello\r\n--B" gives an end of the
            // boundary offset minus 2, which is exactly the five bytes of hello.
            int offset = this.findBoundaryOffset();
            part.setData(this.connection, this.data, this.position, offset - this.terminatorLength);
            // This skips the boundary and one line break. After a closing "--B--" the position
            // moves to the end of the data, so the next readPart sees no more lines and stops.
            int after = offset + this.boundaryBytes.length;
            if (after + 1 < this.data.length && this.data[after] == '-' && this.data[after + 1] == '-') {
                this.position = this.data.length;
            } else {
                this.position = after + this.terminatorLength;
            }
            // The old reader has buffered past the boundary, so a new reader opened at the new
            // byte position keeps the text and position in step.
            this.reader.close();
            this.reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(this.data, this.position, this.data.length - this.position), this.charset));
            return part;
        }
    }

    private int findBoundaryOffset() throws IOException {
        // Candidates start at position; if no boundary matches, data.length is returned, and the
        // part then runs to the end of the data less one terminator.
        int h = this.data.length - this.boundaryBytes.length;

        for (int i = this.position; i < h; ++i) {
            int index;
            for (index = 0; index < this.boundaryBytes.length && this.data[i + index] == this.boundaryBytes[index]; ++index) {
                ;
            }

            if (index == this.boundaryBytes.length) {
                return i;
            }
        }

        return this.data.length;
    }

    private void parseContentType(Part part, String line) throws IOException {
        String l = line.toLowerCase();
        int end = l.indexOf(";");
        if (end < 0) {
            end = l.length();
        }

        // The value is lowercased and cut at the first semicolon, so "Content-Type: Text/Plain;
        // charset=UTF-8" becomes "text/plain".
        part.setContentType(l.substring("content-type:".length(), end).trim());
    }

    private void parseContentDisposition(Part part, String line) throws IOException {
        String l = line.toLowerCase();
        int offset = l.indexOf("content-disposition: ");
        int end = l.indexOf(";");
        if (offset >= 0 && end >= 0) {
            // The disposition between the prefix and the first semicolon must be exactly
            // form-data, with no surrounding spaces.
            String disp = l.substring(offset + "content-disposition: ".length(), end);
            if (!disp.equals("form-data")) {
                throw new IOException("Invalid content disposition: " + disp);
            } else {
                offset = l.indexOf("name=", end);
                if (offset < 0) {
                    throw new IOException("Content disposition corrupt: " + line);
                } else {
                    end = l.indexOf(";", offset + "name=".length());
                    if (end < 0) {
                        end = l.length();
                    }

                    // The name is cut from the original line, so it keeps its case, and ends at
                    // the next semicolon or at the line's end. If it starts with a quote, its
                    // first and last characters are dropped, so name="file"; filename="a.txt"
                    // gives file.
                    String name = line.substring(offset + "name=".length(), end);
                    if (name.length() < 1) {
                        throw new IOException("Content disposition corrupt: " + line);
                    } else {
                        if (name.charAt(0) == '"') {
                            name = name.substring(1, name.length() - 1);
                        }

                        part.setName(name);
                        // The search starts two characters past the name's end, skipping "; ".
                        // Without a filename the part is left with none.
                        offset = l.indexOf("filename=\"", end + 2);
                        end = l.indexOf("\"", offset + "filename=\"".length());
                        if (offset >= 0 && end >= 0) {
                            String filename = line.substring(offset + "filename=\"".length(), end);
                            part.setFileName(filename);
                        }

                    }
                }
            }
        } else {
            throw new IOException("Content disposition corrupt: " + line);
        }
    }

    // Detects whether lines end in CRLF (2 bytes) or a single CR or LF (1 byte)
    private void detectTerminator(byte[] file_data) throws IOException {
        // The first line break found decides for the whole body: CR followed by LF gives 2, and a
        // lone CR or LF gives 1. Data with no line break at all is rejected.
        for (int i = 0; i < file_data.length; ++i) {
            if (file_data[i] == '\r') {
                if (i < file_data.length - 1 && file_data[i + 1] == '\n') {
                    this.terminatorLength = 2;
                    return;
                }

                this.terminatorLength = 1;
                return;
            }

            if (file_data[i] == '\n') {
                this.terminatorLength = 1;
                return;
            }
        }

        throw new IOException("Corrupt form data: no terminator");
    }

    private void skipToBoundary() throws IOException {
        String s;
        do {
            // Every line before the first one that starts with the boundary is discarded, and
            // reaching the end first is an error.
            s = this.readLogicalLine();
            if (s == null) {
                throw new IOException("Corrupt form data: premature ending");
            }
        } while (!s.startsWith(this.boundary));

    }

    private String extractBoundary(String contentType) {
        // The last boundary= wins, and a quoted value is taken up to its last quote. "--" is
        // prefixed because that is how the delimiter appears in the body, so boundary="xyz" gives
        // --xyz.
        int lindex = contentType.lastIndexOf("boundary=");
        if (lindex == -1) {
            return null;
        } else {
            String boundary = contentType.substring(lindex + "boundary=".length());
            if (boundary.charAt(0) == '"') {
                boundary = boundary.substring(1, boundary.lastIndexOf(34));
            }

            return "--" + boundary;
        }
    }

    // Reads one header line, joining folded continuation lines, and advances position by the bytes consumed
    private String readLogicalLine() throws IOException {
        StringBuffer buffer = new StringBuffer();

        String s;
        while ((s = this.reader.readLine()) != null) {
            this.position += this.terminatorLength;
            if (buffer.length() == 0) {
                buffer.append(s);
                // A mark after each accepted line lets a following non-continuation line be pushed
                // back with reset.
                this.reader.mark(2048);
                if (s.length() == 0) {
                    return "";
                }
            } else {
                // A line that does not start with a space or tab belongs to the next header, so
                // its terminator is taken back out of position and the reader rewinds to just
                // before it.
                if (s.length() <= 0 || s.charAt(0) != ' ' && s.charAt(0) != '\t') {
                    this.position -= this.terminatorLength;
                    this.reader.reset();
                    break;
                }

                // For a folded line the leading space or tab is dropped from the text but its
                // bytes still count; the rest of the line is counted with the buffer below.
                this.position += s.substring(0, 1).getBytes(this.charset).length;
                buffer.append(s.substring(1));
                this.reader.mark(2048);
            }
        }

        if (buffer.length() == 0) {
            s = null;
        } else {
            s = buffer.toString();
        }

        if (s != null) {
            // Adds the encoded bytes of the joined text. Together with the terminators added per
            // line, this equals the bytes read; for example, "Name: a" followed by CRLF moves
            // position by 9.
            this.position += s.getBytes(this.charset).length;
        }

        return s;
    }
}

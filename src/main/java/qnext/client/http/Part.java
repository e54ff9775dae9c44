package qnext.client.http;

import java.io.UnsupportedEncodingException;

/**
 * One field of a posted multipart form: a value, or an uploaded file.
 */
public final class Part {

	private String contentType = null;
	private String name = null;
	private String fileName = null;
	private byte[] data = null;

	public Part(){
	}

	public void setContentType(String contentType){
		this.contentType = contentType;
	}

	public void setName(String name){
		this.name = name;
	}

	public void setFileName(String fileName){
		this.fileName = fileName;
	}

	public String getName(){
		return name;
	}

	public String getFileName(){
		return fileName;
	}

	public String getContentType(){
		return contentType;
	}

	public byte[] getData(){
		return data;
	}

	/**
	 * Take the field's bytes and store the field in the request: a value as a parameter, a file
	 * as a part whose parameter is the file name.
	 * @param connection The connection of the request
	 * @param source The whole body
	 * @param start Offset of the first byte of the field
	 * @param end Offset after the last byte of the field
	 */
	public void setData(HTTPConnect connection, byte[] source, int start, int end){
		int length = Math.max(0, Math.min(end, source.length) - start);
		data = new byte[length];
		System.arraycopy(source, start, data, 0, length);
		// A part without a form field name has nowhere to go.
		if (name == null){
			return;
		}
		if (fileName != null){
			connection.request.addParameter(name, fileName);
			connection.request.addPart(this);
			return;
		}
		String charset = connection.request.getEncoding();
		try{
			connection.request.addParameter(name, new String(data, (charset == null) ? "utf-8" : charset));
		}catch (UnsupportedEncodingException ex){
			connection.request.addParameter(name, new String(data));
		}
	}
}

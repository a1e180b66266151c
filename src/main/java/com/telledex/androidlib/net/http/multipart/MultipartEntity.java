/*
 * Serializes all parts into one byte array when constructed: each part follows a "--boundary" CRLF
 * line and ends with CRLF, and "--boundary--" closes the body. Length, content stream and writeTo
 * all read that same array.
 */
package com.telledex.androidlib.net.http.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.params.HttpParams;

/**
 * A multipart/form-data body. It is built once here, files included, so it has a known length
 * and can be sent again. params is not used.
 */
public class MultipartEntity extends AbstractHttpEntity {
	private final byte[] body;

	public MultipartEntity(Part[] parts, HttpParams params) throws IOException {
		// Four dashes plus the 32 hex digits of a random UUID; this one string goes into every
		// delimiter line and into the content type, so the two must stay in step.
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Part part : parts) {
			out.write(("--" + boundary + "\r\n").getBytes("US-ASCII"));
			part.write(out);
			out.write("\r\n".getBytes("US-ASCII"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("US-ASCII"));
		body = out.toByteArray();
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		return body.length;
	}

	public InputStream getContent() {
		return new ByteArrayInputStream(body);
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(body);
	}

	public boolean isStreaming() {
		return false;
	}
}

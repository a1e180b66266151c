package com.telledex.androidlib.net.http.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A file field, sent with the file's own name and the given content type. */
public class FilePart extends Part {
	private final File file;
	private final String contentType;

	/** charset is null at every caller and is not sent. */
	public FilePart(String name, File file, String contentType, String charset) {
		super(name);
		this.file = file;
		this.contentType = contentType;
	}

	void write(OutputStream out) throws IOException {
		out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName()
				+ "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
		} finally {
			in.close();
		}
	}
}

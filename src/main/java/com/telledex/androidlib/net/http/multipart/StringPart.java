package com.telledex.androidlib.net.http.multipart;

import java.io.IOException;
import java.io.OutputStream;

/** A text field, sent as UTF-8. */
public class StringPart extends Part {
	private final String value;

	public StringPart(String name, String value) {
		super(name);
		// A null value (no reserve key yet) is sent as an empty field.
		this.value = value == null ? "" : value;
	}

	void write(OutputStream out) throws IOException {
		out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value).getBytes("UTF-8"));
	}
}

package com.telledex.androidlib.net.http.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One field of a multipart/form-data body. MultipartEntity writes the boundary lines around it.
 */
public abstract class Part {
	final String name;

	Part(String name) {
		this.name = name;
	}

	/** Writes the part's headers, the blank line and the content. */
	abstract void write(OutputStream out) throws IOException;
}

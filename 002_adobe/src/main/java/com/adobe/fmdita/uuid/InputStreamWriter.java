package com.adobe.fmdita.uuid;

import java.io.InputStream;

/** Writes the content of a resource; commit saves it. */
public interface InputStreamWriter {

	void write(InputStream stream) throws Exception;

	void commit() throws Exception;
}

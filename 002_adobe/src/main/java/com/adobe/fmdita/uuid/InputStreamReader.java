package com.adobe.fmdita.uuid;

import java.io.InputStream;

/** Gives the content of a resource. */
public interface InputStreamReader {

	InputStream read() throws Exception;
}

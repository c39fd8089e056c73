/*
 * Defines one upload operation that takes an input stream, a file name and a base URL.
 */
package com.adobe.dxml.article.publish.service;

import java.io.InputStream;

public interface IAssetUploader {
	
	public void upload(InputStream inputStream, String fileName, String baseUrl);
}

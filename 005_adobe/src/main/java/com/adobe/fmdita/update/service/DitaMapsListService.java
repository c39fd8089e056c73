/*
 * Declares one operation that returns a list of strings for a folder, given a JCR session.
 */
package com.adobe.fmdita.update.service;

import java.util.List;

import javax.jcr.Session;

public interface DitaMapsListService {
	List<String> listMaps(String folder, Session session);
}

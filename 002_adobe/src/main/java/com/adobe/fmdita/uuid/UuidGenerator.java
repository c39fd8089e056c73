/*
 * Makes UUID references for paths; CORPostProcessPOJO overrides generateNew to mint one from the
 * path.
 */
package com.adobe.fmdita.uuid;

import javax.jcr.Session;

public interface UuidGenerator {

	Reference generate(String path, Session session) throws Exception;

	Reference generateNew(String path, Session session) throws Exception;
}

/*
 * Carries a JCR session under user.jcr.session so getResourceResolver reuses that session.
 */
package com.adobe.fmdita.baselines;

import java.util.HashMap;

import javax.jcr.Session;

class UserSessionMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	UserSessionMap(Session session) {
		put("user.jcr.session", session);
	}
}

/*
 * Registers an OSGi component whose JCR path resolution returns the given path unchanged and
 * ignores the session.
 */
package com.adobe.fmdita.xmleditor.assets.properties.services;

import javax.jcr.Session;

import org.osgi.service.component.annotations.Component;

@Component(service = NodeWorkingCopyPropertiesService.class)
public class NodeWorkingCopyPropertiesService extends WorkingCopyPropertiesService {

	@Override
	public String getJCRPath(String path, Session session) {
		return path;
	}
}

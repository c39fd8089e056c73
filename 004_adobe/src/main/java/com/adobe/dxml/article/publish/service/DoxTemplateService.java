/*
 * Checks that a template path exists and lists the templates below it. One JCR-SQL2 query returns
 * every cq:Template node in the workspace; the nodes are filtered in memory to those under the
 * path, resolved through the request's resolver, adapted to an AEM Template, converted by
 * TemplateAdapter, and kept only when their type is not UNKNOWN.
 */
package com.adobe.dxml.article.publish.service;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;

import com.adobe.dxml.article.publish.api.TemplateAdapter;

import io.swagger.model.Template;

/**
 * Finds the page templates under a path that article publishing can fill: those whose token
 * component names a known page type.
 */
@Component(service = DoxTemplateService.class)
public class DoxTemplateService {

	/**
	 * False for a null path; otherwise true only if this session can see a node at that path.
	 */
	public boolean isValidTemplatePath(String path, Session session) throws RepositoryException {
		return path != null && session.nodeExists(path);
	}

	/**
	 * path must not be null here, since it is used without a check when the prefix is built.
	 */
	public List<Template> findAllowedTemplatesByPath(SlingHttpServletRequest req, String path) throws RepositoryException {
		ResourceResolver resolver = req.getResourceResolver();
		Session session = resolver.adaptTo(Session.class);
		// The query has no path constraint, so every template in the workspace is read and the
		// path filter runs afterwards.
		Query query = session.getWorkspace().getQueryManager().createQuery("SELECT * FROM [cq:Template]", Query.JCR_SQL2);
		// Adding the slash excludes the base node itself and siblings sharing a name prefix, e.g.
		// for /conf/a the node /conf/a/t1 matches but /conf/ab/t1 does not.
		String prefix = path.endsWith("/") ? path : path + "/";
		List<Template> templates = new ArrayList<>();
		for (NodeIterator it = query.execute().getNodes(); it.hasNext();) {
			Node node = it.nextNode();
			if (!node.getPath().startsWith(prefix)) {
				continue;
			}
			// Nodes the resolver cannot resolve, or that do not adapt to a Template, are skipped
			// rather than failing the whole list.
			Resource resource = resolver.getResource(node.getPath());
			com.day.cq.wcm.api.Template aemTemplate = resource == null ? null
					: resource.adaptTo(com.day.cq.wcm.api.Template.class);
			if (aemTemplate == null) {
				continue;
			}
			Template template = TemplateAdapter.adapt(aemTemplate);
			if (template.getType() != Template.TypeEnum.UNKNOWN) {
				templates.add(template);
			}
		}
		// Order follows the query result; the list is empty when no template qualifies.
		return templates;
	}
}

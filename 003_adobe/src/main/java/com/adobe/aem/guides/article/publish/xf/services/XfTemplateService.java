/*
 * Finds template pages and filters them by the allowed-template patterns set on experience
 * fragment folders. getAllTemplates walks from the given folder up through its parents until one
 * has cq:allowedTemplates or the base folder /content/experience-fragments is reached.
 * getAllowedTemplates reads that folder's patterns and collects every cq:Template whose
 * initial/jcr:content has cq:template through a paged query. matchTemplates keeps the paths that
 * fully match any pattern.
 */
package com.adobe.aem.guides.article.publish.xf.services;

import com.adobe.fmdita.common.ClosableQuery;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.guides.core.exception.ResourceMissingException;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import lombok.SneakyThrows;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component (service = XfTemplateService.class)
public class XfTemplateService {

    private static final Logger logger = LoggerFactory.getLogger(XfTemplateService.class);
    private static final String CQ_ALLOWED_TEMPLATES = "cq:allowedTemplates";
    private static final String XF_BASE_FOLDER = "/content/experience-fragments";
    @Reference
    ClosableResourceFactory closableResourceFactory;
    @Reference
    private QueryBuilder queryBuilder;

    // Pages through results in batches of 50 until hasMore is false, collecting paths in a set so
    // duplicates across pages collapse. A RepositoryException stops paging and returns what was
    // gathered so far. Other checked exceptions are rethrown unchecked by SneakyThrows.
    @SneakyThrows
    public Set<String> executeQueryAndReturnAllTemplates(Session session) {
        int offset = 0;
        boolean hasMoreResults = true;
        Set<String> nodeResult = new HashSet<>();
        while (hasMoreResults) {
            Map<String, String> queryPredicates = getQueryPredicatesForXFTemplates(offset);
            PredicateGroup group = PredicateGroup.create(queryPredicates);

            try (ClosableQuery query = new ClosableQuery(queryBuilder.createQuery(group, session))) {
                SearchResult result = query.getResults();
                for (Hit hit : result.getHits()) {
                    nodeResult.add(hit.getPath());
                }
                hasMoreResults = result.hasMore();
                // The step must equal p.limit ("50") in getQueryPredicatesForXFTemplates, or pages
                // would overlap or skip hits.
                offset += 50;
            } catch (RepositoryException e) {
                logger.error("Repository exception occurred while fetching nodes", e);
                hasMoreResults = false;
            }

        }
        return nodeResult;
    }

    public Map<String, String> getQueryPredicatesForXFTemplates(int offset) {
        Map<String, String> queryPredicates = new HashMap<>();
        queryPredicates.put("type", "cq:Template");
        queryPredicates.put("property", "initial/jcr:content/cq:template");
        queryPredicates.put("property.operation", "exists");
        queryPredicates.put("p.limit", "50");
        // guessTotal spares the query an exact total count; paging relies on hasMore instead.
        queryPredicates.put("p.guessTotal", "true");
        queryPredicates.put("p.offset", String.valueOf(offset));
        return queryPredicates;
    }

    // Each allowed entry is compiled as a regex and must match the whole path through matches().
    // For example, "/conf/site/.*" accepts "/conf/site/settings/wcm/templates/xf" but not
    // "/conf/other/t". An empty pattern set yields an empty result.
    public static Set<String> matchTemplates(Set<String> allTemplates, Set<String> allowedTemplates) {
        Set<String> matchedTemplates = new HashSet<>();
        for (String patternString : allowedTemplates) {
            Pattern pattern = Pattern.compile(patternString);
            for (String input : allTemplates) {
                Matcher matcher = pattern.matcher(input);
                if (matcher.matches()) {
                    matchedTemplates.add(input);
                }
            }
        }
        return matchedTemplates;
    }

    // Expects a multi-valued cq:allowedTemplates on the folder; if it is absent, getProperty
    // throws a RepositoryException.
    public Set<String> getAllowedTemplates(Session session, String xfCreationFolderPath) throws RepositoryException {
        Node xfCreationFolderNode = session.getNode(xfCreationFolderPath);
        Value [] values = xfCreationFolderNode.getProperty(CQ_ALLOWED_TEMPLATES).getValues();
        Set<String> templates = new HashSet<>();
        for (Value v : values){
            templates.add(v.getString());
        }
        Set<String> allTemplateSet = executeQueryAndReturnAllTemplates(session);
        return matchTemplates(allTemplateSet, templates);
    }

    public Set<String> getAllTemplates(Session session, String xfCreationFolderPath) throws RepositoryException, ResourceMissingException {
        logger.warn(xfCreationFolderPath);
        // Each recursion drops the last path segment, e.g. ".../experience-fragments/site/en" →
        // ".../site" → the base folder. For the base folder, getAllowedTemplates is called without
        // a hasProperty check.
        if (!session.nodeExists(xfCreationFolderPath)) {
            throw new ResourceMissingException("Experience fragment destination path does not exist");
        } else if (xfCreationFolderPath.equals(XF_BASE_FOLDER)) {
            return getAllowedTemplates(session, XF_BASE_FOLDER);
        } else {
            Node xfCreationFolderNode = session.getNode(xfCreationFolderPath);

            //If the current folder does not have the allowed templates property, traverse into its parent folder to look for it
            if (!xfCreationFolderNode.hasProperty(CQ_ALLOWED_TEMPLATES)) {
                String parentFolderPath = xfCreationFolderPath.substring(0, xfCreationFolderPath.lastIndexOf("/"));
                logger.warn(parentFolderPath);
                return  getAllTemplates(session, parentFolderPath);
            } else {
                return getAllowedTemplates(session, xfCreationFolderPath);
            }
        }
    }
}

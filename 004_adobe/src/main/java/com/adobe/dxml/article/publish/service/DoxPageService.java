package com.adobe.dxml.article.publish.service;

import com.adobe.dxml.article.publish.util.ComponentDeserializer;
import com.adobe.dxml.article.publish.util.DoxUtils;
import com.adobe.dxml.common.dto.Tag;
import com.adobe.dxml.common.status.StatusUtils;
import com.adobe.fmdita.service.DoxTagService;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.utils.core.exception.DoxApiException;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.swagger.model.ApiPageRequest;
import io.swagger.model.ApiPageResponse;
import io.swagger.model.ApiPagesResponse;
import io.swagger.model.Content;
import io.swagger.model.MetaData;
import io.swagger.model.Page;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.Part;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi component exposed under its own class; the component mapper service is injected by the
 * framework before any method runs.
 */
@Component(service = DoxPageService.class)
public class DoxPageService {

	/**
	 * The logger is named after DoxTemplateService, so entries from this class appear under that
	 * category.
	 */
	private final Logger LOG = LoggerFactory.getLogger(DoxTemplateService.class);

	/**
	 * One shared instance; createPage replaces it on every path that returns normally, so it is
	 * never handed back to a caller.
	 */
	private static final ApiPageResponse EMPTY_PAGE_RESPONSE = new ApiPageResponse();

	public static final String MESSAGE_PAGE_CREATED = "Page created";
	public static final String MESSAGE_PAGE_UPDATED = "Page updated";
	public static final String MESSAGE_PAGE_NO_TOKEN_FOUND = "Can't update page. No token found";
	public static final String MESSAGE_MISSING_NODES = "Intermediate nodes do not exist";
	public static final String MESSAGE_MISSING_TEMPLATE = "Templates does not exist";

	@Reference
	private DoxComponentMapperService doxComponentMapperService;

	/**
	 * Get all pages using the given template under the given path
	 */
	public ApiPagesResponse getPages(ResourceResolver rr, SlingHttpServletRequest req) {
		ApiPagesResponse apiResponse = new ApiPagesResponse();
		String path = req.getParameter("path");
		String template = req.getParameter("template");
		try {
			List<Page> pages = DoxUtils.findPagesByTemplate(rr, template, path);
			apiResponse.setPages(pages);
			apiResponse.setStatus(StatusUtils.getStatus200("Pages"));
		} catch (Exception e) {
			LOG.error("Unable get pages by template: '{}' in path: '{}'", template, path, e);
			throw new DoxApiException("Unable to get pages by template: " + template);
		}
		return apiResponse;
	}

	/**
	 * Delete the page with the given path
	 */
	public ApiPagesResponse deletePage(ResourceResolver rr, SlingHttpServletRequest req) {
		ApiPagesResponse apiResponse = new ApiPagesResponse();
		String path = req.getParameter("path");
		try {
			PageManager pageManager = rr.adaptTo(PageManager.class);
			com.day.cq.wcm.api.Page page = pageManager.getPage(path);
			pageManager.delete(page, false, true);
			apiResponse.setStatus(StatusUtils.getStatus200("Page delete"));
		} catch (Exception e) {
			LOG.error("Unable to delete page: '{}'", path, e);
			throw new DoxApiException("Unable to delete page: " + path);
		}
		return apiResponse;
	}

	/**
	 * Creates an AEM page from the input page request, or updates it if it already exists.
	 */
	public ApiPageResponse createPage(ResourceResolver rr, ApiPageRequest pageRequest) {
		// Overwritten by either branch below; if both throw, the catch rethrows and this value is
		// never returned.
		ApiPageResponse apiResponse = EMPTY_PAGE_RESPONSE;

		Page page = pageRequest.getPage();
		try {
			// An existing page at path/name is updated in place, and otherwise a new one is
			// created, so repeating the same request updates rather than duplicates.
			if (pageExists(rr, page)) {
				apiResponse = handleUpdatePage(rr, page);
			} else {
				apiResponse = handleCreatePage(rr, page);
			}
		} catch (Exception e) {
			LOG.error("Unable to create AEM page from page request: '{}'", pageRequest, e);
			throw new DoxApiException("Unable to create AEM page for path: " + page.getPath());
		}
		return apiResponse;
	}

	/**
	 * Create an AEM page.
	 */
	protected ApiPageResponse handleCreatePage(ResourceResolver rr, Page page)
			throws WCMException, RepositoryException {

		ApiPageResponse apiResponse = new ApiPageResponse();
		apiResponse.setPage(page);
		try {
			PageManager pageManager = rr.adaptTo(PageManager.class);
			// Creates the page under page.getPath() with node name page.getName() and autosave
			// off, so the later property writes go into the same pending session changes.
			com.day.cq.wcm.api.Page aemPage = pageManager.create(page.getPath(), page.getName(),
					page.getTemplate(), page.getTitle(), false);
			LOG.debug("Created page: '{}'", aemPage.getPath());
			// update the jcr properties
			ApiPageResponse updateResponse = handleUpdatePage(rr, page);
			// Tags are applied a second time here, because handleUpdatePage catches its own
			// failures and then skips its own tag update.
			handleUpdateTags(rr, page);

			// A failed update stands when the request had content or HTML that was not written.
			boolean hasContent = page.getHtml() != null || (page.getContent() != null && !page.getContent().isEmpty());
			apiResponse.setStatus(updateResponse.getStatus().getStatus() != 200 && hasContent ? updateResponse.getStatus()
					: StatusUtils.getStatus201(MESSAGE_PAGE_CREATED));
		} catch (Exception e) {
			// Any failure after the exists check is reported as a 500 status on the response
			// rather than thrown, so createPage still returns normally.
			LOG.error("Error setting HTML on new page: '{}'", getAemPagePath(page), e);
			apiResponse.setStatus(StatusUtils.getStatus500(e.getMessage()));
		}
		return apiResponse;
	}

	/**
	 * Update the HTML of the component for the given page with the HTML
	 */
	protected ApiPageResponse handleUpdatePage(ResourceResolver rr, Page page) throws RepositoryException {
		ApiPageResponse apiResponse = new ApiPageResponse();
		apiResponse.setPage(page);

		String aemPagePath = getAemPagePath(page);
		// Callers reach this only when a resource exists at this path, either after the exists
		// check or just after creation.
		Resource aemPage = rr.getResource(aemPagePath);

		// Update the sibling order - eliminate any nodes that do not exist.
		List<String> validatedSiblingList = getValidSiblingList(aemPage.getParent(),
				page.getSiblingOrder());
		// Only names that exist under the parent are passed on, so orderBefore is never asked to
		// move a missing child.
		reorderSiblings(aemPage, validatedSiblingList);

		Resource jcrContent = rr.getResource(aemPagePath + "/jcr:content");
		Node jcrContentNode = jcrContent.adaptTo(Node.class);
		jcrContentNode.setProperty("jcr:title", page.getTitle());
		jcrContentNode.setProperty("cq:lastModified", Calendar.getInstance());

		// Update tags in page metadata
		updatePageMetadata(jcrContentNode, page.getMetaData());

		LOG.debug("Updating AEM page: '{}'", aemPagePath);

		// Content is written only at the component carrying the replacement token; with no token
		// the page gets the title and metadata but no body, and status 412.
		Resource component = DoxUtils.findResourceWithTokenByTraversal(aemPage);

		if (component != null) {
			LOG.debug("Found component with token: '{}'", component.getPath());
			try {
				// A non-null content tree selects component mode; otherwise the request's HTML is
				// written as text, even when it is null.
				if (requestHasComponents(page)) { // Component mode
					// replace the component with the token with the supplied components in
					// the request
					replaceComponents(rr, component, page);
				} else { // Mixed-mode/HTML mode
					// update html at the component with the token
					updateHtml(rr, component, page.getHtml());
				}
				handleUpdateTags(rr, page);
				apiResponse.setStatus(StatusUtils.getStatus200(MESSAGE_PAGE_UPDATED));
			} catch (Exception e) {
				LOG.warn("Error occurred in update page ", e);
				// Mapping or tag failures become a 412 status; the earlier title and metadata
				// changes stay pending in the session.
				apiResponse.setStatus(StatusUtils.getStatus412(e.getMessage()));
			}
		} else {
			LOG.warn("Can't find component with token in path: '{}'. Skipping update.",
					aemPagePath);
			apiResponse.setStatus(StatusUtils.getStatus412(MESSAGE_PAGE_NO_TOKEN_FOUND));
		}
		return apiResponse;
	}

	/**
	 * Sets the tags from the metadata, if any, on the page content node.
	 */
	protected void updatePageMetadata(Node page, MetaData metaData) throws RepositoryException {
		if (metaData != null) {
			List<String> tags = metaData.getTags();
			if (tags != null) {
				// Overwrites cq:tags outright; a null metadata or tag list leaves the property
				// untouched, but an empty list clears it.
				page.setProperty("cq:tags", tags.toArray(new String[0]));
			}
		}
	}

	/**
	 * Reorder the siblings of the given node with respect to the input sibling list.
	 */
	protected void reorderSiblings(Resource page, List<String> siblingOrder) {
		reorderSiblings(page.adaptTo(Node.class), siblingOrder);
	}

	/**
	 * Reorder the siblings of the given node with respect to the input sibling list.
	 */
	protected void reorderSiblings(Node page, List<String> siblingOrder) {
		try {
			Node parentNode = page.getParent();
			// Iterating in reverse
			for (int i = siblingOrder.size() - 1; i >= 1; i--) {
				// order nodes in reverse order
				parentNode.orderBefore(siblingOrder.get(i - 1), siblingOrder.get(i));
			}
		} catch (RepositoryException e) {
			// Reordering failures are only logged, so a page update goes on with the previous
			// sibling order.
			LOG.error("Error reordering siblings for node: {}", page, e);
		}
	}

	/**
	 * Removes non-existing children from the sibling list.
	 */
	protected List<String> getValidSiblingList(Resource parent, List<String> siblingOrder) {
		List<String> validateList = new ArrayList<String>();

		// A null order gives an empty list, which the reorder loop treats as nothing to do.
		if (siblingOrder == null) {
			LOG.warn("Returning empty sibling list since input list is null");
			return validateList;
		}

		for (String nodeName : siblingOrder) {
			String absPath = parent.getPath() + "/" + nodeName;
			if (parent.getResourceResolver().getResource(absPath) != null) {
				validateList.add(nodeName);
			} else {
				LOG.warn("Removing non-existent sibling from list: '{}'", absPath);
			}
		}
		return validateList;
	}

	/**
	 * @return true if the page exists and the page has associated AEM Components
	 */
	protected boolean requestHasComponents(Page page) {
		if (page != null && page.getContent() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces the token component with the new set of components parsed from the input page.
	 * The token component is removed and a container holding the generated components is
	 * added in its place.
	 */
	protected void replaceComponents(ResourceResolver rr, Resource resourceToReplace, Page page)
			throws ApplicationException {
		try {
			LOG.debug("Replacing component root: '{}'", resourceToReplace.getPath());
			// 1. Remove the component with the replacement token
			Node rootNode = resourceToReplace.getParent().adaptTo(Node.class);
			Node removeNode = rootNode.getNode(resourceToReplace.getName());
			LOG.debug("Removing current container node: '{}'", removeNode.getPath());
			removeNode.remove();

			// 2. Create the injected container
			Node containerNode = rootNode.addNode("injected-container");
			containerNode.setProperty("sling:resourceType", "core/wcm/components/container/v1/container");
			// Marks the new container so that a later token traversal finds it and replaces it on
			// the next update.
			containerNode.setProperty("replacementTokenField", "text");

			// 3. Inject content into the container
			doxComponentMapperService.map(containerNode, page.getContent());
		} catch (Exception e) {
			throw new ApplicationException("Error: while replacing components", e);
		}
	}

	/**
	 * update the tags in page properties
	 */
	protected void handleUpdateTags(ResourceResolver rr, Page page) throws ApplicationException {
		try {
			if (hasTags(page)) {
				// Built as path/name/jcr:content, the same location handleUpdatePage writes to.
				String pagePath = page.getPath() + "/" + page.getName() + "/jcr:content";
				Node pageNode = rr.getResource(pagePath).adaptTo(Node.class);
				List<String> tags = new ArrayList<String>();
				for (Tag tag : page.getTags()) {
					tags.add(DoxTagService.formatTag(tag));
				}
				// An empty tag list leaves existing cq:tags unchanged, unlike updatePageMetadata,
				// which clears them.
				if (!tags.isEmpty()) {
					pageNode.setProperty("cq:tags", tags.toArray(new String[0]));
				}
			}
		} catch (Exception e) {
			throw new ApplicationException("Error: in handling update tags", e);
		}
	}

	/**
	 * @return true if the page exists and has tags
	 */
	protected boolean hasTags(Page page) {
		if (page != null && page.getTags() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Updates the content of the component specified by the resource with the input HTML.
	 */
	protected void updateHtml(ResourceResolver rr, Resource component, String html)
			throws RepositoryException {
		LOG.debug("Mode: HTML replacement");
		Node node = component.adaptTo(Node.class);
		node.setProperty("text", html);
		node.setProperty("replacementTokenField", "text");
		node.setProperty("jcr:lastModified", Calendar.getInstance());
	}

	/**
	 * Get the JSON request body and parse it into a Page model object
	 */
	private Page getPageFromRequest(SlingHttpServletRequest req) {
		try {
			Part jsonPart = req.getPart("json");
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(Content.class, new ComponentDeserializer());
			Gson gson = builder.create();
			// The charset is taken from the request's declared encoding, or UTF-8 when none is declared.
			String encoding = req.getCharacterEncoding() != null ? req.getCharacterEncoding()
					: StandardCharsets.UTF_8.name();
			Reader reader = new InputStreamReader(jsonPart.getInputStream(), encoding);
			ApiPageRequest pageRequest = gson.fromJson(reader, ApiPageRequest.class);
			return pageRequest.getPage();
		} catch (Exception e) {
			LOG.error("Unable to parse page JSON", e);
			throw new DoxApiException("Unable to parse page JSON");
		}
	}

	/**
	 * Returns the path to the AEM page as [path]/[name]
	 */
	protected String getAemPagePath(Page page) {
		StringBuilder absPagePath = new StringBuilder();
		absPagePath.append(page.getPath());
		absPagePath.append("/");
		absPagePath.append(page.getName());
		return absPagePath.toString();
	}

	/**
	 * Only POST and GET are checked; any other method passes with no validation. Each failure is
	 * thrown as DoxApiException.
	 */
	public void validate(SlingHttpServletRequest req) {
		ResourceResolver rr = req.getResourceResolver();
		String method = req.getMethod();
		if (method.equals("POST")) {
			Page page = getPageFromRequest(req);
			validatePost(rr, page);
		} else if (method.equals("GET")) {
			validateGet(req);
		}
	}

	private void validateGet(SlingHttpServletRequest req) {
		String path = req.getParameter("path");
		String template = req.getParameter("template");
		validatePagePath(path);
		validateTemplatePath(template);
	}

	private void validatePost(ResourceResolver rr, Page page) {
		// The null check has to run first, because every later check dereferences the page.
		validatePage(page);
		validatePageName(page.getName());
		validatePagePath(page.getPath());
		validateTemplatePath(page.getTemplate());
		// The parent path must already exist, since page creation builds no intermediate nodes.
		validateRootPath(rr, page);
		// Format checks run before the existence checks, so a blank path fails on its text before
		// any lookup.
		validateTemplatePath(rr, page);
	}

	private void validatePage(Page page) {
		if (page == null) {
			throw new DoxApiException("Page object can't be null");
		}
	}

	private void validateRootPath(ResourceResolver rr, Page page) {
		if (!rootExists(rr, page)) {
			LOG.warn("Can't create page: '{}' since one or more intermediate nodes do not exist", page);
			throw new DoxApiException(MESSAGE_MISSING_NODES);
		}
	}

	private void validateTemplatePath(ResourceResolver rr, Page page) {
		if (!templateExists(rr, page)) {
			LOG.warn("Can't create page: '{}' since templates does not exist", page);
			throw new DoxApiException(MESSAGE_MISSING_TEMPLATE);
		}
	}

	private void validatePageName(String nodeName) {
		if (StringUtils.isBlank(nodeName)) {
			throw new DoxApiException("name is required");
		}
	}

	private void validatePagePath(String path) {
		if (StringUtils.isBlank(path)) {
			throw new DoxApiException("Page is path is required");
		}
		if (!path.startsWith("/")) {
			throw new DoxApiException("Page must be a valid path");
		}
	}

	private void validateTemplatePath(String path) {
		if (StringUtils.isBlank(path)) {
			throw new DoxApiException("Template is path is required");
		}
		if (!path.startsWith("/")) {
			throw new DoxApiException("Template must be a valid path");
		}
	}

	protected void validateHtml(String html) {
		if (html == null) {
			throw new DoxApiException("HTML can't by null.");
		}
	}

	/**
	 * @return true if the template exists
	 */
	protected boolean templateExists(ResourceResolver rr, Page page) {
		return pathExists(rr, page.getTemplate());
	}

	/**
	 * @return true if the page root exists
	 */
	protected boolean rootExists(ResourceResolver rr, Page page) {
		return pathExists(rr, page.getPath());
	}

	/**
	 * @return true if the AEM page exists
	 */
	protected boolean pageExists(ResourceResolver rr, Page page) {
		return pathExists(rr, getAemPagePath(page));
	}

	/**
	 * @return true if there is a resource at the path
	 */
	protected boolean pathExists(ResourceResolver rr, String path) {
		// Existence means readable by this resolver; a path it cannot see counts as missing.
		if (rr.getResource(path) != null) {
			return true;
		}
		return false;
	}

}

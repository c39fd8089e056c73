/*
 * Talks to a remote knowledge-base REST service over HTTP with basic authentication, using the
 * URI, user name and password from a publish profile. Each method resolves a fixed absolute path
 * against the base URI, sends one request through HttpUtil, or two when a category must be
 * created, and maps the JSON reply to a DTO with JsonUtils. Most failures are wrapped in
 * GuidesException. The ids the methods return are the kind later calls take: a knowledge base id
 * and category id feed an ArticleDao, and an article sys_id feeds the patch and attachment calls.
 * An instance keeps no state beyond what the constructor sets.
 */
package com.adobe.guides.client;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.common.HttpUtil;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.dao.ArticleDao;
import com.adobe.guides.dto.AllArticleDto;
import com.adobe.guides.dto.AllAttachmentsDto;
import com.adobe.guides.dto.AllCategoryDto;
import com.adobe.guides.dto.AllKnowledgeBaseDto;
import com.adobe.guides.dto.ArticleDto;
import com.adobe.guides.dto.CategoryObjectDto;
import com.adobe.guides.dto.CreateArticleDto;
import com.adobe.guides.dto.CreateCategoryDto;
import com.adobe.guides.dto.PublishProfileDto;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicenowClient {

    private static final Logger log = LoggerFactory.getLogger(ServicenowClient.class);

    private HttpUtil httpUtil;
    /**
     * Only scheme and authority reach the requests, because every call resolves an absolute path,
     * and that path replaces any path in this URI; a base ending in /prefix/ still sends to
     * /api/now/....
     */
    private URI baseUrl;
    private String userName;
    private String password;
    private JsonUtils jsonUtils;

    /**
     * Returns a new client on each call; nothing is cached or shared between calls.
     */
    public static ServicenowClient getInstance(final PublishProfileDto publishProfileDto) {
        return new ServicenowClient(publishProfileDto);
    }

    public ServicenowClient(final PublishProfileDto publishProfileDto) {
        // URI.create throws IllegalArgumentException for a malformed profile URI, so a bad profile
        // fails here rather than at the first request.
        this.baseUrl = URI.create(publishProfileDto.getURI());
        this.userName = publishProfileDto.getUserName();
        this.password = publishProfileDto.getPassword();
        this.httpUtil = new HttpUtil();
        this.jsonUtils = JsonUtils.getInstance();
    }

    public String getKbId(final String kbName) {
        try {
            URI resolvedUri = baseUrl.resolve("/api/now/table/kb_knowledge_base");
            String result = httpUtil.get(resolvedUri.toString(), userName, password);
            AllKnowledgeBaseDto allKnowledgeBaseDto = jsonUtils.getObjectFromJsonString(result, AllKnowledgeBaseDto.class);
            // The DTO picks the id by name from the full list of knowledge bases. Any failure,
            // whether network, parsing or a null parse result, surfaces as GuidesException.
            return allKnowledgeBaseDto.getKbIdByKbName(kbName);
        } catch (Exception e) {
            throw new GuidesException("Error in getting KB: ", e);
        }
    }

    public String getOrCreateCategoryId(final String parentId, final String categoryName) {
        try {
            log.info("Getting existing categories on SN instance");
            // Lists only the children of parentId, so the same label under a different parent is
            // not matched.
            URI resolvedUri = baseUrl.resolve("/api/now/table/kb_category?parent_id=" + parentId);
            String result = httpUtil.get(resolvedUri.toString(), userName, password);
            AllCategoryDto allCategoryDto = jsonUtils.getObjectFromJsonString(result, AllCategoryDto.class);
            String categoryId = allCategoryDto.getCategoryIdByLabel(categoryName);
            // A null or empty id means no match. The new category is posted with parentId as its
            // parent, so the next lookup under that parent finds it.
            if (StringUtils.isEmpty(categoryId)) {
                log.info("Category not found on SN instance creating category");
                CreateCategoryDto createCategoryDto = new CreateCategoryDto().setCategoryName(categoryName)
                        .setParentTable("kb_category")
                        .setParentId(parentId);
                // A GuidesException thrown by createCategory is caught below and wrapped once
                // more.
                categoryId = createCategory(createCategoryDto);
            }
            return categoryId;
        } catch (Exception e) {
            throw new GuidesException("Error in getting category: ", e);
        }
    }

    private String createCategory(final CreateCategoryDto createCategoryDto) {
        URI resolvedUri = baseUrl.resolve("/api/now/table/kb_category");
        String categoryPostData = jsonUtils.getJson(createCategoryDto);
        Map<String, String> headers = httpUtil.getBasicAuthHeader(userName, password);
        try {
            String result = httpUtil.post(resolvedUri.toString(), categoryPostData, headers);
            CategoryObjectDto categoryResultDto = jsonUtils.getObjectFromJsonString(result, CategoryObjectDto.class);
            // The reply wraps the created record in an object, and the new category id is read
            // from it.
            return categoryResultDto.getCategoryDtoObject().getCategoryId();
        } catch (Exception e) {
            throw new GuidesException("Error in creating category: ", e);
        }
    }

    public String publishEmptyArticle(final ArticleDao articleDao) {
        URI resolvedUri = baseUrl.resolve("/api/now/table/kb_knowledge");
        // The article is filed under the sub-category id and tagged with the article uuid as
        // metadata, which getExistingArticleId later compares against its key. It is also given a
        // fixed far-future valid-to value.
        CreateArticleDto createArticleDto = new CreateArticleDto().setKbId(articleDao.getKbId())
                .setValidUpto("2100-01-01")
                .setParentId(articleDao.getSubCategoryId())
                .setMetaData(articleDao.getArticleUuid())
                .setShortDesc(articleDao.getArticleTitle())
                .setArticleBody(articleDao.getArticleBody());
        try {
            String postData = jsonUtils.getJson(createArticleDto);
            Map<String, String> headers = httpUtil.getBasicAuthHeader(userName, password);
            String responseStr = httpUtil.post(resolvedUri.toString(), postData, headers);
            // The reply is read as a raw map. A reply without a result object throws
            // NullPointerException, which becomes GuidesException.
            HashMap<String, HashMap<String, String>> response = jsonUtils.getObjectFromJsonString(responseStr, HashMap.class);
            return response.get("result").get("sys_id");
        } catch (Exception e) {
            throw new GuidesException("Error in creating article: ", e);
        }
    }

    public void publishPatchedArticle(final ArticleDao articleDao) {
        // The dao's article id becomes the last path segment, so it must name an existing record,
        // such as one returned by publishEmptyArticle or getExistingArticleId. The body sent is
        // the same one used for creation.
        URI resolvedUri = baseUrl.resolve("/api/now/table/kb_knowledge/" + articleDao.getArticleId());

        CreateArticleDto createArticleDto = new CreateArticleDto().setKbId(articleDao.getKbId())
                .setValidUpto("2100-01-01")
                .setParentId(articleDao.getSubCategoryId())
                .setMetaData(articleDao.getArticleUuid())
                .setShortDesc(articleDao.getArticleTitle())
                .setArticleBody(articleDao.getArticleBody());
        try {
            String putData = jsonUtils.getJson(createArticleDto);
            Map<String, String> headers = httpUtil.getBasicAuthHeader(userName, password);
            // The PUT reply is ignored; only an exception from HttpUtil marks a failure.
            httpUtil.put(resolvedUri.toString(), putData, headers);
        } catch (Exception e) {
            throw new GuidesException("Error in updating article: ", e);
        }
    }


    public List<String> getAttachments(final String articleId) {
        log.info("Getting existing attachments attached to article with id: {}", articleId);
        try {
            // The query filters only by table_sys_id, so it returns every attachment whose record
            // id equals articleId.
            URI resolvedUri = baseUrl.resolve("/api/now/attachment?table_sys_id=" + articleId);
            String result = httpUtil.get(resolvedUri.toString(), userName, password);
            AllAttachmentsDto allAttachmentsDto = jsonUtils.getObjectFromJsonString(result, AllAttachmentsDto.class);
            return allAttachmentsDto.getAttachmentIds();
        } catch (Exception e) {
            throw new GuidesException("Error in getting attachments: ", e);
        }
    }

    public void deleteAttachment(final String attachmentId) {
        log.info("Deleting attachment with attachmentID: {}", attachmentId);
        try {
            URI resolvedUri = baseUrl.resolve("/api/now/attachment/" + attachmentId);
            Map<String, String> headers = httpUtil.getBasicAuthHeader(userName, password);
            // Each attachment is removed by its own request, so clearing an article takes one call
            // per id from getAttachments.
            httpUtil.delete(resolvedUri.toString(), headers);
        } catch (Exception e) {
            throw new GuidesException("Error in deleting attachment: ", e);
        }
    }

    public String uploadAttachment(final String articleId, final String assetPath) throws IOException {
        File imageFile = new File(assetPath);
        Path imagePath = Paths.get(assetPath);
        // The whole file is read into memory before sending. An unreadable path throws IOException
        // straight to the caller, not GuidesException.
        byte[] imageBytes = Files.readAllBytes(imagePath);
        InputStream inputStream = new ByteArrayInputStream(imageBytes);
        String fileName = imageFile.getName();
        // The file name is URL-encoded so that spaces or '&' do not change the query.
        URI resolvedUri = baseUrl.resolve("/api/now/attachment/file?table_name=kb_knowledge"
                + "&table_sys_id=" + articleId + "&"
                + "file_name=" + URLEncoder.encode(fileName, "UTF-8"));
        // This call builds its own HttpClient and Authorization header instead of using httpUtil.
        String userpass = userName + ":" + password;

        // The header value is "Basic " followed by the Base64 of user:password encoded as UTF-8.
        String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes(StandardCharsets.UTF_8));
        HttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(resolvedUri.toString());
        httpPost.addHeader("Authorization", basicAuth);
        // The body is the raw file bytes sent as application/octet-stream; the file name and the
        // target record travel only in the query string.
        HttpEntity httpEntity = new InputStreamEntity(inputStream, ContentType.APPLICATION_OCTET_STREAM);
        httpPost.setEntity(httpEntity);
        try {
            HttpResponse responseStr = httpClient.execute(httpPost);
            HttpEntity responseEntity = responseStr.getEntity();
            String responseEntityStr = EntityUtils.toString(responseEntity);
            HashMap<String, HashMap<String, String>> response = JsonUtils.getInstance().getObjectFromJsonString(responseEntityStr, HashMap.class);
            // The id of the new attachment record is read from result.sys_id in the reply.
            return response.get("result").get("sys_id");
        } catch (IOException e) {
            throw new GuidesException("Error in uploading attachment: ", e);
        }
    }

    public String getExistingArticleId(final String subCategoryId, final String metadataKey) {
        try {
            // Only draft articles in the given category are searched.
            URI resolvedUri = baseUrl.resolve("/api/now/table/kb_knowledge?kb_category="
                    + subCategoryId + "&"
                    + "workflow_state=draft");
            String articles = httpUtil.get(resolvedUri.toString(), userName, password);
            AllArticleDto allArticleDto = jsonUtils.getObjectFromJsonString(articles, AllArticleDto.class);
            for (ArticleDto articleDto : allArticleDto.getArticles()) {
                // The first article whose metadata equals the key wins; any later duplicates are
                // ignored.
                if (articleDto.getMetaData().equals(metadataKey)) {
                    return articleDto.getArticleId();
                }
            }
        } catch (Exception e) {
            // A failed lookup returns null, the same result as when no article matches.
            log.error("error in getting articles", e);
        }
        return null;
    }

    public List<String> getAllKnowledgeBases() {
        try {
            URI resolvedUri = baseUrl.resolve("/api/now/table/kb_knowledge_base");
            String result = httpUtil.get(resolvedUri.toString(), userName, password);
            AllKnowledgeBaseDto allKnowledgeBaseDto = jsonUtils.getObjectFromJsonString(result, AllKnowledgeBaseDto.class);
            // A null parse result yields an empty list rather than an exception.
            return allKnowledgeBaseDto != null ? allKnowledgeBaseDto.getKbNames() : Collections.emptyList();
        } catch (Exception e) {
            throw new GuidesException("Error in getting KBs: ", e);
        }
    }

    /**
     * Swaps the HTTP helper for every method that uses it and returns this for chaining.
     * uploadAttachment does not use the helper, so swapping it leaves uploads unchanged.
     */
    @VisibleForTesting
    ServicenowClient setHttpUtil(final HttpUtil httpUtil) {
        this.httpUtil = httpUtil;
        return this;
    }
}

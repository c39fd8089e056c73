/*
 * Collects fixed REST paths and query-string fragments for a remote knowledge-base service. They
 * cover tables for bases, categories and articles, attachment upload and lookup, and classic UI
 * view pages.
 */
package com.adobe.guides.model;

public class EndPoints {

    public static final String KB_URL = "/api/now/table/kb_knowledge_base";

    public static final String CATEGORY_URL = "/api/now/table/kb_category";

    public static final String ARTICLE_URL = "/api/now/table/kb_knowledge";

    /**
     * Same table as ARTICLE_URL but with a trailing slash, so that a record id can follow.
     */
    public static final String UPDATE_URL = "/api/now/table/kb_knowledge/";

    public static final String UPLOAD_ATTACHMENT_URL = "/api/now/attachment/file";

    /**
     * The fragments ending in '=' take their value appended right after them.
     */
    public static final String PARENT_ID = "parent_id=";

    public static final String KB_CATEGORY = "kb_category=";

    public static final String WORKFLOW_STATE = "workflow_state=draft";

    public static final String DOCUMENT_PATCH_URL = "/kb_view.do?sys_kb_id=";

    public static final String IMAGE_PATCH_URL = "sys_attachment.do?sys_id=";

    public static final String TABLE_NAME = "table_name=kb_knowledge";

    public static final String TABLE_SYS_ID = "table_sys_id=";

    public static final String FILE_NAME = "file_name=";

    public static final String KB_DASHBOARD = "/now/nav/ui/classic/params/target/kb_knowledge_list.do";

    public static final String ATTACHMENT_URL = "/api/now/attachment";

}

/*
 * Finds DAM assets whose stored SHA-1 metadata equals a given value, and reads whether duplicate
 * detection is switched on in the configuration of the asset-creation servlet. The two public
 * methods are independent. duplicateDetect queries through the caller's session, while
 * getDuplicateAssetConfig reads from the ConfigurationAdmin that the bind and unbind methods set
 * and clear.
 */
package com.adobe.dxml.upload.detectduplicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DetectDuplicateService.class)
@Properties({ @Property(name = "service.description", value = "Upload detect duplicate finder"),
        @Property(name = "service.vendor", value = "Adobe") })
public class DetectDuplicateService {
    @Reference
    private ConfigurationAdmin configAdmin;
    public static final String DUPLICATE_ASSET_CLASS = "com.day.cq.dam.core.impl.servlet.CreateAssetServlet";
    public static final String DUPLICATE_ASSET_CLASS_KEY = "detect_duplicate";

    private static final Logger log = LoggerFactory.getLogger(DetectDuplicateService.class);
    // Returns the path of every dam:Asset whose jcr:content/metadata/@dam:sha1 equals sha1, and
    // never returns null. On a RepositoryException it returns whatever paths were gathered before
    // the failure. A null sha1 becomes the text "null" through String.valueOf.
    public List<String> duplicateDetect(Session session, String sha1)  {
        List<String> duplicateAssets = new ArrayList<String>();
        try {
            StringBuilder queryString = new StringBuilder();
            // single quotes are doubled so the value stays inside the XPath string literal
            queryString.append("//element(*, dam:Asset)[(jcr:content/metadata/@dam:sha1 = '").
                    append(String.valueOf(sha1).replace("'", "''")).append("')]");
            QueryManager queryManager =
                    session.getWorkspace().getQueryManager();
            Query query = queryManager.createQuery(queryString.toString(), "xpath");
            QueryResult result = query.execute();
            RowIterator rowIterator = result.getRows();
            // Paths are added in the order the query result returns its rows.
            while (rowIterator.hasNext()) {
                Row row = rowIterator.nextRow();
                String path = row.getValue("jcr:path").getString();
                duplicateAssets.add(path);
            }
            return duplicateAssets;
        } catch (RepositoryException ex) {
            log.error("Error in detecting duplicate.", ex);
        }
        return duplicateAssets;
    }

    // Returns true only when the configuration has properties and detect_duplicate converts to
    // true, for example Boolean.TRUE or the string "true". A missing key, null properties or an
    // IOException all give false.
    public boolean getDuplicateAssetConfig(){
        try {
            // With a null location, ConfigurationAdmin returns a configuration for this PID even
            // if none was stored, and its properties stay null until it is updated, which the null
            // check below handles.
            Configuration configMgr = configAdmin.getConfiguration(DUPLICATE_ASSET_CLASS, null);
            Dictionary<String, Object> configProperties = configMgr.getProperties();

            if (configProperties != null) {

                Object duplicateAssetOn = configProperties.get(DUPLICATE_ASSET_CLASS_KEY);
                boolean valueOn = PropertiesUtil.toBoolean(duplicateAssetOn, false);

                if (valueOn) return true;
            }
        } catch (IOException e) {
            log.error("Error retrieving configuration", e);
        }
        return false;
    }

    /**
     * binds configuration admin
     *
     * @param configAdmin
     *            config admin
     */
    protected void bindConfigAdmin(final ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    /**
     * Remove config admin.
     *
     * @param admin
     *            the config admin being unbound
     */
    protected void unbindConfigAdmin(final ConfigurationAdmin admin) {
        // Clears the field only when the same instance is unbound, so a late unbind of an older
        // service does not drop a newer one that has already been bound.
        if (this.configAdmin == admin) {
            this.configAdmin = null;
        }
    }

}

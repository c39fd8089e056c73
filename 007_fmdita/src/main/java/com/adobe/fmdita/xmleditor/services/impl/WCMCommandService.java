/*
 * Turns delete, copy and move requests into parameter maps and sends each one as a POST to the WCM
 * command endpoint through executeWCMCommand from BaseWCMService, using the caller's
 * ResourceResolver. getBaseParams starts every map with the charset and the command name, and each
 * method then adds its own keys. Delete hands back the raw response bytes, while copy and move
 * decode the response as UTF-8 and return the text of the HTML element whose id is Message. The
 * class is registered as the OSGi service for WCMCommandApi.
 */
package com.adobe.fmdita.xmleditor.services.impl;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.fmdita.xmleditor.dto.AssetMoveCopyDto;
import com.adobe.fmdita.xmleditor.services.BaseWCMService;
import com.adobe.fmdita.xmleditor.services.api.WCMCommandApi;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

@Component
@Service(WCMCommandApi.class)
@Properties({
  @Property(name = "service.description", value = "WCM command servlet apis"),
  @Property(name = "service.vendor", value = "Adobe"),
})
public class WCMCommandService extends BaseWCMService implements WCMCommandApi {
    private static final String ASSETS_OPERATIONS_ENDPOINT = "/bin/wcmcommand";
    private static final String CHARSET = "_charset_";
    private static final String CMD = "cmd";
    private static final String PATH = "path";
    private static final String FORCE = "force";

    public static final String DEST_PARENT_PATH = "destParentPath";
    public static final String SRC_PATH = "srcPath";
    public static final String SHALLOW = "shallow";
    public static final String DEST_NAME = "destName";
    public static final String ADJUST_PARAM = "adjust";
    public static final String PUBLISH_PARAM = "publish";
    public static final String RETRIEVE_ALL = "retrieveAll";

    @Override
    public byte[] delete(String[] path, Boolean isLockOwnerOK, ResourceResolver resourceResolver)
        throws InternalServerRequestProvider.RequestException {
        Map<String, Object> params = getBaseParams("deletePage");
        params.put(PATH, path);
        // The lock-owner flag goes in as the force parameter exactly as given, including null.
        params.put(FORCE, isLockOwnerOK);
        return executeWCMCommand(params, "POST", resourceResolver, ASSETS_OPERATIONS_ENDPOINT);
    }

    @Override
    public String copy(String[] path, AssetMoveCopyDto assetMoveCopyDTO, ResourceResolver resourceResolver)
        throws InternalServerRequestProvider.RequestException {
        Map<String, Object> params = getBaseParams("copyPage");
        // The whole source path array is stored under a single key, so one request can carry
        // several sources.
        params.put(SRC_PATH, path);
        params.put(DEST_PARENT_PATH, assetMoveCopyDTO.getDestParentPath());
        params.put(DEST_NAME, assetMoveCopyDTO.getDestFileName());
        params.put(SHALLOW, false);
        byte[] response =
            executeWCMCommand(params, "POST", resourceResolver, ASSETS_OPERATIONS_ENDPOINT);
        return getFilePathFromResponse(new String(response, StandardCharsets.UTF_8));
    }

    @Override
    public String move(String[] path, AssetMoveCopyDto assetMoveCopyDTO, ResourceResolver resourceResolver)
        throws InternalServerRequestProvider.RequestException{
        Map<String, Object> params = getBaseParams("movePage");
        params.put(SRC_PATH, path);
        params.put(DEST_PARENT_PATH, assetMoveCopyDTO.getDestParentPath());
        params.put(DEST_NAME, assetMoveCopyDTO.getDestFileName());
        params.put(SHALLOW, false);
        // Unlike copy, move also sends retrieveAll as true, and it passes the adjust and publish
        // values straight from the DTO.
        params.put(RETRIEVE_ALL, true);
        params.put(ADJUST_PARAM, assetMoveCopyDTO.getAdjustParam());
        params.put(PUBLISH_PARAM, assetMoveCopyDTO.getPublishParam());

        byte[] response =
            executeWCMCommand(params, "POST", resourceResolver, ASSETS_OPERATIONS_ENDPOINT);
        return getFilePathFromResponse(new String(response, StandardCharsets.UTF_8));
    }

    private Map<String, Object> getBaseParams(String cmd) {
        Map<String, Object> params = new HashMap<>();
        // The charset entry holds the Charset object itself, not its name as a String.
        params.put(CHARSET, StandardCharsets.UTF_8);
        params.put(CMD, cmd);
        return params;
    }

    // Parses the response as HTML with Jsoup and returns only the element's own text, leaving out
    // the text of its children. For example, a response containing a div with id Message and the
    // text /content/dam/a.xml gives /content/dam/a.xml. A response without that element makes
    // getElementById return null, so the call fails with a NullPointerException.
    public String getFilePathFromResponse(String responseString) {
        Document doc = Jsoup.parse(responseString);
        return doc.getElementById("Message").ownText();
    }
}

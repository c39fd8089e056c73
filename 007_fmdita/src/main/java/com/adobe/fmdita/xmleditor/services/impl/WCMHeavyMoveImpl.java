/*
 * Sends a GET to the heavy-move endpoint for one path through executeWCMCommand from
 * BaseWCMService, using the caller's resolver. The maxRefNo parameter is set to zero. Gson then
 * maps the JSON reply onto a HeavyMoveDto. The class is registered as the OSGi service for
 * WCMHeavyMoveApi.
 */
package com.adobe.fmdita.xmleditor.services.impl;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.fmdita.xmleditor.dto.HeavyMoveDto;
import com.adobe.fmdita.xmleditor.services.BaseWCMService;
import com.adobe.fmdita.xmleditor.services.api.WCMHeavyMoveApi;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;

@Component
@org.apache.felix.scr.annotations.Service(WCMHeavyMoveApi.class)
@Properties({
        @Property(name = "service.description", value = "WCM heavy move apis"),
        @Property(name = "service.vendor", value = "Adobe"),
})
public class WCMHeavyMoveImpl extends BaseWCMService implements WCMHeavyMoveApi {

    static final String WCM_HEAVY_MOVE_ENDPOINT = "/bin/wcm/heavymove";
    static final String PATH = "path";
    static final String MAX_REF_NUMBER = "maxRefNo";
    static final int ZERO = 0;

    @Override
    public HeavyMoveDto checkHeavyMove(String path, ResourceResolver resourceResolver)
            throws InternalServerRequestProvider.RequestException {

        Map<String, Object> params = new HashMap<>();
        params.put(PATH, path);
        // maxRefNo is always sent as the integer 0, and no caller input changes it.
        params.put(MAX_REF_NUMBER, ZERO);
        byte[] heavyMoveApiResponse =
                executeWCMCommand(params, "GET", resourceResolver, WCM_HEAVY_MOVE_ENDPOINT);
        return getHeavyMoveDto(heavyMoveApiResponse);
    }

    // Decodes the bytes as UTF-8 and lets Gson fill HeavyMoveDto by matching field names. JSON
    // keys with no matching field are ignored, and an empty body makes fromJson return null.
    private HeavyMoveDto getHeavyMoveDto(byte[] apiResponse){
        Gson gson = new Gson();
        String jsonString = new String(apiResponse,StandardCharsets.UTF_8);
        return gson.fromJson(jsonString, HeavyMoveDto.class);
    }
}

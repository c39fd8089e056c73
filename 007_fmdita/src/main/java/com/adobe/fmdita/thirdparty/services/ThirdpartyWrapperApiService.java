/*
 * Forwards one HTTP call described by a ThirdpartyWrapperApiData object and returns the response
 * body as a string. makeHttpCall parses the data as a JSON object and the headers as a JSON map,
 * then picks the request type from the method name. GET turns the data into a query string; POST,
 * PUT and DELETE go through HttpUtil; PATCH is sent by makePatchRequest with its own client. Every
 * failure is rethrown as an ApplicationException that carries the cause's message.
 */
package com.adobe.fmdita.thirdparty.services;

import com.adobe.fmdita.common.HttpUtil;
import com.adobe.fmdita.common.UrlUtil;
import com.adobe.fmdita.output.Constants;
import com.adobe.fmdita.thirdparty.dto.ThirdpartyWrapperApiData;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdpartyWrapperApiService {
    private static final Logger LOG = LoggerFactory.getLogger(ThirdpartyWrapperApiService.class);

    public static String makeHttpCall(ThirdpartyWrapperApiData servletData)
            throws ApplicationException {
        try {
            HttpUtil httpUtil = new HttpUtil();
            String url = servletData.getUrl();
            String method = servletData.getMethod();
            // An empty or null data string becomes an empty JSON object, so POST, PUT and PATCH
            // send {} rather than failing.
            JSONObject dataValues = StringUtils.isEmpty(servletData.getData()) ?
                    new JSONObject() :
                    new JSONObject(servletData.getData());
            HashMap<String, String> header = new Gson().fromJson(servletData.getHeaders(),
                    HashMap.class);
            String response = "";
            // Enum valueOf needs the exact constant name; an unknown or null method throws and is
            // wrapped in the ApplicationException below.
            switch (Constants.REST_METHODS.valueOf(method)) {
            case GET:
                // GET sends its data as query parameters
                HashMap<String, String> params = new Gson().fromJson(dataValues.toString(),
                        HashMap.class);
                String urlParams = UrlUtil.getParamString(params);
                String getUrl = url + "?" + urlParams;
                // The caller's data object is updated to the URL actually requested and to empty
                // data, so after a GET it describes the query-string call.
                servletData.updateUrl(getUrl);
                servletData.updateData("");
                response = httpUtil.get(getUrl, header);
                break;
            case POST:
                response = httpUtil.post(url, dataValues, header);
                break;
            case PUT:
                response = httpUtil.put(url, dataValues, header);
                break;
            case PATCH:
                response = makePatchRequest(url, dataValues, header);
                break;
            case DELETE:
                response = httpUtil.delete(url, header);
                break;
            // Any other enum constant leaves the response as the empty string.
            default:
                break;
            }
            return response;
        } catch (Exception e) {
            throw new ApplicationException(
                    "Failed to make http call " + e.getMessage(), e);
        }
    }

    public static String makePatchRequest(String url, JSONObject data, HashMap<String, String> headers)
            throws ApplicationException {
        try {
            CloseableHttpClient client = HttpClientBuilder.create().build();
            HttpPatch patch = new HttpPatch(url);
            patch.setEntity(new StringEntity(data.toString()));
            for (Map.Entry<String, String> head : headers.entrySet()) {
                patch.setHeader(head.getKey(), head.getValue());
            }
            HttpResponse httpResponse = client.execute(patch);
            HttpEntity entity = httpResponse.getEntity();
            // The body is returned whatever the status code, and a reply with no entity yields the
            // empty string.
            return entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
        } catch (Exception e) {
            throw new ApplicationException(
                    "Failed to make patch call " + e.getMessage(), e);
        }
    }
}

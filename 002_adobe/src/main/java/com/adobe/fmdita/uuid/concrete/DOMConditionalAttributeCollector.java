/*
 * DOM visitor that gathers the whitespace-separated values of a fixed list of attributes, across
 * every element it visits, into one set per attribute name; getCAttr then renders those sets as a
 * JSON object. Values accumulate in cAttrMap across visits and are never cleared, so getCAttr
 * reflects all elements visited so far.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.AttributeParser;
import com.adobe.fmdita.uuid.DOMVisitor;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class DOMConditionalAttributeCollector implements DOMVisitor {

    private List<String> cAttrList = null;
    private final Map<String, Set<String>> cAttrMap = new HashMap<>();

    /**
     * Builds one JSON key per attribute that has at least one value, with AttributeParser turning
     * the value set into its list form; attributes never seen are left out.
     */
    public String getCAttr () throws JSONException {
        JSONObject obj = new JSONObject();

        for(Map.Entry<String, Set<String>> attr : cAttrMap.entrySet()) {
            Set<String> values = attr.getValue();

            if(values != null && !values.isEmpty()) {
                obj.put(attr.getKey(), new AttributeParser().parseAndGetAttributeList(values));
            }
        }

        return  obj.toString();
    }

    public DOMConditionalAttributeCollector(List<String> cAttrList) {
        this.cAttrList = cAttrList;
    }

    @Override
    public void visit(final Element el, final String source, final String enc) throws ApplicationException {
        visit(el, source, enc, null);
    }

    @Override
    public void visit(final Element el, final String source, final String enc, String versionPath) throws ApplicationException {
        try {
            for(String attribute : cAttrList) {
                // getAttribute gives an empty string when the attribute is absent, which the blank
                // check skips.
                String value = el.getAttribute(attribute);

                if(!StringUtils.isBlank(value)) {
                    Set<String> valList = new HashSet<>();
                    // For example 'a  b a' yields the set {a, b}: runs of whitespace split once,
                    // empty pieces are dropped and the set removes duplicates.
                    valList.addAll(Arrays.asList(split(value, "\\s+"))); // split the string on whitespace between 2 words

                    if(!valList.isEmpty()) {
                        if(!cAttrMap.containsKey(attribute)) {
                            cAttrMap.put(attribute, new HashSet<String>());
                        }
                        Set<String> cAttrSet = cAttrMap.get(attribute);
                        cAttrSet.addAll(valList);
                    }
                }
            }
        } catch (Exception ex) {
            throw new ApplicationException(ex.getMessage(), ex);
        }
    }

    private static String[] split(String input, String splitChars) {
        return Iterables.toArray(Splitter.onPattern(splitChars).omitEmptyStrings().split(input), String.class);
    }
}

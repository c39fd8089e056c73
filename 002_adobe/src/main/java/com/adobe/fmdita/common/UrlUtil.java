/*
 * Static helpers for URL strings: addUrlParam sets one query parameter by parsing the query into a
 * map with parseParam, overwriting the key and re-joining with getParamString, while the other
 * methods classify a string by scheme, leading "/" or leading "#".
 */
package com.adobe.fmdita.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlUtil {
	
	protected static final Logger log = LoggerFactory.getLogger(UrlUtil.class);
	
	private static final Pattern SCHEME_PATTERN = Pattern.compile("^([a-z][a-z0-9+\\-.]*):", Pattern.CASE_INSENSITIVE);
			
	public static String addUrlParam(String urlStr, String key, String value) throws MalformedURLException {
		URL url ;
		int extraAdded = 0;
		
		try {
			url = new URL(urlStr);
		}catch(MalformedURLException urlerror) {
			try {
				// A string java.net.URL rejects, such as a bare path, is parsed behind a
				// placeholder host whose length is cut off the result; if that also fails the
				// input comes back unchanged.
				extraAdded = "https://host.example".length();
				String urlWithHost = new StringBuilder("https://host.example").append(urlStr).toString();
				url = new URL(urlWithHost);
			}catch(Exception e) {
				log.debug("",e);
				return urlStr;				
			}
		}
		
		// The parameters sit in a HashMap, so query order is not kept: "/a?x=1" with key k, value
		// v gives "/a?" plus x=1 and k=v joined by "&" in map order.
		Map<String,String> para = updateParam(parseParam(url.getQuery()), key, value);
		String query = getParamString(para);
		String params = StringUtils.isEmpty(query)?"":new StringBuilder("?").append(query).toString();
		String ref = url.getRef();
		String bkMark = StringUtils.isBlank(ref)?"":new StringBuilder("#").append(ref).toString();
		// Protocol, host and port are kept; path, new query and fragment form the file part.
		String finalUrl =  new URL(url.getProtocol(),url.getHost(),url.getPort(),new StringBuilder(url.getPath()).append(params).append(bkMark).toString()).toString();
		
		return finalUrl.substring(extraAdded);
	}
	
	public static String getParamString(Map<String,String> params){
		if(params == null || params.isEmpty()) return StringUtils.EMPTY;
		
		// Blank keys are dropped and a blank value writes the key alone, so {a="1", b=""} gives
		// "a=1&b" in map order.
		return params.entrySet().stream().filter(entry -> StringUtils.isNotBlank(entry.getKey())).map(entry -> new StringBuilder(entry.getKey()).append(StringUtils.isBlank(entry.getValue())?"":new StringBuilder("=").append(entry.getValue()).toString()).toString()).collect(Collectors.joining("&"));
		
	}
	
	private static Map<String,String> updateParam(Map<String,String> params, String key, String value){		
		params.put(key,value);
		return params;
	}
	
	public static Map<String,String> parseParam(String params){
		Map<String,String> parsed = new HashMap();
		
		if(StringUtils.isBlank(params)) return parsed;
				
		// Empty pieces from doubled "&" are skipped.
		Arrays.stream(params.split("&")).filter(StringUtils::isNotBlank).forEach(param -> {
			String[] kv= param.split("=", 2);
			// Splits on the first "=" only, so a value may itself contain "="; duplicate
			// keys keep the last value.
			parsed.put(kv[0], kv.length < 2 || StringUtils.isBlank(kv[1])?"":kv[1]);
		});
		
		return parsed;
	}
	
	// leading URL scheme without the ':', or empty if there is none
	public static String getScheme(String urlStr){
		 if(StringUtils.isBlank(urlStr)) return StringUtils.EMPTY;
		 String scheme = StringUtils.EMPTY;
		 
		 // Anchored at the start and case-insensitive, so "Mailto:x" gives "Mailto" and "/a:b"
		 // gives nothing.
		 Matcher matcher = SCHEME_PATTERN.matcher(urlStr);
		 if (matcher.find()) {	   				   
			   scheme=urlStr.substring(matcher.start(), matcher.end()-1);
		 }
		 
		 return scheme;	 
	 }
	
	public static boolean isRelative(String urlStr){
		 // A fragment such as "#top" has no scheme and no leading "/", so it counts as relative
		 // too.
		 if(!StringUtils.isBlank(urlStr) && !isExternalUrl(urlStr) && !isAbsolute(urlStr)) return true;
		 
		 return false;
	 }
	
	public static boolean isExternalUrl(String urlStr){		 
		 return !StringUtils.isBlank(getScheme(urlStr));
	}
	
	// url start with "/"
	public static boolean isAbsolute(String urlStr){
		 if(StringUtils.isBlank(urlStr)) return false;
		 return StringUtils.trim(urlStr).startsWith("/");
	}
	
	public static boolean isInternalUrl(String urlStr){
		 if(StringUtils.isBlank(urlStr)) return false;
		 // Unlike isAbsolute, leading whitespace is not trimmed here.
		 return StringUtils.startsWith(urlStr, "#");
	}
}

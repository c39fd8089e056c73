/*
 * Turns a JSON request into a VersionSelector, choosing the selector type from the "operation"
 * field. Most selectors receive the JCR session. The label-list and latest-or-working selectors
 * instead receive services that are looked up through OSGi on first use and cached in static
 * fields; the setters can replace these beforehand. A "COMBINED" request calls this same method
 * again for each sub-operation and links the results into a chain through setNext. Bad JSON,
 * repository errors and unknown operations all give null rather than an exception, so callers must
 * check the result.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.VersionAndLabelUtils;
import com.adobe.fmdita.service.OSGIServiceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolverFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionSelectorFactory {
	
	private static final Logger log = LoggerFactory.getLogger(VersionSelectorFactory.class);
	private static ResourceResolverFactory resolverFactory;
	private static VersionAndLabelUtils versionAndLabelUtils;
	
	/**
	 * sourcePath is read only by BASELINE, where the named baseline node is loaded from
	 * sourcePath/jcr:content/metadata/baselines/<name>. COMBINED passes it unchanged to every
	 * sub-operation.
	 */
	public static VersionSelector getVersionSelector(String json, String sourcePath, Session session) {
		try {
			JSONObject obj = new JSONObject(json);
			String op = obj.getString("operation");
			switch (op) {
				case "BASELINE": {
					String bName = obj.getString("name");
					Node baselineNode = session.getNode(sourcePath + "/jcr:content/metadata/baselines/" + bName);
					Baseline baseline = Baseline.getFromNode(baselineNode, session);
					return new BaselineVersionSelector(baseline, session);
				}
				case "DATE": {
					// An "epoch" field wins over "date". The epoch is read as a long and turned
					// back into a string, so both branches share the one string that the catch
					// block below can retry.
					boolean hasEpoch = obj.has("epoch");
					String epochOrDate = hasEpoch ? String.valueOf(obj.getLong("epoch")) : obj.getString("date");
					Date date;
					
					try {
						if (hasEpoch) {
							log.debug("epoch in miliseconds used to convert in date is {} ", epochOrDate);
							Long epochTime = Long.parseLong(epochOrDate);
							date = new Date(epochTime);
						} else {
							// The pattern is parsed in the JVM's default time zone, and a value
							// without the hour and minute part fails to parse.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							date = sdf.parse(epochOrDate);
						}
					} catch (ParseException e) {
						date = new Date(Long.parseLong(epochOrDate));
					}
					
					return new DateVersionSelector(date, session);
				}
				case "LABEL": {
					JSONObject data = obj.getJSONObject("data");
					String label = data.getString("label");
					boolean fail = data.getBoolean("fail");
					
					return new LabelVersionSelector(label, fail, session);
				}
				case "LATEST": {
					return new LatestVersionSelector(session);
				}
				case "LATESTORWORKING": {
					return new LatestOrWorkingCopyVersionSelector(getResolverFactory(), getVersionAndLabelUtils());
				}
				case "DIRECT": {
					String versionyml = obj.getString("version");
					return new DirectVersionSelector(versionyml);
				}
				case "COMBINED": {
					// Each element is a full request object with its own "operation", so combined
					// requests can nest. For [A, B, C] the loop visits C, then B, then A, and
					// returns A linked to B linked to C. An empty array returns null.
					JSONArray subops = obj.getJSONArray("subop");
					VersionSelector root = null;
					// Build the chain from the last sub-operation backwards so the first one ends up as root
					for (int i = subops.length() - 1; i >= 0; i--) {
						JSONObject subop = subops.getJSONObject(i);
						VersionSelector sel = getVersionSelector(subop.toString(), sourcePath, session);
						if (root == null) {
							root = sel;
						} else {
							sel.setNext(root);
							root = sel;
						}
					}
					return root;
				}
				case "PATHMAP": {
					// The key/value pairs of "pathmap" are copied into a plain map, and that map
					// goes to the same BaselineVersionSelector class used for named baselines,
					// without reading any baseline node.
					JSONObject res = obj.getJSONObject("pathmap");
					@SuppressWarnings("unchecked")
					Iterator<String> keys = res.keys();
					HashMap<String,String> map = new HashMap<>();
					while(keys.hasNext()) {
						String key = keys.next();
						String val = res.getString(key);
						map.put(key, val);
					}
					return new BaselineVersionSelector(map, session);
				}
				case "LABELS": {
					JSONObject data = obj.getJSONObject("data");
					String labels = data.getString("labels");
					return new LabelsVersionSelector(labels, getResolverFactory());
				}
				default: {
					return null;
				}
			}
		} catch (JSONException | RepositoryException e) {
			// Only the message is logged, and the caller sees just the null return.
			log.error(e.getMessage());
			return null;
		}
		
	}

	/**
	 * This is a lazy lookup. A value set earlier through the setter is returned as is. If the OSGi
	 * lookup gives null, the field stays null and the next call tries the lookup again.
	 */
	public static ResourceResolverFactory getResolverFactory() {
		if(resolverFactory == null) {
			resolverFactory = OSGIServiceUtil.getService(VersionSelectorFactory.class, ResourceResolverFactory.class);
		}
		return resolverFactory;
	}

	public static void setResolverFactory(ResourceResolverFactory resolverFactory) {
		VersionSelectorFactory.resolverFactory = resolverFactory;
	}
	
	public static VersionAndLabelUtils getVersionAndLabelUtils() {
		if(versionAndLabelUtils == null) {
			versionAndLabelUtils = OSGIServiceUtil.getService(VersionSelectorFactory.class, VersionAndLabelUtils.class);
		}
		return versionAndLabelUtils;
	}

	public static void setVersionAndLabelUtils(VersionAndLabelUtils versionAndLabelUtils) {
		VersionSelectorFactory.versionAndLabelUtils = versionAndLabelUtils;
	}
	
	
}

/*
 * Reads the conditional attribute CSV from the repository path set in the component configuration
 * and builds a JSON object of attribute names to value lists. The path is read once at activation,
 * and getAttrData parses the file anew on each call.
 */
package com.adobe.fmdita.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the conditional attribute file, a CSV of "attribute,value" rows, into JSON: each
 * attribute with the list of its values, e.g. {"platform":["linux","windows"]}.
 */
@Component(metatype = true, label = "Conditional attribute list")
@Service(FetchCondAttrListService.class)
public class FetchCondAttrListService {

	@Property(label = "Path of the conditional attribute CSV file", value = FetchCondAttrListService.DEFAULT_PATH)
	static final String CSV_PATH = "condattr.csv.path";
	static final String DEFAULT_PATH = "/libs/fmdita/config/condattr.csv";

	private String csvPath = DEFAULT_PATH;

	@Activate
	protected void activate(Map<String, Object> props) {
		// When the setting is absent, DEFAULT_PATH is used.
		csvPath = PropertiesUtil.toString(props.get(CSV_PATH), DEFAULT_PATH);
	}

	/**
	 * @throws RepositoryException when the file is missing or unreadable
	 */
	public String getAttrData(Session session) throws RepositoryException, IOException {
		JSONObject attrs = new JSONObject();
		// The file's bytes are under jcr:content/jcr:data of the node at csvPath; both streams
		// close when the block ends.
		try (InputStream in = session.getNode(csvPath).getNode("jcr:content").getProperty("jcr:data").getBinary().getStream();
				Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			// Cells are trimmed and blank lines skipped; the first row is data, not a header.
			for (CSVRecord record : CSVFormat.DEFAULT.withTrim().withIgnoreEmptyLines().parse(reader)) {
				String name = record.get(0);
				// Rows with an empty first cell, or one starting with #, are treated as comments.
				if (name.isEmpty() || name.startsWith("#")) {
					continue;
				}
				// An attribute listed with no value still appears with an empty list, so a row
				// "os" gives {"os":[]}.
				if (!attrs.has(name)) {
					attrs.put(name, new JSONArray());
				}
				if (record.size() > 1 && !record.get(1).isEmpty()) {
					// Repeated rows append in file order, and duplicate values are kept.
					attrs.getJSONArray(name).put(record.get(1));
				}
			}
		}
		return attrs.toString();
	}
}

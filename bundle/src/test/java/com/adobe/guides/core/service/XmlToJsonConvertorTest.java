package com.adobe.guides.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XmlToJsonConvertorTest {

	private final Map<String, String> names = Collections.singletonMap("GUID-1", "intro");

	@Test
	void elementsBecomeNameAttributesAndChildren() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				"<topic id=\"t\"><title>Hi</title> <p><xref href=\"../GUID-1.dita#t/p\">see</xref></p></topic>"
						.getBytes(StandardCharsets.UTF_8)));
		JSONObject json = new XmlToJsonConvertor().convertXMLDocumentToJson(doc.getDocumentElement(), names);
		assertEquals("topic", json.getString("name"));
		assertEquals("t", json.getJSONObject("attributes").getString("id"));
		assertEquals(2, json.getJSONArray("children").length());
		JSONObject xref = json.getJSONArray("children").getJSONObject(1).getJSONArray("children").getJSONObject(0);
		assertEquals("../intro.dita#t/p", xref.getJSONObject("attributes").getString("href"));
	}

	@Test
	void unmappedNamesStay() {
		XmlToJsonConvertor convertor = new XmlToJsonConvertor();
		assertEquals("/out/a/GUID-1.json", convertor.replaceGUIDFileName("/out/a/GUID-1.json", Collections.emptyMap()));
		assertEquals("/out/a/intro.json", convertor.replaceGUIDFileName("/out/a/GUID-1.json", names));
		assertEquals(null, convertor.replaceGUIDFileName(null, names));
	}
}

/*
 * Holds a condition preset: its name, its title, a default action and a list of attribute maps for
 * prop elements. getFromNode builds one from a repository node, reading the title property and
 * parsing the child asset dval.ditaval. In that file the first prop holds the default action and
 * each later prop becomes one map in ditaVal. saveToNode writes the title back and regenerates the
 * asset in the same layout, default prop first. Failures while reading or writing the ditaval file
 * are logged and not rethrown, so callers do not see them.
 */
package com.adobe.fmdita.conditionpreset;

import com.adobe.aem.guides.common.TransformerProvider;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XMLSecureParser;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.output.Preset;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ConditionPreset
{	
	
	/**
	 * Must equal the node's name, or saveToNode writes nothing.
	 */
	public String cpName = "";
	public String cpTitle = "";
	/**
	 * Stays "exclude" if the ditaval asset cannot be read or its first prop has no action.
	 */
	public String defaultAction = "exclude"; // default action for tag not represented in the action map
	/**
	 * Each map holds one prop's attribute names and values, e.g. a prop with att and action
	 * attributes becomes a two-entry map; the default-action prop is never in this list.
	 */
	public List<HashMap<String, String>> ditaVal = new ArrayList<>(); // attributes of each non-default prop element

	protected static final Logger LOG = LoggerFactory.getLogger(Preset.class);
	
	@Reference
    private ResourceResolverFactory resolverFactory;
	
	
	/**
	 * Any exception here is wrapped in ApplicationException. getDitaVal, however, catches its own
	 * errors, so a missing ditaval still gives a preset with an empty ditaVal.
	 */
	public static ConditionPreset getFromNode(Node cpNode, Session session) throws ApplicationException
	{
	    try
	    {
	    	ConditionPreset cp = new ConditionPreset();
	    	
	    	// Basic properties
	    	cp.cpName = cpNode.getName();
	    	cp.cpTitle = NodeUtils.getStringProperty(cpNode, "fmdita-cpTitle", "");
	    	
	    	// Get ditaVal
	    	getDitaVal(cpNode, cp);
	    	
	        return cp;
	    }
	    catch (Exception e)
	    {
	        throw new ApplicationException("Failed to get condition preset from node", e); //$NON-NLS-1$
	    }
	}

	public boolean saveToNode(Node cpNode, Session session, ResourceResolver resolver) throws RepositoryException
	{
		
		// Returns false without writing when the node's name does not match cpName.
		if (!cpNode.getName().equals(cpName))
			return false;
		
		cpNode.setProperty("fmdita-cpTitle", cpTitle);
		// saveDitaVal logs its own errors, so true can come back even when the ditaval asset was
		// not written.
		saveDitaVal(cpNode, resolver);

		return true;

	}


	private static void getDitaVal(Node cpNode, ConditionPreset cp)
	{
		List<HashMap<String, String>> ditaValPropList = new ArrayList<HashMap<String, String>>();
		try
		{	
			// Reads jcr:data from dval.ditaval/jcr:content/renditions/original/jcr:content under
			// the preset node.
			InputStream is = cpNode.getNode("dval.ditaval" + XmlGlobals.JCR_CONTENT_PATH).getProperty("jcr:data").getStream();
			DocumentBuilderFactory dbf = XMLSecureParser.getSecureParser();
			// Turns off resolution of external general entities on the factory from
			// XMLSecureParser before anything is parsed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    DocumentBuilder builder = dbf.newDocumentBuilder();		    
		    Document doc = builder.parse(is);
		    NodeList propList = doc.getElementsByTagName("prop");
		    // The first prop holds the default action
		    cp.defaultAction = propList.item(0).getAttributes().getNamedItem("action").getNodeValue();
		    
		    // Starts at 1 to skip the default-action prop read above.
		    for (int i = 1; i < propList.getLength(); i++)
		    {
		    	HashMap<String, String> attrMap = new HashMap<String, String>();
		    	org.w3c.dom.Node propNode = propList.item(i);
		    	NamedNodeMap attributesList = propNode.getAttributes();
		    	
		    	for (int j = 0; j < attributesList.getLength(); j++)
		    	{
		    		attrMap.put(attributesList.item(j).getNodeName(), attributesList.item(j).getNodeValue());
		    	}
		    	
		    	ditaValPropList.add(attrMap);
		    }
		}
		catch(Exception e)
		{
			LOG.error("Unable to get ditaval for preset: " + cpNode, e); //$NON-NLS-1$
		}
		// Assigned after the catch, so if parsing fails partway, ditaVal holds the props collected
		// before the error.
		cp.ditaVal = ditaValPropList;
	}
	
	private void saveDitaVal(Node cpNode, ResourceResolver resolver)
	{
		try
		{
		
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.newDocument();

			Element rootElement = doc.createElement("val");
			doc.appendChild(rootElement);
			
			// Populate default action
			Element defaultPropElement = doc.createElement("prop");
			defaultPropElement.setAttribute("action", defaultAction);
			rootElement.appendChild(defaultPropElement);

			// Populate each prop element
			for (HashMap<String, String> prop : ditaVal)
			{
				Element propElement = doc.createElement("prop");

				// Populate attributes of prop
				for (String attr : prop.keySet())
				{
					// HashMap iteration order is arbitrary, so the order of attributes in the
					// written XML can differ between saves.
					propElement.setAttribute(attr, prop.get(attr));
				}

				rootElement.appendChild(propElement);
			}
			
			// Write the content into xml file
		    Transformer tf = TransformerProvider.newInstance().newTransformer();
		    tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		    tf.setOutputProperty(OutputKeys.INDENT, "yes");
		    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		    Source xmlSource = new DOMSource(doc);
		    Result outputTarget = new StreamResult(outputStream);
		    tf.transform(xmlSource, outputTarget);
		    InputStream is = new ByteArrayInputStream(outputStream.toByteArray());
		    AssetManagerFacade assetMgr = new AssetManagerFacade(resolver);
		    // Writes to cpNode's path plus "/dval.ditaval", the same asset name that getDitaVal
		    // reads from.
		    assetMgr.createAsset(cpNode.getPath() + "/dval.ditaval", is, "application/xml", true);
		}
		catch(Exception e)
		{
			LOG.error("Unable to save ditaval for preset: " + cpNode, e); //$NON-NLS-1$			
		}
	}
}

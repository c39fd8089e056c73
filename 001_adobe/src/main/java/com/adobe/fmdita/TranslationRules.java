/*
 * Turns a "dita_text" property rule under the "/content/dam" node of the translation rules XML on
 * or off. It reads the /conf override if one exists, else the /libs default, and parses it with
 * DOM. It adds or removes the rule via XPath, pretty-prints the result, and always writes it to
 * the /conf location before saving the session. So the first call creates the override even when
 * nothing changes.
 */
package com.adobe.fmdita;

import com.adobe.fmdita.common.NodeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public class TranslationRules {
	private static final Logger log = LoggerFactory.getLogger(TranslationRules.class);
	/**
	 * Needs a session that can read the rules and write under /conf. Every exception is logged and
	 * none is thrown, so callers can't tell whether the rules were updated.
	 */
	public static void setTranslationRules(Session session, boolean addDitaTextRule) {		
		try {
			log.info("Setting translation rules with flag value {}", addDitaTextRule);
			String translationXmlPath = "";
			// The /conf copy takes precedence, so earlier edits made by this method are kept and
			// extended.
			if (session.nodeExists("/conf/global/settings/translation/rules/translation_rules.xml/jcr:content")) {
				translationXmlPath = "/conf/global/settings/translation/rules/translation_rules.xml/jcr:content";
			} else {
				translationXmlPath = "/libs/settings/translation/rules/translation_rules.xml/jcr:content";
			}
	    	String rulesXml = NodeUtils.getJCRDataAsString(session.getNode(translationXmlPath));	    
	        String ditaTextRuleName = "dita_text";
	        DocumentBuilderFactory builderFactory =
	        DocumentBuilderFactory.newInstance();
	        // External general and parameter entities are turned off before the builder is
	        // created; setting these features later would not affect it.
	        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder builder = null;
				builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(new String(rulesXml).getBytes(StandardCharsets.UTF_8)));
			 XPath xPath =  XPathFactory.newInstance().newXPath();
		        if(addDitaTextRule) {
		        	// Selects the first node element whose path attribute is exactly
		        	// "/content/dam"; it is null if there is none.
		        	String expression = "/nodelist/node[@path='/content/dam']";
	            	Node node = (Node) xPath.compile(expression).evaluate(document, XPathConstants.NODE);
	            	try {
	            		String line = ditaTextRuleName;	            		
	            		String existingRuleExpression = "/nodelist/node[@path='/content/dam']/property[@name=$line]";	            			
	            		// The resolver binds $line to "dita_text" and rejects any other variable
	            		// name. It must be installed before compile, which resolves variables
	            		// through it.
	            		xPath.setXPathVariableResolver(v -> {
	            				if ("line".equals(v.getLocalPart())) {
                                    return line;
	            				}
	            				else {	            					
	            					throw new IllegalArgumentException();
	            				}	            					
	            			});	        
	            		Node existingRuleNode = (Node) xPath.compile(existingRuleExpression).evaluate(document, XPathConstants.NODE);
	            		// Appends only when no matching property exists, so repeated calls never
	            		// duplicate the rule. If the "/content/dam" node is missing, appendChild
	            		// on null throws, the inner catch logs it, and the document is written
	            		// back unchanged.
	            		if(existingRuleNode == null) {
		            		Element el = (Element) node.appendChild(document.createElement("property"));
		                    el.setAttribute("name", line);
	            		}
	            	}
	            	catch(Exception e)
	            	{	            	
	            		// A failure here is only a warning; the method still serializes and saves
	            		// the document.
	            		log.warn("Exception while setting TRANSLATION_RULES {}", e.getMessage());
	            	}
		        }
		        else {		        		        	
	            	try {
	            		String line = ditaTextRuleName;
	            		String expression = "/nodelist/node[@path='/content/dam']/property[@name='" + line + "']";  
	                	// XPathConstants.NODE returns just the first match, so a single call
	                	// removes one "dita_text" property.
	                	Node node = (Node) xPath.compile(expression).evaluate(document, XPathConstants.NODE);	                	
	                	if(node != null) {
	                		node.getParentNode().removeChild(node);  
	                	}	                	
	            	}
	            	catch(Exception e)	{	            		
	            		log.warn("Exception while setting TRANSLATION_RULES {}", e.getMessage());
	            	}    	
	            }
		        StringWriter writer = new StringWriter();
					// DOM Load and Save level 3 is used so the output can be pretty-printed into a
					// string.
					DOMImplementationLS domImplementationLS = (DOMImplementationLS)document.getImplementation().getFeature("LS", "3.0");
					LSOutput lsOutput = domImplementationLS.createLSOutput();
					lsOutput.setCharacterStream(writer);
					lsOutput.setEncoding("UTF-8");
					LSSerializer lsSerializer = domImplementationLS.createLSSerializer();
					lsSerializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);	
					lsSerializer.write(document, lsOutput);
				
				String result_str = writer.toString();
				// Creates any missing folders on the /conf path as nt:folder nodes.
				javax.jcr.Node parentNode = JcrUtils.getOrCreateByPath("/conf/global/settings/translation/rules",JcrConstants.NT_FOLDER,session);
				// putFile creates or replaces the file node and its content with the UTF-8 bytes
				// of the serialized XML.
				JcrUtils.putFile(parentNode, "translation_rules.xml", "text/xml", new ByteArrayInputStream(result_str.getBytes(StandardCharsets.UTF_8)));

			// Nothing written above is persisted until this save.
			session.save();

		} catch (RepositoryException e) {
	        log.error("Repository exception caused while setting TRANSLATION_RULES", e);
	    } catch (IOException e) {
	        log.error("IO exception caused while setting TRANSLATION_RULES", e);
	    } catch (XPathExpressionException | SAXException | ParserConfigurationException e) {
	        log.error("XML parse/query exception caused while setting TRANSLATION_RULES", e);
	    } catch (Exception ex){
			log.error("Error while setting translation rules",ex);
		}
	}
	
}

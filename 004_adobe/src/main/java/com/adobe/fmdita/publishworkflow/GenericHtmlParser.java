/*
 * A Sling rewriter generator that hands all work to an HtmlParser. init reads includeTags and
 * preserveCamelCase from the component configuration and replaces the default parser with a
 * configured one, so it must run before setContentHandler or getWriter.
 */
package com.adobe.fmdita.publishworkflow;

import com.day.cq.rewriter.htmlparser.HtmlParser;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.sling.commons.osgi.OsgiUtil;
import org.apache.sling.rewriter.Generator;
import org.apache.sling.rewriter.ProcessingComponentConfiguration;
import org.apache.sling.rewriter.ProcessingContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class GenericHtmlParser implements Generator
{

	  private String[] includedTags;
	  private boolean preserveCamelCase;
	  private String includeTagsProp = "includeTags";
	  private String preserveCamelCaseProp = "preserveCamelCase";
	  private HtmlParser parser = new HtmlParser();
	 
	  public void init(ProcessingContext context, ProcessingComponentConfiguration config)throws IOException
  	  {
 		// Null when the property is absent, which leaves includedTags null.
 		Object temp = OsgiUtil.toStringArray(config.getConfiguration().get(includeTagsProp));
		if (temp != null)
		{
		  this.includedTags = OsgiUtil.toStringArray(temp);
		}

		temp = config.getConfiguration().get(preserveCamelCaseProp);
		if (temp != null)
		{
		  // The cast requires a Boolean value; any other type throws ClassCastException.
		  this.preserveCamelCase = ((Boolean)temp).booleanValue();
		}
	
		// Replaces the parser built at field initialization, so a content handler set earlier
		// would be lost.
		this.parser = new HtmlParser(this.includedTags, this.preserveCamelCase);
  	  }

	  public void setContentHandler(ContentHandler contentHandler)
	  {
			this.parser.setContentHandler(contentHandler);
	  }

	  public PrintWriter getWriter()
	  {
	    return this.parser.getWriter();
	  }
	 
	  public void finished()throws IOException,SAXException
	  {
		  this.parser.finished();
	  }
	  
	  public void dispose() {
		  		  
	  }
	  
	    public HtmlParser getParser()
	    {
	      return this.parser;
	    }

}

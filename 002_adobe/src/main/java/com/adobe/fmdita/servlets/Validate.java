/*
 * Checks XML text posted to /bin/validatexml with the SAX parser of the target file's profile, and
 * guards ids that other files refer to. doPost first gathers the inbound references to the file.
 * When there are any, it parses the stored original with one IdBuilder and the posted text with
 * another, and each builds a trie of id paths. Warnings and errors from parsing the posted text go
 * to a ValidateHandler, which filters them by the request flags and serializes them as the JSON
 * reply. An id path that is in the stored copy but missing from the posted text, and that another
 * file refers to, ends the request with an error reply instead.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.postprocess.adapters.ConrefAdapter;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.profiles.SaxParser;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Servlet that validates DITA files for well formedness.
 */
@SlingServlet(paths = "/bin/validatexml", methods = "POST")
public class Validate extends SlingAllMethodsServlet {
	private static final long serialVersionUID = 2598426539166789515L;
	private static final Logger logger = LoggerFactory
			.getLogger(Validate.class);

	public Validate() {
	}

	protected void doPost(SlingHttpServletRequest request,
			SlingHttpServletResponse response) throws IOException {

		try {
			// The JCR session of the caller's resolver is used for every repository read below.
			Session session = request.getResourceResolver().adaptTo(
					Session.class);

			// The file parameter is required; it names the repository path whose profile and
			// stored content are used.
			String document = request.getParameter("file");
			if(null == document){
				throw new ApplicationException("Exception - missing file parameter in XHR request");
			}
			document = URLDecoder.decode(document, "UTF-8");
			String data = request.getParameter("data");
			Boolean wellformed = convertToBoolean(request
					.getParameter("wellformed"));
			Boolean warnings = convertToBoolean(request
					.getParameter("warnings"));
			Boolean validate = convertToBoolean(request
					.getParameter("validate"));

			// Two parsers are fetched: parser1 reads the stored copy and parser2 reads the posted
			// text, each with its own handlers.
			SaxParser parser1 = ProfileService.getProfileByPath(
					document, session).schema.getSaxParser();
			SaxParser parser2 = ProfileService.getProfileByPath(
					document, session).schema.getSaxParser();
			
			// The adapter fills this list with strings of the form referrer path#id path, which is
			// the shape the split in the loop below expects.
			List<Value> values = new ArrayList<>();
			
			IdBuilder idb1 = new IdBuilder();
			IdBuilder idb2 = new IdBuilder();

			Validate.ValidateHandler saxparser = new Validate.ValidateHandler(
					wellformed, validate, warnings);

			
			// Failures while reading references or the stored copy are only logged, so the posted
			// text is still checked. If such a failure comes after values is filled, idb1's trie
			// can stay empty and the id check below then matches nothing.
			try {
				/* Making sure that the user can delete referred elements from his current dita file */
				List<Reference> list = ReferenceManagement.getInrefs(document,
						session);
				ConrefAdapter adapter = new ConrefAdapter(document, session,
						ReferenceManagement.RefType.INREF, false);
				adapter.adapt(list, values);

				// The stored copy is parsed only when some file refers to this one.
				if (values.size() > 0) {
					parser1.setContentHandler(idb1);
					parser1.parse(new InputSource(new StringReader(
							NodeUtils
									.getJCRDataAsString(session
											.getNode(document
													+ "/jcr:content/renditions/original/jcr:content")))));
				}
			} catch (Exception e) {
				logger.warn("Error: ", e);
			}
			
			// The error handler is always attached, but the id collector only when references
			// exist, which matches when idb1 was filled.
			parser2.setErrorHandler(saxparser);
			if (values.size() > 0){
				parser2.setContentHandler(idb2);
			}
			parser2.parse(new InputSource(new StringReader(data)));

			// Example: the entry /a.dita#t1/p2 gives inrefPath /a.dita and conref t1/p2, which is
			// looked up as the path t1, p2 in both tries.
			for (int i = 0; i < values.size(); i++) {
				String inrefPath = MiscUtils.split(
						values.get(i).getString(), "#")[0];
				String conref = MiscUtils.split(values.get(i)
						.getString(), "#")[1];
				if (idb1.trie.checkPartial(conref.split("/"))) {
					
					boolean one = idb2.trie.checkPartial(MiscUtils.split(conref,
							"/"));

					// Only references from other files block the change; the edited file may drop
					// ids that it refers to itself.
					if (!one && !inrefPath.equals(document)) {
						throw new ApplicationException("Element with id "
								+ conref + " is being referrred from "
								+ inrefPath + ". It can not be deleted.", null);
					}
				}
			}
			
			// The reply body is the JSON array of collected messages, and it is an empty array
			// when none were kept.
			response.setContentType("application/json;charset=utf-8");
			response.setStatus(HttpServletResponse.SC_OK);
			response.getWriter().write(saxparser.getMessage());
		} catch (Exception exception) {
			// Any failure, including a blocked deletion, is reported as a JSON error body with
			// status 200, so clients must read the body rather than the status.
			DxmlApiError error = new DxmlApiError(
					DxmlErrorCodes.TECHNICAL_ERROR, exception.getMessage());

			logger.warn("Error: {}", error, exception);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_OK,
					error.toString(), "application/json;charset=utf-8");
		}
	}
	/**
	 * Only a missing parameter or the exact text 0 gives false; 1, true or any other text gives
	 * true.
	 */
	private Boolean convertToBoolean(String x) {
		if (null == x || x.equals("0"))
			return false;
		else
			return true;
	}

	/* Helper class for storing SAXParseExceptions */
	static class SAXParseWrapper {
		/**
		 * Gson writes these fields as the keys of each message object in the reply.
		 */
		String type;
		int line, column;
		String message, file;

		public SAXParseWrapper(String type, int line, int column,
				String message, String file) {
			this.type = type;
			this.line = line;
			this.column = column;
			this.message = message;
			this.file = file;
		}
	}
	/* Builds a trie for storing id information of different elements. */
	static class IdBuilder implements ContentHandler {
		/**
		 * Each key is the id of an element together with the ids of its id-bearing ancestors, root
		 * first.
		 */
		public Trie<String> trie = new Trie<String>();

		/**
		 * Holds one entry per open element, with null for elements that have no id, so endElement
		 * always has an entry to pop.
		 */
		ArrayList<String> stack = new ArrayList<String>();

		public IdBuilder() {
		}

		@Override
		public void setDocumentLocator(Locator locator) {
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startPrefixMapping(String prefix, String uri)
				throws SAXException {
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			String id = atts.getValue("id");

			try {
				if (null != id) {
					// The id is pushed before the insert, so a failed insert still leaves the
					// stack balanced. Example: ids t1 and p2 with an id-less element between them
					// give the stack t1, null, p2 and the trie key t1, p2.
					stack.add(id);
					trie.insert(getStackVal(), new JSONObject().put(
							"attribute", qName));
				} else
					stack.add(null);
			} catch (Exception e) {
				logger.warn("Exception : {}", e.getMessage());
			}
		}

		/**
		 * Drops the null placeholders and returns only the ids, in nesting order.
		 */
		public String[] getStackVal() {
			List<String> temp = new ArrayList<String>();
			for (int i = 0; i < stack.size(); i++) {
				String val = stack.get(i);
				if (null != val) {
					temp.add(val);
				}
			}
			return temp.toArray(new String[temp.size()]);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Pops the entry pushed by the matching startElement so stack depth follows element depth.
			stack.remove(stack.size() - 1);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length)
				throws SAXException {
		}

		@Override
		public void processingInstruction(String target, String data)
				throws SAXException {
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
		}
	}
	/* Error handler that collects parse warnings and errors and reports them as JSON */
	static class ValidateHandler implements ErrorHandler {
		/**
		 * The two flags record whether any error or fatal error arrived. The three Booleans only
		 * decide which messages are kept, so the flags change even for messages that are not
		 * stored.
		 */
		private boolean validFlag = true;
		private boolean wellformedFlag = true;
		private Boolean wellformed = true;
		private Boolean warnings = true;
		private Boolean validate = true;

		/**
		 * Returns the JSON literal true or false.
		 */
		public String isValid() {
			return gson.toJson(validFlag);
		}

		public String isWellformed() {
			return gson.toJson(wellformedFlag);
		}

		private Gson gson = null;

		/**
		 * Holds the messages in the order the parser reported them.
		 */
		private final java.util.List<SAXParseWrapper> e = new java.util.ArrayList<SAXParseWrapper>();

		public String getMessage() {
			return gson.toJson(e);
		}

		public void addMessage(SAXParseWrapper w) {
			e.add(w);
		}

		public ValidateHandler(Boolean wellformed, Boolean validate,
				Boolean warnings) {
			gson = new Gson();
			this.wellformed = wellformed;
			this.warnings = warnings;
			this.validate = validate;
		}

		public void warning(SAXParseException exception) {
			if (warnings)
				e.add(new SAXParseWrapper("Warning", exception.getLineNumber(),
						exception.getColumnNumber(), exception.getMessage(),
						exception.getSystemId()));
		}

		/**
		 * An error clears validFlag; a fatal error below clears both flags.
		 */
		public void error(SAXParseException exception) {
			if (validate)
				e.add(new SAXParseWrapper("Validation Error", exception
						.getLineNumber(), exception.getColumnNumber(),
						exception.getMessage(), exception.getSystemId()));

			validFlag = false;
		}

		public void fatalError(SAXParseException exception) {
			if (wellformed)
				e.add(new SAXParseWrapper("Parse Error",
						exception.getLineNumber(), exception.getColumnNumber(),
						exception.getMessage(), exception.getSystemId()));

			wellformedFlag = false;
			validFlag = false;
		}
	}
	
	/**
	 * A single-valued property is wrapped in a one-element array so callers can handle both kinds
	 * of property the same way.
	 */
	private Value[] getValueArr(Property prop) throws RepositoryException {
		if (prop.isMultiple()) {
			return prop.getValues();
		} else {
			return new Value[] { prop.getValue() };
		}
	}
}

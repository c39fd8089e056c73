/*
 * Loads an XML Schema from a resolved URI with the Xerces XS loader and turns its no-namespace
 * element declarations into JSON. getJSON passes each global element declaration to
 * processElement. processElement records global elements in a shared HashSet, reads attributes via
 * processAttributeUses, and walks content models through processModelGroup, which calls back into
 * processElement. Local elements nest in their parent's localElements instead of the set.
 * Recursion stops at global elements already in the set and, for local elements, at complex types
 * already being expanded on the current thread.
 */
package com.adobe.fmdita.resolver;

import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.xerces.dom.DOMXSImplementationSourceImpl;
import org.apache.xerces.util.XMLCatalogResolver;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSImplementation;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

@Component(service = SchemaUtil.class, immediate = true, property = { "type=xsd2json" })
public class Xsd2Json implements SchemaUtil {

	private final Logger log = LoggerFactory.getLogger("Xsd2Json");

	// Per-thread set of local complex types currently being expanded. Entries are added before
	// descending and removed in a finally block, so a local type that contains itself is expanded
	// once per path instead of recursing forever, and concurrent requests keep separate sets.
	private final ThreadLocal<HashSet<XSComplexTypeDefinition>> localTypesInProgress = ThreadLocal
			.withInitial(HashSet::new);

	@Override
	public String getJSON(String resolvedURI, XMLCatalogResolver catalogResolver)
			throws ApplicationException, IOException {
		/*
		 * Returns list of elements in XSD grammar
		 */
		
		if (resolvedURI != null && resolvedURI.endsWith("xsd")) {
			Gson gson = new Gson();
			XSImplementation impl = (XSImplementation) new DOMXSImplementationSourceImpl()
					.getDOMImplementation("XS-Loader LS");
			LSInput lsi = ((DOMImplementationLS) impl).createLSInput();
			lsi.setByteStream((new URL(resolvedURI)).openStream());

			// The system id lets relative includes and imports resolve against the schema's own
			// location.
			lsi.setSystemId(resolvedURI);
			XSLoader schemaLoader = (XSLoader) impl.createXSLoader(null);
			DOMConfiguration config = schemaLoader.getConfig();
			config.setParameter("validate", true);
			// The catalog resolver also serves as the loader's resource resolver, so imported or
			// included schemas are looked up through the catalog.
			config.setParameter("resource-resolver", catalogResolver);

			XSModel model = schemaLoader.load(lsi);

			XSNamedMap map = model.getComponents(XSConstants.ELEMENT_DECLARATION);
			// A schema with no global element declarations returns "", which the servlet reports
			// as "No elements found."
			if (map.getLength() != 0) {
				HashSet<Element> globalSet = new HashSet<Element>();
				for (int i = 0; i < map.getLength(); i++) {
					XSElementDeclaration item = (XSElementDeclaration) map.item(i);
					// A failure on one declaration is logged and skipped, so the rest still appear
					// in the output.
					try {
						processElement(item, globalSet);
					} catch (Exception e) {
						log.warn("Error: ", e);
					}
				}
				return gson.toJson(globalSet);
			} else {
				return "";
			}

		} else {
			throw new ApplicationException("Invalid resolve URI for DTD.");
		}
	}

	// Flattens a model group into the local elements it contains. Local element declarations are
	// returned for the caller's localElements. Global ones are only processed so they land in
	// globalSet. Nested groups are merged in place, other terms such as wildcards are ignored, and
	// a null group gives an empty list.
	private ArrayList<Element> processModelGroup(XSModelGroup xsModelGroup, HashSet<Element> globalSet) {
		ArrayList<Element> elements = new ArrayList<Element>();

		if (xsModelGroup != null) {
			XSObjectList particles = xsModelGroup.getParticles();

			for (int i = 0; i < particles.getLength(); i++) {
				XSParticle subParticle = (XSParticle) particles.item(i);
				XSTerm term = subParticle.getTerm();
				if (term.getType() == XSConstants.ELEMENT_DECLARATION) {
					XSElementDeclaration subElement = (XSElementDeclaration) term;
					if (subElement.getScope() == XSConstants.SCOPE_LOCAL) {
						Element localElement = processElement(subElement, globalSet);
						if (localElement != null) {
							elements.add(localElement);
						}
					} else {
						processElement(subElement, globalSet);
					}
				} else if (term.getType() == XSConstants.MODEL_GROUP) {
					elements.addAll(processModelGroup((XSModelGroup) term, globalSet));
				}
			}
			return elements;
		} else {
			return elements;
		}
	}

	private ArrayList<Attribute> processAttributeUses(XSComplexTypeDefinition complexType) {
		XSObjectList attributes = complexType.getAttributeUses();
		ArrayList<Attribute> resultAttribute = new ArrayList<Attribute>();
		for (int i = 0; i < attributes.getLength(); i++) {
			XSAttributeUse attributeUse = (XSAttributeUse) attributes.item(i); 
			XSAttributeDeclaration attributeDecl = attributeUse.getAttrDeclaration();
			try {
				
					String val = null;
					// Only for the two constraint codes checked here is the normalized constraint
					// value copied into val; otherwise val stays null.
					if ((attributeUse.getConstraintType() == 2) || (attributeUse.getConstraintType() == 1)) {
						val = attributeUse.getValueConstraintValue().getNormalizedValue();
					}
					Attribute attribute = new Attribute(attributeDecl.getName(),
							attributeDecl.getTypeDefinition().getName(), attributeUse.getRequired());
					attribute.val = val;
					resultAttribute.add(attribute);

				
			} catch (Exception e) {
				log.warn("Error: ", e);
			}

		}
		return resultAttribute;
	}

	private Element processElement(XSElementDeclaration item, HashSet<Element> globalSet) {

		Element element = new Element(item.getName(), item.getNamespace());
		// Elements in any namespace are skipped, so only no-namespace declarations appear; the
		// constructor has already turned a null namespace into "".
		if (element.namespace.length() != 0) {
			return null;
		}
		short scope = item.getScope();
		// Global and absent-scope elements enter globalSet before their content is walked, so a
		// global element reached again through its own content model returns null at the contains
		// check instead of recursing. Example: if "section" contains a reference to "section", the
		// second visit finds it already in the set.
		if (scope == XSConstants.SCOPE_GLOBAL || scope == XSConstants.SCOPE_ABSENT) {
			if (globalSet.contains(element)) {
				return null;
			}
			globalSet.add(element);
		}

		XSTypeDefinition type = item.getTypeDefinition();
		if (type.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
			XSComplexTypeDefinition complexType = (XSComplexTypeDefinition) type;
		
			element.type = Element.TYPE_COMPLEX_TYPE_DEF;
			XSParticle topParticle = complexType.getParticle();
			element.contentType = complexType.getContentType();
			element.attributes.addAll(processAttributeUses(complexType));
			if (topParticle != null) {
				
				// particle holds the top particle's toString text.
				element.particle = topParticle.toString(); ;
				
				// A local element descends only if add reports its complex type as new for this
				// thread; global elements always descend, having passed the set check above.
				boolean local = scope == XSConstants.SCOPE_LOCAL;
				if (!local || localTypesInProgress.get().add(complexType)) {
					try {
						XSTerm term = topParticle.getTerm();
						// The term of the complex type's top particle is cast to a model group
						// before its particles are walked.
						XSModelGroup xsModelGroup = (XSModelGroup) term;
						element.localElements.addAll(processModelGroup(xsModelGroup, globalSet));
					} finally {
						if (local) {
							localTypesInProgress.get().remove(complexType);
						}
					}
				}
			}
			return element;

		} else if (type.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
			element.type = Element.TYPE_SIMPLE_TYPE;
			element.particle = "";
			return element;
		} else {
			// A type that is neither complex nor simple is logged and returns null, so the caller
			// leaves it out.
			log.warn("Error: Unknown type");
			return null;
		}

	}

	// Serialized shape of one XSD element: type is one of the two constants once processed,
	// contentType holds the Xerces content type code for complex types, and localElements nests
	// local children.
	static class Element {
		static public final int TYPE_COMPLEX_TYPE_DEF = 1;
		static public final int TYPE_SIMPLE_TYPE = 0;
		public String name;
		public String namespace;
		public String particle;
		public int type;
		public int contentType;
		public ArrayList<Element> localElements;
		public ArrayList<Attribute> attributes;

		Element(String name, String namespace) {
			this.name = name;
			if (namespace == null) {
				namespace = "";
			}
			this.contentType = -1;
			this.namespace = namespace;
			this.type = -1;
			this.particle = "";
			this.localElements = new ArrayList<Element>();
			this.attributes = new ArrayList<Attribute>();
		}

		/**
		 * Identity is namespace plus name, e.g. name "p" with no namespace hashes ":p", so a name
		 * seen twice is kept once in globalSet.
		 */
		public int hashCode() {
			String prefixedName = namespace + ":" + name;
			return prefixedName.hashCode();
		}

		public boolean equals(Object obj) {
			Element eObj = (Element) obj;
			if (eObj.name.equals(name) && eObj.namespace.equals(namespace)) {
				return true;
			}
			return false;
		}
	}

	// isRequired comes from the attribute use, and val holds a constraint value or null.
	static class Attribute {

		public String name;
		public String type;
		public boolean isRequired;
		public String val;

		Attribute(String name, String type, boolean isRequired) {
			this.name = name;
			this.type = type;
			this.isRequired = isRequired;
		}

	}
}

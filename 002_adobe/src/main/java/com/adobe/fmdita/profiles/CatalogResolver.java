/*
 * Resolves DTD, entity and schema references against XML catalogs by wrapping the Xerces
 * XMLCatalogResolver. Each override delegates to the superclass, logs its inputs and outputs at
 * debug level in a finally block, and treats a null result as a failure. The SAX, DOM-LS and XNI
 * entry points catch that failure, and any other exception, log the message at info level and
 * return null, so the parser falls back to its own default resolution. resolveURI is the
 * exception: it lets an ApplicationException reach the caller.
 */
package com.adobe.fmdita.profiles;

import com.adobe.guides.core.exception.ApplicationException;

import java.io.IOException;

import org.apache.xerces.util.XMLCatalogResolver;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.InputSource;

public class CatalogResolver extends XMLCatalogResolver {

  protected Logger log = LoggerFactory.getLogger(this.getClass());

  /**
   * Package-private, so instances are built only from within this package; the catalog list and
   * the prefer-public flag go straight to Xerces.
   */
  CatalogResolver(String[] catalogs, boolean pub) {
    super(catalogs, pub);
  }

  /**
   * Looks up through resolvePublic rather than the superclass resolveURI, and unlike the overrides
   * below it throws when nothing matches, so callers must handle ApplicationException as well as
   * IOException from the catalog read.
   */
  public String resolveURI(String publicId, String systemId) throws ApplicationException, IOException {
    String uri = null;
    try {
      uri = super.resolvePublic(publicId, systemId);
      if (uri != null) {
        return uri;
      }
      else {
        throw new ApplicationException("Unable to resolve pId " + publicId + " systemId " + systemId);
      }
    } finally {
      // The finally block runs on both the return and the throw, so a failed lookup is logged with
      // uri still null.
      log.debug(String.format("resolvePublic %n Input - publicId : %s , systemId : %s \n Output - uri : %s", publicId, systemId, uri));
    }
  }

  /**
   * A null from the superclass is passed back without an exception here; only a thrown exception
   * is logged at info and swallowed.
   */
  @Override
  public InputSource getExternalSubset(String name, String baseURI) {
    InputSource is = null;
    try {
      is = super.getExternalSubset(name, baseURI);
      return is;
    } catch (Exception e) {
      log.info(e.getMessage());
      return null;
    }
    finally {
      log.debug(String.format("getExternalSubset %n Input - name : %s , baseURI : %s \n Output - InputSource : %s", name, baseURI, is));
    }
  }

  /**
   * The ApplicationException for a miss is thrown and caught inside this same method, so a miss
   * and a superclass failure both end as an info log plus a null return.
   */
  @Override
  public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
    InputSource is = null;
    try {
      is = super.resolveEntity(name, publicId, baseURI, systemId);
      if (is != null) {
        return is;
      }
      else {
        throw new ApplicationException("Unable to resolve pId " + publicId + " systemId " + systemId);
      }
    }
    catch (Exception e) {
      log.info(e.getMessage());
      return null;
    }
    finally {
      log.debug(String.format("resolveEntity %n Input - name : %s , publicId : %s , baseURI : %s , systemId : %s \n Output - InputSource : %s", name, publicId, baseURI, systemId, is));
    }
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId) {
    InputSource is = null;
    try {
      is = super.resolveEntity(publicId, systemId);
      if (is != null) {
        return is;
      }
      else {
        throw new ApplicationException("Unable to resolve pId " + publicId + " systemId " + systemId);
      }
    }
    catch (Exception e) {
      log.info(e.getMessage());
      return null;
    }
    finally {
      log.debug(String.format("resolveEntity %n Input -  publicId : %s ,  systemId : %s \n Output - InputSource : %s", publicId, systemId, is));
    }
  }

  /**
   * DOM Level 3 LS path, used when validating schemas; a miss returns null so the LS parser
   * resolves the resource itself.
   */
  @Override
  public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
    LSInput lsi = null;
    try {
      lsi = super.resolveResource(type, namespaceURI, publicId, systemId, baseURI);
      if (lsi != null) {
        return lsi;
      }
      else {
        throw new ApplicationException("Unable to resolve pId " + publicId + " systemId " + systemId);
      }
    }
    catch (Exception e) {
      log.info(e.getMessage());
      return null;
    }
    finally {
      log.debug(String.format("resolveResource %n Input -  publicId : %s ,  systemId : %s \n Output - LSInput : %s", publicId, systemId, lsi));
    }
  }

  /**
   * Xerces-native XNI path, with the same null-on-miss contract as the SAX overrides above.
   */
  @Override
  public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier) throws XNIException {
    XMLInputSource xis = null;
    try {
      xis = super.resolveEntity(resourceIdentifier);
      if (xis != null) {
        return xis;
      }
      else {
        throw new ApplicationException("Unable to resolve rId " + resourceIdentifier);
      }
    }
    catch (Exception e) {
      log.info(e.getMessage());
      return null;
    }
    finally {
      log.debug(String.format("resolveEntity %n Input -  XMLResourceIdentifier %s \n Output - InputSource : %s", resourceIdentifier, xis));
    }
  }
}

/*
 * Records, for each saved JCR version of one repository path, the links that version's content
 * contained, and offers static helpers that map paths to GUIDs and back, stream a version's
 * content, and list the nodes a version links to. run wraps execute, logging any failure and
 * closing any resolver it opened. execute gets a session if none was given, turns the payload path
 * into a uuid reference, loads the stored per-version link map from VersionReferenceCache, parses
 * each version not yet in it, and writes the map back only if it grew. getReferences later reads
 * those stored forward links for one named version.
 */
package com.adobe.fmdita.postprocess.version;

import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.VersionDitaLink;
import com.adobe.fmdita.uuid.VersionDitaLinks;
import com.adobe.fmdita.uuid.concrete.DOMQueryTraverser;
import com.adobe.fmdita.uuid.concrete.DOMReferenceCollector;
import com.adobe.fmdita.uuid.concrete.DefaultConverter;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.VersionReferenceCache;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PostProcessVersion 
{
	protected final static Logger log = LoggerFactory.getLogger(PostProcessVersion.class);	
	/**
	 * Absolute repository path of the asset; execute passes it to getNode and getVersionHistory,
	 * so it must name an existing node.
	 */
	private final String payload;
	private final String operation;
	private final ResourceResolverFactory resolverFactory;
	/**
	 * Set only when execute opens its own service resolver; deinit closes it.
	 */
	private ResourceResolver resolver;
	/**
	 * A session given to the constructor is used as is and is not closed by deinit; otherwise it
	 * is taken from the service resolver.
	 */
	private Session session=null;
	
	public PostProcessVersion(String payload,String operation,ResourceResolverFactory resolverFactory)
	{
		// Passes a null session so that execute opens one through the factory.
		this(payload,operation,resolverFactory,null);
	}

	public PostProcessVersion(String payload,String operation,ResourceResolverFactory resolverFactory,Session session)
	{
		this.payload = payload;
		this.operation = operation;
		this.resolverFactory = resolverFactory;
		this.session = session;
	}
	
	public String getPayload()
	{
		return payload;
	}	
	/**
	 * Closes only a resolver this object opened; a caller's session stays open.
	 */
	private void deinit()
	{	
		if (resolver!=null)
		resolver.close();
	}
	
	/**
	 * Failures are logged, not rethrown, so callers never see them; the finally block releases the
	 * resolver on both paths.
	 */
	public void run()
	{
		try
		{				
			execute();
		}
		catch (Exception e) {
			log.error("Unable to process payload "+payload+" operation "+operation, e);
		}
		finally
		{
			deinit();
		}
	}
	
	/**
	 * Turns both null and "" into null and returns any other string unchanged, e.g. "abc" stays
	 * "abc".
	 */
	private static String fixIdentifier(String id)
	{
		if (StringUtils.isEmpty(id))
			return null;
		else
			return id;
	}
	
	/**
	 * At least one of resolverFactory or session must be non-null before this runs. Being
	 * synchronized, two calls on the same instance never interleave.
	 */
	private synchronized void execute() throws ApplicationException
	{								
		try 
		{
			if (resolverFactory!=null&&session == null)
			{
				resolver = resolverFactory.getServiceResourceResolver(UtilConstants.serviceUserParams);
				session = resolver.adaptTo(Session.class);
			}
			// refresh(true) keeps pending changes and pulls in changes saved elsewhere, so newly
			// checked-in versions are visible below.
			session.refresh(true);
			VersionReferenceCache rds = new VersionReferenceCache(session);
			ReferenceFactory rf = ReferenceFactory.getInstance();
			ResourceFactory rsf = ResourceFactory.getInstance(session);
			UuidConverter uc = UuidConverter.getinstance(session);
			// A null result means the path has no uuid, so no version data can be keyed and the
			// method stops.
			Reference uuid_ref = rf.getReference(null, payload).accept(uc);		
			if (uuid_ref==null)
			{
				log.warn("Skipping version processing.Unable to get uuid for path {}",payload);
				return;
			}
			Node node = session.getNode(payload);
			// jcr:baseVersion exists only on versionable nodes, so other nodes have no history to
			// process.
			if (!node.hasProperty("jcr:baseVersion"))		
				return;			
			VersionDitaLinks vrefs = rds.getReferences(uuid_ref);		
			// Version names already in the stored map are skipped, so each version is parsed only
			// once across runs.
			Set<String> versionset = vrefs.map.keySet();
			VersionManager vm = session.getWorkspace().getVersionManager();  
			VersionHistory vh = vm.getVersionHistory(payload);				
			VersionIterator iter = vh.getAllVersions();					
			boolean versionAdded = false;
			while (iter.hasNext())
			{
				Version ver = iter.nextVersion();	
				if (versionset.contains(ver.getName()))
					continue;
				// The root version holds no content snapshot, so there is nothing to parse.
				if (ver.getName().equals("jcr:rootVersion"))
					continue;
				try
				{						
					JcrResource resource = uuid_ref.accept(rsf);
					// The reader points at the version's frozen node, so the parse sees that
					// version's content and not the current node.
					resource.setReader(new JcrInputStreamReader(ver.getFrozenNode()));
					resource.getDdc_reader().setConverter(new DefaultConverter());					
					Document doc = resource.readResourceAsDoc();
					DOMReferenceCollector collector = new DOMReferenceCollector();	
					// Selects every element with href, conref, keyref or conkeyref, plus object
					// elements with a data attribute; the node path is the base for resolving
					// relative links.
					new DOMQueryTraverser("//*[@href or @conref or @keyref or @conkeyref]|//*[@data and contains(@class,'topic/object')]").traverse(doc, node.getPath(), collector);
					List<DitaLink> links = collector.getRefs(); 	
					// This point is reached only if parsing succeeded; a failing version is logged
					// and left out of the map, so a later run tries it again.
					versionAdded = true;
					VersionDitaLink vref = new VersionDitaLink();
					vref.forwardRefs = links;
					// The map key is the version name (for example "1.0"), while id holds the
					// version's JCR identifier.
					vref.id = ver.getIdentifier();								
					vrefs.map.put(ver.getName(), vref);
				}
				catch (Exception e) 
				{
					log.warn("Skipping version processing for path "+payload+" version "+ver.getName(),e);
				}												
			}
			// Writes and saves only when at least one version was parsed, so an up-to-date asset
			// causes no save.
			if (versionAdded)
			{
				rds.setReferences(uuid_ref, vrefs);
				session.save();
			}
		} 
		catch (Exception e)
		{
			throw new ApplicationException("Failed to Post process version "+e.getMessage(), e);
		}
	}

	
	public static String getPathFromGUID(String guid,Session session)
	{
		return getPathFromGUID(guid,null, session, 0);
	}
	
	/**
	 * Resolves the GUID through PathConverter; on any error it logs a warning and returns null.
	 */
	public static String getPathFromGUID(String guid, BTree guidbtree,Session session,int level) 
	{
		try 
		{
			PathConverter pc = PathConverter.getinstance(session);	
			Reference ref = ReferenceFactory.getInstance().getReference(null, guid);
			return ref.accept(pc).getString();	
		} 
		catch (Exception e) 
		{
			log.warn("Unable to get path from GUID "+guid,e);
		}
		return null;
	}

	/**
	 * Uses the node's own session for the lookup.
	 */
	public static String getGUIDFromNode(Node node) throws RepositoryException
	{
		return getGUIDFromPath(node.getPath(), null, node.getSession());
	}
	
	/**
	 * Inverse of getPathFromGUID; errors are logged and null is returned.
	 */
	public static String getGUIDFromPath(String path,BTree pathbtree,Session session)
	{
		try 
		{
			UuidConverter uc = UuidConverter.getinstance(session);
			Reference ref = ReferenceFactory.getInstance().getReference(null, path);
			return ref.accept(uc).getString();
		}
		catch (Exception e) 
		{
			log.error("Unable to get GUID from GUID-path mapping for path "+path,e);
		}
		return null;
	}	

	/**
	 * The check uses the path's file extension. An extension outside DITA_FILE_EXTENSIONS returns
	 * the raw binary of the original rendition stored in the frozen node. Otherwise the frozen
	 * content is rebuilt through DitaDoc and serialized.
	 */
	public static InputStream getVersion(Node basepath,Version ver) throws ApplicationException
	{
		try 
		{
			String path = basepath.getPath();
			if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path)))
			{							
				return ver.getFrozenNode().getNode("jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getBinary().getStream();
			}
			else
			{
				DitaDoc ditadoc = new DitaDoc(ver.getFrozenNode(), basepath);				
				return ditadoc.serialize();
			}
		} 
		catch (Exception e) 
		{
			throw new ApplicationException("Failed to get version for node",e);
		}		
	}
	/**
	 * Does no extension check and always builds a DitaDoc, using the profile cache.
	 */
	public static InputStream getVersion(Node basepath,Version ver,ProfileCache cache) throws ApplicationException
	{
		try 
		{				
			DitaDoc ditadoc = new DitaDoc(ver.getFrozenNode(), basepath,cache);
			return ditadoc.serialize();
		} 
		catch (Exception e) 
		{
			throw new ApplicationException("Failed to get version ",e);
		}		
	}
	public static DitaDoc applyUUIDVersionMapping(DitaDoc ditadoc,Version ver)
	{
		return null;
	}
	

	/**
	 * A null node raises ApplicationException, and a non-DITA path returns an empty list.
	 * Otherwise it reads the forward links that execute stored under this version's name and
	 * resolves their href, data and conref targets to nodes. One link can add up to three nodes,
	 * and duplicates are kept.
	 */
	public static List<Node> getReferences(Version ver,Node node) throws ApplicationException
	{
		List<Node> NodeList = new ArrayList<Node>();
		try 
		{
			if (node==null)
			{
				throw new Exception("Unable to fetch references as the node is null");
			}
			if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(node.getPath())))
			{			
				log.debug("No need to parse references for a non dita asset with path {}",node.getPath());
				return NodeList;
			}
			Reference ref = ReferenceFactory.getInstance().getReference(null, node.getPath());
			// Converts the path to the same uuid form that execute used as the cache key, so the
			// lookup matches.
			ref=ref.accept(UuidConverter.getinstance(node.getSession()));			
			VersionReferenceCache rds = new VersionReferenceCache(node.getSession());
			List<DitaLink> links = rds.getForwardReferences(ref,ver.getName());			
			for (DitaLink link:links)
			{
				if (link.href!=null){
				Node n = link.href.getNode(node.getSession());
				if (n!=null)
					NodeList.add(n);
				}
				if (link.data!=null){
					Node n = link.data.getNode(node.getSession());
					if (n!=null)
						NodeList.add(n);
				}
				if (link.conref!=null){
					Node n = link.conref.getNode(node.getSession());
					if (n!=null)
						NodeList.add(n);
				}
			}			
			return NodeList;
		} 
		catch (Exception e) 
		{
			throw new ApplicationException("Failed to get version ",e);
		}	
	}
}

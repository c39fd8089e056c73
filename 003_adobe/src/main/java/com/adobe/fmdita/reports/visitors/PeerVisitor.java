package com.adobe.fmdita.reports.visitors;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.link.dto.PeerLinkDto;
import com.adobe.fmdita.reports.pojo.PeerVisitorDao;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.visitors.GenericVisitor;
import com.adobe.fmdita.visitors.Visitor;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It is a visitor for getting peer data for map.
 */
public class PeerVisitor implements Visitor,GenericVisitor<DitaLink> {
    /**
     * Paging window applied by getObj unless all is set.
     */
    private int start;
    private int limit;
    private boolean all = false;
    private boolean useXrefId = false;

    /**
     *	Logging variables
     */
    private static Logger log = LoggerFactory.getLogger(PeerVisitor.class);	
    private String rootUUID;
    private String currentUUID;
    private boolean uuidFetched;
    private Map<String, String> path2uuidCache;
    private Map<String, String> uuid2PathCache;
    private Map<String, String> documentTitleCache;
    
	/**
	 * @return the rootUUID
	 */
	public String getRootUUID() {
		return rootUUID;
	}

	/**
	 * @return the currentUUID
	 */
	public String getCurrentUUID() {
		return currentUUID;
	}
	
	/**
	 * @param rootUUID the rootUUID to set
	 */
	public void setRootUUID(String rootUUID) {
		this.rootUUID = rootUUID;
	}

	/**
	 * @param currentUUID the currentUUID to set
	 */
	public void setCurrentUUID(String currentUUID) {
		this.currentUUID = currentUUID;
	}

	/**
	 * @return the uuidFetched
	 */
	public boolean getUuidFetched() {
		return uuidFetched;
	}

	/**
	 * @return the path2uuidCache
	 */
	public Map<String, String> getPath2uuidCache() {
		return path2uuidCache;
	}

	/**
	 * @return the uuid2PathCache
	 */
	public Map<String, String> getUuid2PathCache() {
		return uuid2PathCache;
	}

	/**
	 * @return the documentTitleCache
	 */
	public Map<String, String> getDocumentTitleCache() {
		return documentTitleCache;
	}

	/**
	 * @param uuidFetched the uuidFetched to set
	 */
	public PeerVisitor setUuidFetched(boolean uuidFetched) {
		this.uuidFetched = uuidFetched;
		return this;
	}	
	
	/**
	 * @return the useXrefId
	 */
	public boolean isUseXrefId() {
		return useXrefId;
	}

	/**
	 * @param useXrefId the useXrefId to set
	 */
	public PeerVisitor setUseXrefId(boolean useXrefId) {
		this.useXrefId = useXrefId;
		return this;
	}
	
    /**
     * One peer link target. With useXrefId, identity covers guid, path, xref id, source ids and
     * source title; otherwise the guid alone.
     */
    public static class PeerData {
        public String guid;
        public String title;
        public String path;
        private String xrefid;
        private String sourceuuid;
        private String sourcemapuuid;
        private String sourceTitle;
        private String xrefText;
        private boolean useXrefId = false;

        PeerData(){
        }

        PeerData(String guid, String title, String path) {
            this.guid = guid;
            this.title = title;
            this.path = path;        
            this.setXrefid("");
            this.setSourceuuid("");
            this.setSourcemapuuid("");
            this.setSourceTitle("");
            this.setXrefText("");
        }
        
        PeerData(String guid, String title, String path, PeerVisitorDao peerVisitorDao) {
            this.guid = guid;
            this.title = title;
            this.path = path;
            this.setXrefid(peerVisitorDao.getXrefid());
            this.setSourceuuid(peerVisitorDao.getCurrentUUID());
            this.setSourcemapuuid(peerVisitorDao.getDestKey());
            this.setSourceTitle(peerVisitorDao.getSourceTitle());
            this.setXrefText(peerVisitorDao.getLinkText());
            this.setUseXrefId(peerVisitorDao.isUseXrefid());
        }
        /**
         * hashCode and equals follow the same rule, so a LinkedHashSet drops peers with a
         * duplicate guid unless useXrefId is set.
         */
        @Override
        public int hashCode()
        {
        	// useXrefId instructs to include all IDs in hashCode
        	if (this.isUseXrefId() == true)
        		return Objects.hash(this.guid, this.path, this.getXrefid(), 
        				this.getSourceuuid(), this.getSourcemapuuid(), this.getSourceTitle());
        	
        	// otherwise only the guid is considered
            return this.guid.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
        	// null can never be equal
        	if (obj == null) {
        		return false;
        	}

        	// if other objects are different classes, return false
        	if (obj.getClass() != this.getClass()) {
        		return false;
        	}

        	// Cast obj into PeerData
        	PeerData otherPeerData = (PeerData) obj;

        	// useXrefId instructs to compare all IDs
        	if (this.isUseXrefId() == true)
        		return StringUtils.equals(otherPeerData.guid, this.guid) 
        				&& StringUtils.equals(otherPeerData.path, this.path)
        				&& StringUtils.equals(otherPeerData.getXrefid(), this.getXrefid())
        				&& StringUtils.equals(otherPeerData.getSourceuuid(), this.getSourceuuid())
        				&& StringUtils.equals(otherPeerData.getSourcemapuuid(), this.getSourcemapuuid())
        				&& StringUtils.equals(otherPeerData.getSourceTitle(), this.getSourceTitle());
        	
        	// otherwise only the guid is compared
        	return StringUtils.equals(otherPeerData.guid, this.guid);
        }

		/**
		 * @return the xrefid
		 */
		public String getXrefid() {
			return xrefid;
		}

		/**
		 * @param xrefid the xrefid to set
		 */
		public PeerData setXrefid(String xrefid) {
			this.xrefid = xrefid;
			return this;
		}

		/**
		 * @return the sourceuuid
		 */
		public String getSourceuuid() {
			return sourceuuid;
		}

		/**
		 * @param sourceuuid the sourceuuid to set
		 */
		public PeerData setSourceuuid(String sourceuuid) {
			this.sourceuuid = sourceuuid;
			return this;
		}

		/**
		 * @return the sourcemapuuid
		 */
		public String getSourcemapuuid() {
			return sourcemapuuid;
		}

		/**
		 * @param sourcemapuuid the sourcemapuuid to set
		 */
		public PeerData setSourcemapuuid(String sourcemapuuid) {
			this.sourcemapuuid = sourcemapuuid;
			return this;
		}

		/**
		 * @return the sourceTitle
		 */
		public String getSourceTitle() {
			return sourceTitle;
		}

		/**
		 * @param sourceTitle set source topic/map's title
		 */
		public PeerData setSourceTitle(String sourceTitle) {
			this.sourceTitle = sourceTitle;
			return this;
		}

		/**
		 * @return the xrefText
		 */
		public String getXrefText() {
			return xrefText;
		}

		/**
		 * @param xrefText set the link text for the xref
		 */
		public PeerData setXrefText(String xrefText) {
			this.xrefText = xrefText;
			return this;
		}

		/**
		 * @return the useXrefId
		 */
		public boolean isUseXrefId() {
			return useXrefId;
		}

		/**
		 * @param useXrefId the useXrefId to set
		 */
		public PeerData setUseXrefId(boolean useXrefId) {
			this.useXrefId = useXrefId;
			return this;
		}
    }

    /**
     * Null start and limit default to 0 and 10; text that is not a number throws
     * NumberFormatException.
     */
    public PeerVisitor(String start, String limit) {    	
        this.start = Integer.parseInt(start != null ? start : "0");
        this.limit = Integer.parseInt(limit != null ? limit : "10");
        this.setUuidFetched(false);
        this.all = false;
        this.useXrefId = false;
        this.rootUUID = "";
        this.currentUUID = "";
        this.path2uuidCache = new HashMap<>();
        this.uuid2PathCache = new HashMap<>();
        this.documentTitleCache = new HashMap<>();
    }
    
    public PeerVisitor(boolean all, boolean useXrefId) {    	
        this.all = all;
        this.setUseXrefId(useXrefId);
        this.setUuidFetched(false);
        this.rootUUID = "";
        this.currentUUID = "";
        this.start = 0;
        this.limit = 10;
        this.path2uuidCache = new HashMap<>();
        this.uuid2PathCache = new HashMap<>();
        this.documentTitleCache = new HashMap<>();
    }

    /**
     * Targets linked directly, or visited as sources, are removed from the peer output.
     */
    private final List<String> directLinkUuids = new ArrayList<>();
    /**
     * Insertion order is kept so that paging by start and limit is stable.
     */
    private final Set<PeerData> peerItems = new LinkedHashSet<>();

    /**
     * @return the peerItems
     */
    public Set<PeerData> getPeerItems() {
        return peerItems;
    }

    /**
     * @return the directLinkUuids
     */
    public List<String> getDirectLinkUuids() {
        return directLinkUuids;
    }
    
    @Override
    public void visit(String source, Session session) {
        try {
            if (!session.nodeExists(source)) {
                return;
            }
        } catch(RepositoryException e){
            log.warn("Error: Exception while visiting path {} ", source, e);
            return;
        }
        
        // the first visited path becomes the root
        if(!getUuidFetched())
        {
        	this.rootUUID = getUuidFromPath(source, session);
        	setUuidFetched(true);
        }
        	
        this.currentUUID = getUuidFromPath(source, session);
        
        // The visited path counts as a direct link, so it never appears as its own peer.
        directLinkUuids.add(getUuidFromPath(source, session));
       
        List<PeerLinkDto> peers = LinkManager.getPeerRefs(session, source, isUseXrefId());
	    for (PeerLinkDto peerGuid : peers) {
	        	this.addPeerItem(session, peerGuid.getFilePath(), peerGuid.getXrefid(), peerGuid.getLinktext());
	    }
    }
    
    /**
     * currentUUID must already be set, since it supplies the source path and title for the peer.
     */
    public void addPeerItem(Session session, String peerGuid, String xrefId, String linkText){
    	String peerPath = getPathFromUuid(peerGuid, session);
        String title = getTitleFromPath(peerPath, session);
        String sourcePath = getPathFromUuid(currentUUID, session);
        String sourcetitle = getTitleFromPath(sourcePath, session);
        peerItems.add(new PeerData(peerGuid, title, peerPath, new PeerVisitorDao().setXrefid(xrefId)
        			.setCurrentUUID(currentUUID).setDestKey(this.rootUUID).setSourceTitle(sourcetitle)
        			.setUseXrefid(this.isUseXrefId()).setLinkText(linkText)));
    }

    @Override
    public String getName() {
        return "PeerVisitor";
    }

    @Override
    public String getJSON() {
        return gson.toJson(this.getObj());
    }

	@Override
	public Object getObj() {		
        if (all) {
            // Direct links are filtered at read time, so a peer that is linked directly later is
            // still excluded.
            return peerItems.stream().filter(peerItem -> !directLinkUuids.contains(peerItem.guid)).collect(Collectors.toList());
        }
        // Example: with 25 peers left after filtering, start 10 and limit 10 return items 11 to
        // 20.
        return peerItems.stream().filter(peerItem -> !directLinkUuids.contains(peerItem.guid))
                .skip(start).limit(limit).collect(Collectors.toList());
	}

    /**
     * Overridden Visit method. This will process DitaLink obj which has all information as of link. 
     * @param link Ditalink object received
     * @param session session to access the nodes.
     */
	@Override
	public void visit(DitaLink link, Session session) {
		if (link.href != null) {
            log.debug("Visiting '{}' with scope '{}'", link.href, link.getScope());
            if ("peer".equalsIgnoreCase(link.getScope())) {
                // currentUUID is left unchanged here, so the source is whatever was visited last.
                addPeerItem(session, link.href.getResourcePath(), link.getId(),"");
            } else {
                directLinkUuids.add(link.href.getResourcePath());
            }
        }
	}

    /**
     * This method will first set source as root in case of Map which is start point.
     * @param link Ditalink object received
     * @param session session to access the nodes.
     * @param sourceMap root of map and set as source map.
     */
	@Override
	public void visit(DitaLink link, Session session, String sourceMap) {
		// Visit this link's properties and add it to our own visitor (PeerVisitor)
        if (link.href != null) {
            log.debug("Visiting '{}' with scope '{}'", link.href, link.getScope());
    		if (!getUuidFetched())
    		{       			
    			this.rootUUID = sourceMap;
    			setUuidFetched(true);
    		}   			

            if ("peer".equalsIgnoreCase(link.getScope())) {
            	/*
            	 * As next is going to be set by current visit we explicitly set next key(source key).
            	 */
            	this.currentUUID = sourceMap;
                addPeerItem(session, link.href.getResourcePath(), link.getId(), link.getLinktext());
            } else {
                directLinkUuids.add(link.href.getResourcePath());
            }
        }
	}
	
	/**
	 * @param path path of file. 
	 * @param session java cr session.
	 * @return uuid for the corresponding input path. This method returns uuid from cache(if available)
	 * or converts it uuid.
	 */
	public String getUuidFromPath(String path, Session session) {
		// Without UUID mode, paths serve as the identifiers and are returned unchanged.
		if(!Environment.isUUID())
			return path;

		if (path2uuidCache.containsKey(path))
			return path2uuidCache.get(path);
		
		String uuid = getUUidUsingUuidUtils(path, session);
		// A null lookup result is cached too, so it is never looked up again.
		path2uuidCache.put(path, uuid);
		return uuid;
	}

	/**
	 * @param uuid assigned uuid for file path. 
	 * @param session java cr session.
	 * @return path for the corresponding uuid. This method returns path from cache(if available)
	 * or converts it path.
	 */
	public String getPathFromUuid(String uuid, Session session) {
		if(!Environment.isUUID())
			return uuid;
      
		if (uuid2PathCache.containsKey(uuid))
			return uuid2PathCache.get(uuid);
		
		String path = getPathUsingUuidUtils(uuid, session);
		uuid2PathCache.put(uuid, path);
		return path;
	}

	/**
	 * @param path low level file path. 
	 * @param session java cr session.
	 * @return returns title for the corresponding input path. This method returns title from cache(if available)
	 * or convert it.
	 */
	public  String getTitleFromPath(String path, Session session) {	
		
		if(documentTitleCache.containsKey(path))
			return this.documentTitleCache.get(path);

		String title = FileUtils.getDocumentTitle(path, session);
		// An empty title falls back to the file's base name, for example "intro" for
		// "/a/intro.dita".
		title = StringUtils.isEmpty(title) ? FilenameUtils.getBaseName(path) : title;
		documentTitleCache.put(path, title);
	    return title;
	}

	/**
	 * this method helps in mocking
	 */
	@VisibleForTesting
	public String getUUidUsingUuidUtils(String uuid, Session session) {
		return UuidUtils.getUUID(uuid, session);
	}
	
	/**
	 * this method helps in mocking
	 */
	@VisibleForTesting
	public  String getPathUsingUuidUtils(String path, Session session) {	
		return UuidUtils.getPathFromUUID(path, session);
	}
}

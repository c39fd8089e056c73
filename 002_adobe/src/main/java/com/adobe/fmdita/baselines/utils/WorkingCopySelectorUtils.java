/*
 * Collects the references of the working copy of a DITA map or topic, as an OSGi service
 * component. getWorkingCopyReferences is the entry point. It first confirms that the node exists
 * in the given session, then chooses a map or topic reference builder from the file extension and
 * returns that builder's references. The factory methods build a new builder on each call and the
 * class keeps no state besides its logger, so one instance can serve all requests.
 */
package com.adobe.fmdita.baselines.utils;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.link.custom.CustomReferences;
import com.adobe.fmdita.link.custom.MapWorkingCopyReferences;
import com.adobe.fmdita.link.custom.TopicWorkingCopyReferences;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = WorkingCopySelectorUtils.class,
property = {
        "service.description=DXML Working Copy Selector Utils",
        "service.vendor=Adobe"
})
public class WorkingCopySelectorUtils {

    private final Logger log = LoggerFactory.getLogger(WorkingCopySelectorUtils.class);


    public CustomReferences getMapWorkingCopyReferences(String path, Session session){
        return new MapWorkingCopyReferences(path, session);
    }

    // Builds a new map reference builder and returns its dependants list instead of its
    // references.
    public List<Reference> getMapDirectDependants(String path, Session session) {
        return new MapWorkingCopyReferences(path, session).getMapDependants();
    }

    public CustomReferences getTopicWorkingCopyReferences(String path, Session session){
        return new TopicWorkingCopyReferences(path, session);
    }


    // Throws DxmlResourceNotFoundException when the session has no node at the path. It throws
    // DxmlInvalidResourceException when the extension is neither map/bookmap nor topic. The map
    // check runs before the topic check. A null builder gives a new empty ArrayList rather than
    // null.
    public List<Reference> getWorkingCopyReferences(String path, Session session) throws DxmlInvalidResourceException, DxmlResourceNotFoundException, RepositoryException {
        CustomReferences refs = null;
        if(!session.nodeExists(path)) {
            String error = String.format("source path %s does not exist ", path);
            log.debug("Error {}", error);
            throw new DxmlResourceNotFoundException(path, "Utils", error);
        }
        if(FileUtils.isDitamapOrBookmapExtension(path)) {
            log.debug("fetching references for map working copy");
            refs = getMapWorkingCopyReferences(path, session);

            if(refs != null) {
                return  refs.getReferences();
            } else {
                return new ArrayList<>();
            }
        } else if(FileUtils.isDitaTopicExtension(path)) {
            log.debug("fetching references for topic working copy");
            refs = getTopicWorkingCopyReferences(path, session);
            if(refs != null) {
                return  refs.getReferences();
            } else {
                return new ArrayList<>();
            }
        } else {
            throw new DxmlInvalidResourceException(path);
        }

    }

}

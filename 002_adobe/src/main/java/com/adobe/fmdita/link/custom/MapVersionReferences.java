/*
 * Collects the references of one stored version of a map, keeping only those that are not
 * key-based, not peer or external in scope, and not also present in a relationship table. It
 * reuses the working-copy class's path and session fields and overrides getDitaDoc, so the
 * document that getReferences walks is built from the version's frozen node. A missing path or any
 * failure yields an empty list rather than null.
 */
package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.version.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapVersionReferences extends MapWorkingCopyReferences {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Version name looked up in the node's version history by getDitaDoc; an unknown name makes
     * getDitaDoc throw.
     */
    private String version;

    public MapVersionReferences(String path, String version, Session session) {
        super(path,session);
        this.version=version;
    }

    @Override
    public List<Reference> getReferences() {
        List<Reference> res = new ArrayList<>();
        try {
            if(!session.nodeExists(path))return res;

            DitaDoc ditaDoc = getDitaDoc();
            // The filter keeps only elements whose scope attribute is neither peer nor external;
            // the false argument is passed to DitaDoc unchanged.
            List<com.adobe.fmdita.ditacore.Reference> references=ditaDoc.getReferences(element ->
                            !element.getAttribute(
                                    "scope").equals("peer")
                                    && !element.getAttribute(
                                    "scope").equals("external"),
                    false);

            List<com.adobe.fmdita.ditacore.Reference> allRelTableTopicRefs = ditaDoc.getAllRelTableTopicRefs();

            // Each remaining reference is resolved against the map path, and results with a null
            // resource path are dropped.
            references.stream()
                    .filter(reference -> !reference.isKeyBased())
                    .filter(reference -> !isRefAReltableRef(allRelTableTopicRefs, reference))
                    .forEach(reference->{
                        Reference ref = ReferenceFactory.getInstance().getReference(path,reference.getValue());
                        if(ref.getResourcePath()!=null){
                            res.add(ref);
                        }
                    });
        } catch (Exception e) {
              // Any failure, including an unknown version, is logged with its stack trace, and
              // whatever was added to the list before the failure is still returned.
              log.error("Error while fetching map version references",e);
        }

        return res;
    }

	/**
	 * Linear scan with isRefEqual, so the whole filter costs the product of the two list sizes.
	 */
	private boolean isRefAReltableRef(List<com.adobe.fmdita.ditacore.Reference> reltableRefs, com.adobe.fmdita.ditacore.Reference reference) {
		for(com.adobe.fmdita.ditacore.Reference relTableRef : reltableRefs)
        {
            if(relTableRef.isRefEqual(reference))
                return true;
        }
		return false;
	}

	@Override
    public DitaDoc getDitaDoc() throws ApplicationException {

		try {
            // Throws for a missing history or version name; the exception is replaced below by one
            // with a fixed message and no cause.
            Version ver = session.getWorkspace().getVersionManager().getVersionHistory(path).getVersion(version);

            Node node = session.getNode(path);
            // The frozen node supplies the versioned content, while the live node at the same path
            // is passed alongside it.
            return new DitaDoc(ver.getFrozenNode(), node);
		}catch(Exception e){
			throw new ApplicationException("Failed to get dita doc");
		}
    }
}

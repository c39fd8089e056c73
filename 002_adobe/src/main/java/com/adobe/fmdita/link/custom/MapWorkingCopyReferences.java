/*
 * Collects the references in a map's current content that are not key-based and not peer or
 * external in scope, resolving each against the map path. getReferences parses the document
 * through getDitaDoc, which a subclass overrides to read a different node; that is why path and
 * session are package-visible. It returns null when the node is missing or anything fails, and
 * getMapDependants simply delegates to it.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapWorkingCopyReferences implements CustomReferences {

    String path;
    Session session;

    private final Logger log = LoggerFactory.getLogger(getClass());

    public MapWorkingCopyReferences(String path,Session session) {
        this.path = path;
        this.session=session;

    }

    @Override
    public List<Reference> getReferences() {
        List<Reference> res = new ArrayList<>();
        try {
            // A missing node yields null here, not an empty list, so callers must check for null.
            if(!session.nodeExists(path))return null;

            DitaDoc ditaDoc = getDitaDoc();
           List<com.adobe.fmdita.ditacore.Reference> references=ditaDoc.getReferences(element ->
                            !element.getAttribute(
                                    "scope").equals("peer")
                                    && !element.getAttribute(
                                    "scope").equals("external"),
                    false);

            references.stream()
                   .filter(reference->!reference.isKeyBased())
                   .forEach(reference->{

                   		// Resolution goes through the shared ReferenceFactory instance; entries
                   		// whose resource path is null are left out.
                   		Reference ref = ReferenceFactory.getInstance().getReference(path,reference.getValue());
                   		 if(ref.getResourcePath()!=null){
                             res.add(ref);
                         }
				   });

        } catch (Exception e) {
            // Only the message is logged, without the stack trace, and any references gathered so
            // far are discarded.
            log.error(e.getMessage());
            return null;
        }
        return res;
    }

    public List<Reference> getMapDependants(){
        return getReferences();
    }

    /**
     * Parses the live node at path; any repository or parse error becomes an ApplicationException
     * with a fixed message.
     */
    public DitaDoc getDitaDoc() throws ApplicationException {
        try {
            Node node = session.getNode(path);
            return new DitaDoc(node);
        }catch(Exception e){
            throw new ApplicationException("Failed to get dita doc");
        }
    }
}

/*
 * Reference visitor that remaps references in copied content. A UUID reference whose UUID is a key
 * of srcDestRefMap gets the mapped UUID and, if sourceDestTopicIdMapping has the same key, its
 * topic id swapped; in UUID mode a same-file bookmark reference gets its topic id remapped.
 * References with no matching entry come back unchanged.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.link.dto.TopicIdMapping;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyUuidConverter implements ReferenceVisitor<Reference> {
    private static final Logger log = LoggerFactory.getLogger(PathConverter.class.getName());

    HashMap<String, String> srcDestRefMap;
    Map<String, TopicIdMapping> sourceDestTopicIdMapping;

    public CopyUuidConverter(HashMap<String, String> srcDestRefMap, Map<String, TopicIdMapping> sourceDestTopicIdMapping) {
        this.srcDestRefMap = srcDestRefMap;
        this.sourceDestTopicIdMapping = sourceDestTopicIdMapping;
    }
    
    @Override
    public Reference visit(PathReference ref) {
    	if(Environment.isUUID()) {
    		return patchSelfPathReference(ref);
        }
        return ref;
    }

    @Override
    public Reference visit(UuidReference ref) {
        String uuid = ref.getResourcePath();
        if(!srcDestRefMap.containsKey(uuid)){
            return ref;
        }
        String new_uuid = srcDestRefMap.get(uuid);
        String str = ref.toString();
        // String.replace swaps every occurrence of the source UUID in the whole reference text,
        // leaving any hash fragment intact.
        str = str.replace(uuid, new_uuid);
        if(sourceDestTopicIdMapping.containsKey(uuid)){
            TopicIdMapping topicIdMapping = sourceDestTopicIdMapping.get(uuid);
            UuidReference replaceRep = UuidUtils.replaceTopicIdInURL(new UuidReference(ref.getSource(), str),topicIdMapping.getSourceTopicId(),topicIdMapping.getTargetTopicId());
            str = replaceRep.toString();
        }
        return new UuidReference(ref.getSource(), str);
    }


    public Reference patchSelfPathReference(PathReference ref) {
    	if(ref != null) {
		  // A self reference has a blank file part and a non-blank bookmark; any other shape is
		  // returned as is.
		  String filePath = ref.extractNonHash();
	        String bookmark = ref.extractHash();
	        if(StringUtils.isBlank(filePath) && !StringUtils.isBlank(bookmark)){ // check for self path refrence
	            String topicId = UuidUtils.getTopicIdFromBookMark(bookmark);
	            Pair<String,TopicIdMapping> uuidTopicIdMapping = doesTopicIdExistInTopicIdMapping(topicId);

	            if (uuidTopicIdMapping != null) {
	                // The matched source UUID is prefixed only so replaceTopicIdInURL can work on
	                // a full reference; keeping just the new hash then drops it, so the result
	                // stays a self reference.
	                UuidReference replaceRep = UuidUtils.replaceTopicIdInURL(new UuidReference(null,UuidUtils.appendHash(uuidTopicIdMapping.getKey(), bookmark)),uuidTopicIdMapping.getValue().getSourceTopicId(),uuidTopicIdMapping.getValue().getTargetTopicId());
	                String str = UuidUtils.appendHash("", replaceRep.extractHash());

	                return new UuidReference(str);
	            }
	        }

    	}

        return ref;
    }

    /**
     * Linear scan returning the first entry whose source topic id equals topicId, paired with its
     * UUID key, or null; with duplicate source topic ids the map's iteration order decides.
     */
    public  Pair<String, TopicIdMapping> doesTopicIdExistInTopicIdMapping(String topicId){
        for(Map.Entry<String, TopicIdMapping> topicIdMapping: sourceDestTopicIdMapping.entrySet()){
            TopicIdMapping t = topicIdMapping.getValue();
            if(t.getSourceTopicId().equals(topicId)){
                return new Pair<String, TopicIdMapping>(topicIdMapping.getKey(),t);
            }
        }
        return null;
    }

}

/*
 * Builds the rows of a multimedia report for a map. getMultimediaDTO collects the map's
 * references, buildMultimediaDTO keeps those whose type is a multimedia type, and populateData
 * turns each kept file into one row per document that references it from inside the map, with
 * getReportDto filling the file fields of every row. Files with no such referencing document still
 * get one row with no parent. The result is sorted before it is returned.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.aem.guides.utils.ReportUtils;
import com.adobe.fmdita.common.ItemType;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.xmleditor.dto.MultimediaReportDTO;
import com.adobe.guides.utils.TitleUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = MultimediaReportService.class, property = {
	    Constants.SERVICE_DESCRIPTION + "=Fetches multimedia data for Multimedia Report",
	    Constants.SERVICE_VENDOR + "=Adobe"
		})
public class MultimediaReportService {
	
	private static final Logger log = LoggerFactory
			.getLogger(MultimediaReportService.class);
	
	@Reference
	ReportUtils reportUtils;
	@Reference
	TitleUtils titleUtils;
	@Reference
	MapUtilities mapUtilities;
	
	// Entry point. The first set, of every item type, is both the source of multimedia files and
	// the filter for which referencing documents count. The second set, requested with the flag
	// set to true and only map and topic types, decides which parents get the direct-reference
	// mark.
	public List<MultimediaReportDTO> getMultimediaDTO(Session session, String path){

        Set<String> allReferences = reportUtils.getReferences(path,session,false,new ItemType[]{ItemType.ALL});
        Set<String> directDitaReferences = reportUtils.getReferences(path,session,true,new ItemType[]{ItemType.DITAMAP, ItemType.DITATOPIC});
        List<MultimediaReportDTO> multimediaReportDTOList= buildMultimediaDTO(allReferences,directDitaReferences,session,path);
        // Sorts by file name, then by parent title when names match. The name comparison calls
        // methods on the returned values, so a null name throws here; a null title sorts first.
        multimediaReportDTOList.sort((dto1,dto2)->{
            if(dto1.getFileName().equals(dto2.getFileName())){
                return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(dto1.getParentTitle(), dto2.getParentTitle()); }
            else{
                return dto1.getFileName().compareToIgnoreCase(dto2.getFileName()); }

        });
        return multimediaReportDTOList;
    }

    private List<MultimediaReportDTO> buildMultimediaDTO(Set<String> allReferences, Set<String> directDitaReferences, Session session, String mapPath) {
        List<MultimediaReportDTO> report = new ArrayList<>();
        List<String> multimediaTypes = ItemType.getMultimediaTypes();
        // Each path is handled on its own, and any failure is logged and skipped, so one
        // unreadable file drops only its own rows from the report.
        for(String path: allReferences) {
            try {
                String type = reportUtils.getType(path);
                if(multimediaTypes.contains(type)) {
                    List<MultimediaReportDTO> dtoList= populateData(path,directDitaReferences,allReferences,session,type,mapPath);
                    report.addAll(dtoList);
                }

            } catch (RepositoryException exception) {
              log.error("Repository error",exception);
            }catch (Exception e){
            	log.error("Multimedia report error for path {}",path,e);
            }
        }
        return report;
    }

    // Returns at least one row. Throws only if the back references, the key space or the fallback
    // row fail; errors for a single back reference are logged and skipped.
    private List<MultimediaReportDTO> populateData(String path,Set<String> directDitaReferences,Set<String> allReferences,Session session,String type,String mapPath) throws Exception {

        List<MultimediaReportDTO> result = new ArrayList<>();
        com.adobe.fmdita.uuid.Reference ref= new PathReference(path);
        Set<String> backRefs= reportUtils.getResolvedBackRefs(ref,session);
        // The key space of the map is fetched once per multimedia file and used to resolve the
        // titles of all its parents.
        Map<String,String> keySpace=mapUtilities.getKeySpaceForAMap(mapPath,session);
        
        for(String refPath : backRefs){
        	try{
            // Back references may be UUID-based, so each is converted to a path before it is
            // compared with the map's reference set.
            String absPath=UuidUtils.getPathFromUUID(refPath,session);
            
                // Only parents that belong to the map count. For example, an image used by topic A
                // in the map and topic B outside it yields a single row whose parent is A.
                if(allReferences.contains(absPath)){
                    MultimediaReportDTO dto= getReportDto(path,session,type);
                    String title= titleUtils.getTitle(absPath,session,keySpace);
                    dto.setParentPath(absPath);
                    dto.setParentTitle(title);

                    if(directDitaReferences.contains(absPath)){
                        dto.setParentDirectReferenceType(true);
                    }
                    result.add(dto);
                }
        	} catch (Exception e) {
        		log.error("Multimedia report error for refs {}",refPath,e);
        	}
        }
        // No qualifying parent: the file is still listed, as one row with no parent path or title.
        if (result.isEmpty()){
            result.add(getReportDto(path,session,type));
        }
        return result;
    }

    // A new DTO is made for each call, so rows for the same file can carry different parents.
    // session.getNode throws if the path no longer exists.
    private MultimediaReportDTO getReportDto(String path, Session session,String type) throws RepositoryException{

        MultimediaReportDTO dto= new MultimediaReportDTO();
        Node node= session.getNode(path);
        dto.setFilePath(path);
        dto.setFileName(node.getName());
        dto.setType(type);
        dto.setUuid(UuidUtils.getUUID(path,session));
        return dto;
    }


}

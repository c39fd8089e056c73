/*
 * OSGi service that builds the Visitor named by the request model, matched case-insensitively
 * against TYPE. COMBINED reads a comma-separated list and recursively builds each named visitor
 * into one CombinedVisitor. The translation visitors need the map's key space from MapUtilities,
 * and the translation tab also needs a baseline version map read from the map's metadata. The
 * reports visitor takes a date map parsed from JSON plus the workflow service, and the
 * serialization visitor takes the bound serializer. The container sets and clears these services
 * through the bind and unbind methods.
 */
package com.adobe.fmdita.reports.factories;

import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.models.VisitorFactoryModel;
import com.adobe.fmdita.reports.visitors.CombinedVisitor;
import com.adobe.fmdita.reports.visitors.KeyspaceVisitor;
import com.adobe.fmdita.reports.visitors.LanguageCodeVisitor;
import com.adobe.fmdita.reports.visitors.PeerVisitor;
import com.adobe.fmdita.reports.visitors.ReportsTabVisitor;
import com.adobe.fmdita.reports.visitors.SerializationVisitor;
import com.adobe.fmdita.reports.visitors.TranslationTabFlattenedVisitor;
import com.adobe.fmdita.reports.visitors.TranslationTabVisitor;
import com.adobe.fmdita.reports.visitors.UUIDVisitor;
import com.adobe.fmdita.reports.visitors.VersionLabelsVisitor;
import com.adobe.fmdita.reports.visitors.VersionVisitor;
import com.adobe.fmdita.service.DITASearchSerializer;
import com.adobe.fmdita.visitors.PathVisitor;
import com.adobe.fmdita.visitors.Visitor;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.workflow.WorkflowService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(metatype = false, immediate = true)
@Service(value = VisitorFactory.class)
@Properties(value = {
        @Property(name = "property.name", value = "VisitorFactory"),
        @Property(name = "service.description", value = "Factory to decide visitor"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Factory to decide visitor") })

public class VisitorFactory {

    // Each constant is the uppercased form of a visitor name from the request, and getFromEnum
    // matches on it.
    enum TYPE {
        TRANSLATION,
        REPORTS,
        PATH,
        COMBINED,
        LANGUAGECODE,
        KEYSPACE,
        SERIALIZATION,
        VERSION,
        PEER,
        UUID,
        VERSIONLABELS,
        TRANSLATIONFLAT
    }

    @Reference
    private WorkflowService workflowService;

    @Reference
    private DITASearchSerializer serializer;

    @Reference
    MapUtilities mapUtilities;

    public Visitor getVisitor(VisitorFactoryModel model) throws ApplicationException{
        String visitor = model.getVisitor();
        // Uppercasing lets "path" and "PATH" pick the same visitor; a null visitor name throws
        // NullPointerException here.
        return getFromEnum(visitor.toUpperCase(), model);
    }

    // Expects a name that is already uppercased; valueOf throws IllegalArgumentException,
    // unwrapped, for any name outside TYPE.
    public Visitor getFromEnum(String type, VisitorFactoryModel model) throws ApplicationException{
        TYPE traverseType = TYPE.valueOf(type);
        switch(traverseType) {
            case TRANSLATION:
                // Languages are comma-separated, for example "de,fr" gives two codes; split keeps
                // spaces, so "de, fr" yields " fr" as the second code.
                return new TranslationTabVisitor(model.getLanguages().split(","),getVersionMap(model),model.getDitamap(),mapUtilities.getKeySpaceForAMap(model.getDitamap(),model.getSession()));
            case REPORTS:
                    // The keySpace field is parsed as a JSON object of string pairs, for example
                    // {"a":"b"} gives a one-entry map; a null or empty string makes Gson return
                    // null.
                    HashMap<String, String> date = new Gson().fromJson(
                            model.getKeySpace(), new TypeToken<HashMap<String, String>>() {
                            }.getType());
                    return new ReportsTabVisitor(date,workflowService);
            case PATH:
                return new PathVisitor();
            case COMBINED:
                CombinedVisitor res = new CombinedVisitor();
                // Each non-blank name goes back through getFromEnum, so "path,,uuid" adds two
                // visitors; an unknown name in the list fails the whole call.
                for(String visitor:model.getVisitorlist().split(",")){
                    if(!StringUtils.isBlank(visitor)){
                        res.addVisitor(getFromEnum(visitor.toUpperCase(),model));
                    }

                }
                return res;
            case LANGUAGECODE:
                return new LanguageCodeVisitor();
            case KEYSPACE:
                return new KeyspaceVisitor();
            case SERIALIZATION:
                // The serializer passed is the one bound when this call runs, or null if none is
                // bound.
                return new SerializationVisitor(this.serializer);
            case VERSION:
                return new VersionVisitor();
            case PEER:
                // With getAllPeers set, start and limit are not read, and the xref-id flag is
                // passed instead.
                if(model.isGetAllPeers())
                    return new PeerVisitor(true,model.isUseXrefId());
                String start = model.getStart();
                String limit = model.getLimit();
                return new PeerVisitor(start,limit);
            case UUID:
                return new UUIDVisitor();
            case VERSIONLABELS:
                return new VersionLabelsVisitor();
            case TRANSLATIONFLAT:
                // Unlike TRANSLATION, this passes the baseline name and version date as they are,
                // rather than a resolved version map.
                return new TranslationTabFlattenedVisitor(model.getSession(),model.getLanguages().split(","),model.getBaseline(),model.getVersionCreatedAsOn(),model.getDitamap(),mapUtilities.getKeySpaceForAMap(model.getDitamap(),model.getSession()));
        }
        return null;
    }

    // An empty baseline name gives an empty map. Otherwise the baseline node stored under the
    // map's metadata is read and Baseline builds the map from it. A null baseline name throws
    // NullPointerException, which is wrapped like any other failure.
    private Map<String,String> getVersionMap(VisitorFactoryModel model) throws ApplicationException {
    	try {
	        Session session = model.getSession();
	        String sourcePath = model.getDitamap();
	        String baselineName = model.getBaseline();
	        if(baselineName.isEmpty())
	            return new HashMap<String, String>();
	        String pubConfigPath = sourcePath
	                + "/jcr:content/metadata/baselines/" + baselineName;
	        Node baselineNode = session.getNode(pubConfigPath);
	        return Baseline.getVersionMap(baselineNode,session);
		}catch (Exception e){
    		throw new ApplicationException("Failed to version map",e);
		}
    }
    

    protected void bindWorkflowService( WorkflowService workflowService )
    {
        this.workflowService = workflowService;
    }

    protected void unbindWorkflowService( WorkflowService service )
    {
        // Only the currently bound instance is cleared, so a late unbind after a rebind keeps the
        // new service.
        if(workflowService == service)
            workflowService = null;
    }

    protected void bindSerializer(DITASearchSerializer serializer) {
        this.serializer = serializer;
    }

    protected void unbindSerializer(DITASearchSerializer serializer) {
        if(this.serializer == serializer)
            this.serializer = null;
    }

    protected void bindMapUtilities(MapUtilities mapUtilities) {
        this.mapUtilities = mapUtilities;
    }

    protected void unbindMapUtilities(MapUtilities utilities) {
        // Same identity check as the other unbind methods, so an unbind of a replaced MapUtilities
        // leaves the current one in place.
        if(mapUtilities ==utilities)
            mapUtilities = null;
    }
}

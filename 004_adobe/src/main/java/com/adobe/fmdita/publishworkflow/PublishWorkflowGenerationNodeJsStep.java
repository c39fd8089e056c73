/*
 * Generates publish output through a Node.js-based generator, but only for presets whose PDF
 * generator is "nodejs" or whose output type is NATIVE_AEMSITE. The base class's handleExecution
 * calls generateContent, which reads a JSON references payload and a single-topic flag from the
 * workflow metadata. It then builds a NodeJsGenerator from the injected services plus the
 * configured node options, and returns that generator's output, or null when the preset is not
 * handled here. Injected services live in fields that the bind and unbind methods set and clear,
 * and the getters hand some of them to the base class.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.common.PageUtils;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputPresets;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.dto.MultipleFilesPayloadDTO;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;

/**
 * Registers the class as a configurable SCR service; the property values below give the step its
 * description and process label.
 */
@Component(metatype = true)
@Service
@Properties({
        @Property(name = "service.description", value = "DXML: Generate DITAMAP output via Node JS"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "DXML: Generate DITAMAP output via Node JS")
})
public class PublishWorkflowGenerationNodeJsStep extends PublishWorkflowGenerationStepBase
{
    // Each @Reference field is filled by its bind method below and reset to null by its unbind
    // method, so a field can be null while its service is absent.
    @Reference
    protected SlingRepository repository;

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    Schema2JsonUtil schema2Json;

    @Reference
    protected PublishThreadManager publishThreadManager;

    @Reference
    private OutputJobManager outputJobManager;

    @Reference
    PublishUtils publishUtils;

    @Reference
    ConfigManagerUtil cfgMgr;

    @Reference
    AssetMgrFacadeFactory assetManagerFactory;

    @Reference
    private PublishWorkflowConfiguration publishWorkflowConfiguration;

    @Reference
    private SanitizeNodeName sanitizeNodeName;

    // A single instance is created with the component and passed to every NodeJsGenerator this
    // step builds.
    private OutputPresets outputpresets = new OutputPresets();


    @Override
    protected PublishOutput generateContent(ResourceResolver resourceResolver, Session session, String sourcePath, Preset output, MetaDataMap metaDataMap, PageUtils pageUtils, String jobId, String initiator)
    {
        // Stays null for presets that are not routed to Node.js, and the base class then stores
        // nothing and sets no success flag.
        PublishOutput answer = null;
        // pdfGenerator must be non-null because equals is called on it first; for example, a
        // preset with pdfGenerator "fop" and type NATIVE_AEMSITE still takes this branch through
        // the second test.
        if (output.pdfGenerator.equals("nodejs") || output.outputType.equals(OutputType.NATIVE_AEMSITE))
        {
            // When "html-pdf-references" is missing, the map returns null and Gson's fromJson
            // returns null, so the generator receives null references.
            MultipleFilesPayloadDTO references = WorkflowUtils.gson.fromJson(metaDataMap.get("html-pdf-references", String.class), MultipleFilesPayloadDTO.class);
            // Defaults to false when the "singleTopicPdf" key is absent from the metadata.
            boolean isSingleStep= metaDataMap.get("singleTopicPdf",false);
            // The "native.pdf.node.opts" value is fetched from cfgMgr on every call rather than
            // cached, and becomes "" when the config returns null.
            NodeJsGenerator generator = new NodeJsGenerator(sourcePath, output, outputpresets, repository, resolverFactory, outputJobManager, log, publishThreadManager, sanitizeNodeName, assetManagerFactory, publishUtils, PropertiesUtil.toString(cfgMgr.getConfig("native.pdf.node.opts"),""), isSingleStep);
            answer = generator.generateOutputFromNodejs(references, schema2Json, initiator);
        }
        return answer;
    }

    @Override
    protected SlingRepository getSlingRepository()
    {
        return repository;
    }

    @Override
    protected ResourceResolverFactory getResolverFactory()
    {
        return resolverFactory;
    }

    @Override
    protected OutputJobManager getOutputJobManager()
    {
        return outputJobManager;
    }

    @Override
    protected String getGenerationName()
    {
        // The base class puts this name into its debug message when it skips an already handled
        // step.
        return "nodejs";
    }

    @Override
    protected PublishWorkflowConfiguration getPublishWorkflowConfiguration()
    {
        return publishWorkflowConfiguration;
    }

    // Reports success without touching the session or the job.
    @Override
    public boolean cleanUp(Session session, String jobIdString)
    {
        return true;
    }



    // >> binders >>

    protected void bindRepository(final SlingRepository repository)
    {
        this.repository = repository;
    }

    // The field is cleared only if it still holds the instance being unbound, so a late unbind of
    // a replaced service leaves the newer binding in place.
    protected void unbindRepository(final SlingRepository repository)
    {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {

        if (this.resolverFactory == resolverFactory) {

            this.resolverFactory = null;

        }

    }

    protected void bindSchema2Json(Schema2JsonUtil schema2Json) {
        this.schema2Json = schema2Json;
    }

    protected void unbindSchema2Json(Schema2JsonUtil schema2Json) {

        if (this.schema2Json == schema2Json) {

            this.schema2Json = null;

        }

    }
    protected void bindPublishThreadManager(PublishThreadManager publishThreadManager) {
        this.publishThreadManager = publishThreadManager;
    }

    protected void unbindPublishThreadManager(PublishThreadManager publishThreadManager) {

        if (this.publishThreadManager == publishThreadManager) {

            this.publishThreadManager = null;

        }

    }

    protected void bindOutputJobManager(OutputJobManager outputJobManager) {
        this.outputJobManager = outputJobManager;
    }

    protected void unbindOutputJobManager(OutputJobManager outputJobManager) {

        if (this.outputJobManager == outputJobManager) {

            this.outputJobManager = null;

        }

    }

    protected void bindPublishUtils(PublishUtils publishUtils) {
        this.publishUtils = publishUtils;
    }

    protected void unbindPublishUtils(PublishUtils publishUtils) {

        if (this.publishUtils == publishUtils) {

            this.publishUtils = null;

        }

    }

    // cfgMgr is used only in generateContent to read the Node.js options.
    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {

        if (this.cfgMgr == cfgMgr) {

            this.cfgMgr = null;

        }

    }

    protected void bindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory) {
        this.assetManagerFactory = assetManagerFactory;
    }

    protected void unbindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory) {

        if (this.assetManagerFactory == assetManagerFactory) {

            this.assetManagerFactory = null;

        }

    }

    // This binding is what getPublishWorkflowConfiguration returns to the base class.
    protected void bindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration)
    {
        this.publishWorkflowConfiguration = publishWorkflowConfiguration;
    }

    protected void unbindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration)
    {
        if (this.publishWorkflowConfiguration == publishWorkflowConfiguration)
        {
            this.publishWorkflowConfiguration = null;
        }
    }


    // sanitizeNodeName is used here only to be passed on to NodeJsGenerator.
    protected void bindSanitizeNodeName(SanitizeNodeName sanitizeNodeName)
    {
        this.sanitizeNodeName = sanitizeNodeName;
    }

    protected void unbindSanitizeNodeName(SanitizeNodeName sanitizeNodeName)
    {
        if (this.sanitizeNodeName == sanitizeNodeName)
        {
            this.sanitizeNodeName = null;
        }
    }

}

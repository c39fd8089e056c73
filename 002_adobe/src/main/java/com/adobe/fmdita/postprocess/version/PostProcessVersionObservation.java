/*
 * OSGi component that, on activation, reads the launcher-enable flag and, unless version
 * postprocessing is switched off, initializes VersionReferenceCache with a service session and
 * saves it. initThreads starts worker tasks that share one queue of PostProcessVersion jobs and
 * one processing array. deinitThreads stops them by aborting, waking and then joining each worker,
 * and deactivate calls it. The event filter admits .xml, .ditamap and .dita paths under
 * /content/dam and the move operation path.
 */
package com.adobe.fmdita.postprocess.version;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.postprocess.PostProcessObservationBase;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.TopologyUpdateProvider;
import com.adobe.fmdita.uuid.concrete.VersionReferenceCache;

import java.util.LinkedList;
import java.util.Map;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(immediate = true, metatype = true)
@Service
@Properties({
	// An LDAP OR filter: an event passes if its path property matches any one of the listed
	// patterns.
	@Property(name = "event.filter", value = "(|" +
	"(|" +
		"(path=/content/dam/*.xml)" +
		"(|" +
			"(path=/content/dam/*.ditamap)" +
			"(path=/content/dam/*.dita)" +
		")" +
	")" +
	"(path=/fmdita/operation/move)" +
")")})
public class PostProcessVersionObservation extends PostProcessObservationBase implements EventHandler 
{	
    // Defaults to true; when set to false, activate returns before initializing the cache.
    @Property(boolValue=true,label="Enable Version Postprocessing",description="Postprocess DITA versions for link patching")
	private static final String POSTPROCESS_VERSION = "postprocess.version";		

    @Reference	
    protected ResourceResolverFactory resolverFactory;
    
    @Reference
    ConfigManagerUtil cfgMgr;		
    
    @Reference
    TopologyUpdateProvider topology;    
    public static final String VALIDATE_EVENT = "com/adobe/fmdita/postprocess/version/validate";	
    public static final String MOVE_EVENT = "com/adobe/fmdita/postprocess/version/move";
    // Shared with every worker task, and also the monitor that deinitThreads notifies to wake
    // waiting workers.
    private final LinkedList<PostProcessVersion> queue = new LinkedList<PostProcessVersion>();  
    // Sized to the worker count and handed to every task.
    private String[] processing;
    private int threadpool_size;
    private Thread[] threads;
	private PostProcessVersionThread[] tasks;
    
	@Activate
	public void activate(Map<String, Object> properties) 
	{
		ResourceResolver adminresolver = null; 
		// try-with-resources closes cResolver; the finally block also closes the resolver taken
		// from it.
		try (ClosableResolver cResolver=new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			
		    // Defaults to true when the config value is missing; this is read even when version
		    // postprocessing is disabled.
		    isEnabled = PropertiesUtil.toBoolean(cfgMgr.getConfig("postprocess.enablelaunchers"),true);
			if (!PropertiesUtil.toBoolean(properties.get(PostProcessVersionObservation.POSTPROCESS_VERSION), true)) 
					return;			
			adminresolver = cResolver.getResolver();			
			Session session = adminresolver.adaptTo(Session.class);	
			VersionReferenceCache.init(session);
			// Persists whatever the cache initialization changed in the session.
			session.save();
		} 
		catch (Exception e) 
		{
			log.error("Unable to start post processing service due to ",e);
		} 
		finally 
		{
			if (adminresolver != null)
				adminresolver.close();// close adminresolver if open
		}
	}

	@Override
	public void initThreads()
	{
		// The next line overrides the configured count with 1, so exactly one worker, PVThread0,
		// is started.
		threadpool_size =  PropertiesUtil.toInteger(cfgMgr.getConfig("postprocess.threads"),1);
		threadpool_size = 1;
		processing =new String[threadpool_size]; 
		threads = new Thread[threadpool_size];
		tasks = new PostProcessVersionThread[threadpool_size];
		for (int i=0;i<threadpool_size;i++)	
		{
			tasks[i] = new PostProcessVersionThread(i, queue, processing); 
			threads[i] = new Thread(tasks[i], "PVThread"+i);
			threads[i].start();			
		}			
	}
	
	@Override
	public void deinitThreads()
	{
		// Aborts every task first, then wakes the queue so that waiting workers can see the abort
		// and exit; without the notify, join could block forever.
		for (int i=0;i<threadpool_size;i++)	
		{
			try 
			{
				tasks[i].abort();	
			} 
			catch (Exception e)
			{
				// The exception is logged and the loop continues, so the remaining workers are
				// still aborted.
				log.error("Current thread was interruped");
			}
		}
		synchronized (queue) 
		{
			queue.notifyAll();	
		}
		
		for (int i=0;i<threadpool_size;i++)	
		{
			try 
			{
				threads[i].join();
			} 
			catch (Exception e)
			{
				log.error("Current thread was interruped");
			}
		}			
	}

	@Override
	public void handleEvent(Event event) 
	{
	}
		
	@Deactivate
	public void deactivate(Map<String, Object> properties) 
	{		
		deinitThreads();
	}	
	
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) 
	{
		this.resolverFactory = resolverFactory;
	}
	
	protected void unbindResolverFactory(ResourceResolverFactory factory) 
	{
		// Clears the field only if the same instance is being unbound, so a late unbind of a
		// replaced service does not null out the new one.
		if (resolverFactory == factory)
			resolverFactory = null;
	}	

	protected void bindCfgMgr(ConfigManagerUtil cfgMgr) 
	{
		this.cfgMgr = cfgMgr;		
	}
	
	protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) 
	{
		if (this.cfgMgr == cfgMgr)
			this.cfgMgr = null;
	}
	
	protected void bindTopology(TopologyUpdateProvider topology) 
	{
		this.topology = topology;		
	}
	
	protected void unbindTopology(TopologyUpdateProvider topology) 
	{
		if (this.topology == topology)
			this.topology = null;
	}
}

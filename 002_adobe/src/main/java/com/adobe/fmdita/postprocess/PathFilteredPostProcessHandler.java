/*
 * Keeps a repository-backed set of paths that post-processing should ignore. Each path is a
 * boolean property on /var/dxml/postprocess/ignoredPaths, with its name escaped because JCR names
 * cannot hold "/". Activation opens a ClosableState for fmdita-serviceuser, creates that node if
 * absent, adds the translation output folder and saves. Add and remove change the caller's session
 * without saving it, so the caller must save. The node must exist before the other methods run, or
 * getNode throws.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.ClosableState;
import com.day.cq.commons.jcr.JcrUtil;

import java.util.HashSet;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import lombok.SneakyThrows;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value= PathFilteredPostProcess.class)
@Properties({@Property(name="service.description", value="Post process path filtering service which allows to ignore or entertain paths dynamically"),@Property(name="service.vendor", value="Adobe")})
public class PathFilteredPostProcessHandler implements PathFilteredPostProcess {

	private static final Logger logger = LoggerFactory.getLogger(PathFilteredPostProcessHandler.class);
	@org.apache.felix.scr.annotations.Reference 
	protected SlingRepository repository;
	@Activate
	@SneakyThrows
	public void activate(ComponentContext ctx) {
		// The state is closed when the block ends, whether or not setup succeeds.
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser",repository,null)){
			Session session = loggedInState.getSession();
			if(!session.nodeExists("/var/dxml/postprocess")){
				JcrUtil.createPath("/var/dxml/postprocess", "sling:Folder",session);
			}
			Node postProcessMetaDataNode =  session.getNode("/var/dxml/postprocess");
			if(!postProcessMetaDataNode.hasNode("ignoredPaths")){
				postProcessMetaDataNode.addNode("ignoredPaths", "nt:unstructured");
			}
			postProcessMetaDataNode.getNode("ignoredPaths").setProperty(Text.escapeIllegalJcrChars("/content/dam/projects/translation_output"), true);
			session.save();
		} catch (RepositoryException e) {
			logger.error("Error while activating path filtering service",e);
		} 
	}
	
	@Override
	public synchronized void removeIgnoredPath(Session session,String path) throws RepositoryException {
		logger.info("removing ignored path {}",path);
		Node propNode = session.getNode("/var/dxml/postprocess").getNode("ignoredPaths");
		// Escaped the same way as on add, so "/a/b" finds the property that addIgnoredPath wrote.
		path = Text.escapeIllegalJcrChars(path);
		if(propNode.hasProperty(path)){
			propNode.getProperty(path).remove();
		}
	}

	@Override
	public synchronized void addIgnoredPath(Session session, String path) throws RepositoryException {
		logger.info("adding ignored path {}",path);
		Node propNode = session.getNode("/var/dxml/postprocess").getNode("ignoredPaths");
		propNode.setProperty(Text.escapeIllegalJcrChars(path), true);
	}

	@Override
	public Set<String> getIgnoredPaths(Session session) throws RepositoryException {
		Node propNode = session.getNode("/var/dxml/postprocess").getNode("ignoredPaths");
		PropertyIterator pi = propNode.getProperties();
		Set<String> ignoredPaths = new HashSet<String>();
		while(pi.hasNext()){
			String pathProp = Text.unescapeIllegalJcrChars(pi.nextProperty().getName());
			// Keeps only names that unescape to a leading "/", dropping properties such as
			// jcr:primaryType.
			if(pathProp.startsWith("/")){
				ignoredPaths.add(pathProp);
			}
		}
		return ignoredPaths;
	}
	/*
	 * Repository bindings
	 * */
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(SlingRepository repository) {
		// Clears the field only if the repository being unbound is the one held.
		if(this.repository == repository)
		this.repository = null;
	}
}

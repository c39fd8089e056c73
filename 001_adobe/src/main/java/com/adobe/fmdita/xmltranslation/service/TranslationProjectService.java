package com.adobe.fmdita.xmltranslation.service;

import com.adobe.cq.projects.api.Project;
import com.adobe.cq.projects.api.ProjectFilter;
import com.adobe.cq.projects.api.ProjectManager;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.translationentities.TranslationStatus;
import com.adobe.fmdita.translationentities.TranslationVersionMap;
import com.adobe.fmdita.xmltranslation.dto.response.ExistingProjectDTO;
import com.adobe.fmdita.xmltranslation.dto.response.InProgressProjectDTO;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to get all the existing translation project's details
 */
@Component(immediate = true)
@Service(TranslationProjectService.class)
@Properties({
	    @Property(name = org.osgi.framework.Constants.SERVICE_DESCRIPTION, value = "Translation project service"),
	    @Property(name = org.osgi.framework.Constants.SERVICE_VENDOR, value = "Adobe") })
public class TranslationProjectService
{
	/** The logger object to log the messages to CRX logs. **/
	private final Logger logger = LoggerFactory.getLogger(TranslationProjectService.class);
	
	@Reference
	private TranslationUtils translationUtils;
		
	/**
	 * To get the list of the translation projects
	 * 
	 * @param resourceResolver Resource Resolver Object.
	 * @return A list of DTO object(DTO - Data Transfer Object) to represent the projects fetched and transfer it to UI in the response object as JSON.
	 * @throws RepositoryException if any error occur during repository operations.
	 */
	public List<ExistingProjectDTO> fetchExistingTranslationProjects(ResourceResolver resourceResolver) throws RepositoryException
	{
		ProjectManager pm = resourceResolver.adaptTo(ProjectManager.class);
		
		Session session = resourceResolver.adaptTo(Session.class);
		AccessControlManager acm = session.getAccessControlManager();
		
		ProjectFilter filter = new ProjectFilter();
		filter.setActive(Boolean.TRUE);
			
		String strProjectFolderResourceType = "cq/gui/components/projects/admin/card/foldercard";
			
		String[] projectTemplates = {
				"/libs/cq/core/content/projects/templates/create-translation-project",
				"/libs/cq/core/content/projects/templates/translation-project"
		};			
		if (null != projectTemplates)
		{
			filter.setProjectTemplates(Arrays.asList(projectTemplates));
		}
		// Active projects made from either translation template, all of them: offset 0 and a limit
		// of -1.
		Iterator<Project> projectIterator = pm.getProjects(filter, 0, -1);							
		
		/*Lists to filter out the newly created projects with the same name*/
		List<ExistingProjectDTO> filteredList = new ArrayList<ExistingProjectDTO>();
		List<String> filteredProjectTitleList = new ArrayList<String>();
		List<String> filteredPathList = new ArrayList<String>();																			
		
		if (null != projectIterator)
		{
			while (projectIterator.hasNext())
			{				
				Project project = projectIterator.next();
				processProject(project, acm, filteredList, filteredProjectTitleList, filteredPathList,
							   strProjectFolderResourceType);
			}
		}		
		return filteredList;
	}			

	/**
	 * Method to process the Projects
	 * 
	 * @param project TranslationProject which is needs to be processed.
	 * @param acm Access Control Manager object.
	 * @param filteredList List of Existing projects.
	 * @param filteredProjectTitleList List to filter out the existing translation projects.
	 * @param filteredPathList List of all the projects path.
	 * @param strProjectFolderResourceType Represent the resource type.
	 * @throws RepositoryException if any error occur during repository operations.
	 */
	private void processProject(final Project project, final AccessControlManager acm, final List<ExistingProjectDTO> filteredList, final List<String> filteredProjectTitleList, final List<String> filteredPathList, final String strProjectFolderResourceType) throws RepositoryException
	{			

		final Resource projectResource = project.adaptTo(Resource.class);

		final Resource parentResource = projectResource.getParent();			
		final Resource projectContentResource = projectResource.getChild("jcr:content");
		// A missing jcr:content node or a missing flag counts as not auto-created.
		boolean bAutoCreated = false;			
		ExistingProjectDTO projectDTO = null;
		if (null != projectContentResource)
		{
			final Node contentNode = projectContentResource.adaptTo(Node.class);
			if (contentNode.hasProperty("translationProjectAutoCreated"))
			{
				javax.jcr.Property property = contentNode.getProperty("translationProjectAutoCreated");
				if (null != property)
				{
					bAutoCreated = property.getBoolean();
				}
			}			
		}
		// Auto-created projects are listed by their parent folder card, not by themselves. An
		// auto-created project under any other parent type is left out, and so is one the user
		// cannot add child nodes under.
		if (bAutoCreated && strProjectFolderResourceType.equals(parentResource.getResourceType()))
		{
			final Privilege p = acm.privilegeFromName(Privilege.JCR_ADD_CHILD_NODES);
			// The path check keeps a folder to one entry when several auto-created projects share
			// it.
			if (acm.hasPrivileges(projectResource.getPath(), new Privilege[] {p}) && !filteredPathList.contains(parentResource.getPath()))
			{
				String strTitle = getProjectTitle(parentResource, true);
				projectDTO = getProjectDTO(strTitle, parentResource.getPath(), true, parentResource);
				filteredList.add(projectDTO);
				filteredPathList.add(projectDTO.getStrPath());					
			}				
		}
		else if (!bAutoCreated)
		{
			String strTitle = getProjectTitle(projectResource, false);
			boolean bContinue = true;
			// A title that ends in a two-character bracket tag, like "Spanish[-1]" (brackets 3
			// apart), is cut back to "Spanish". Only the first project with that base title is
			// kept, in iterator order, so later copies are dropped.
			int index1 = strTitle.lastIndexOf('[');
			int index2 = strTitle.lastIndexOf(']');
			if ((index1 != -1) && (index2 != -1) && ((index2 - index1) == 3))
			{
				// The trimmed title is what gets reported, and it also feeds the duplicate check.
				strTitle = strTitle.substring(0, index1);
				if (filteredProjectTitleList.contains(strTitle))
				{
					bContinue = false;
				}
				else
				{
					filteredProjectTitleList.add(strTitle);
				}
			}

			// A title without such a tag skips the title check and is filtered by path only.
			if (!filteredPathList.contains(projectResource.getPath()) && bContinue)
			{
				projectDTO = getProjectDTO(strTitle, projectResource.getPath(), false,  projectResource);
				filteredList.add(projectDTO);
				filteredPathList.add(projectDTO.getStrPath());					
			}																								
		}
	}
	
	/**
	 * Method to get the Project Title from the Resource
	 * 
	 * @param projectFolderResource Resource of Project folder.
	 * @param bFolder Boolean value folder needs to checked.
	 * @return Project folder Title as String.
	 */
	private String getProjectTitle(final Resource projectFolderResource, final boolean bFolder)
	{
		// Falls back to an empty string when the resource is null or its jcr:title is blank.
		String strTitle = StringUtils.EMPTY;
		
		if (null != projectFolderResource)
		{
			// A folder keeps jcr:title on itself. A project keeps it on its jcr:content child.
			if (bFolder)
			{
				final ValueMap projectVM = projectFolderResource.adaptTo(ValueMap.class);
				final String strTstTitle = projectVM.get("jcr:title", String.class);
				if (!StringUtils.isBlank(strTstTitle))
				{
					strTitle = strTstTitle;
				}
			}
			else
			{
				Resource projectContentResource = projectFolderResource.getChild("jcr:content");
				if (null != projectContentResource)
				{
					final ValueMap projectVM = projectContentResource.adaptTo(ValueMap.class);
					final String strTstTitle = projectVM.get("jcr:title", String.class);
					if (!StringUtils.isBlank(strTstTitle))
					{
						strTitle = strTstTitle;
					}
				}					
			}
		}	
		
		return strTitle;
	}		

    /**
     * Method to get the projectDTO field Values
     * 
     * @param strTitle Project Title.
     * @param strPath Project folder path.
     * @param isFolder isFolder boolean value.
     * @param parentResource Resource Object.
     * @return projectDTO object.
     */
	private ExistingProjectDTO getProjectDTO(String strTitle, String strPath, Boolean isFolder, Resource parentResource) {

        // A missing jcr:createdBy or jcr:created on parentResource gives false and 0 below.
        String createdBy = parentResource.getValueMap().get("jcr:createdBy", String.class);
        Calendar createdOn = parentResource.getValueMap().get("jcr:created", Calendar.class);

        // createdByMe is true only when the creator ID matches the resolver's current user
        // exactly.
        Boolean createdByMe = createdBy != null && createdBy.equals(parentResource.getResourceResolver().getUserID());
        Boolean scopingProject = false;
        
        // scopingProject and xliffExportProject default to false when the property is absent.
        if(parentResource.getValueMap().containsKey("scopingProject")){
        	scopingProject = parentResource.getValueMap().get("scopingProject", Boolean.class);
        }
        
        Boolean xliffProject = false;
        
        if(parentResource.getValueMap().containsKey("xliffExportProject")){
        	xliffProject = parentResource.getValueMap().get("xliffExportProject", Boolean.class);
        }
        
        // Epoch milliseconds, for example 1,000 seconds after the epoch becomes 1000000.
        long createdOnEpoch = createdOn != null ? createdOn.getTimeInMillis() : 0L;
        return new ExistingProjectDTO(strTitle, strPath, createdByMe, createdOnEpoch, scopingProject, xliffProject);
    }

    /**
     * 
     * @param projTitle Project Title.
     * @param projPath Project folder path.
     * @param parentResource Resource Object.
     * @param isFolder boolean value of checking folder is there or not.
     * @return inProgressProjectDTO Object.
     */
    private InProgressProjectDTO getInProgressProjectDTO(String projTitle, String projPath, Resource parentResource,
            boolean isFolder) {
        String createdBy = parentResource.getValueMap().get("jcr:createdBy", String.class);
        Calendar createdOn = parentResource.getValueMap().get("jcr:created", Calendar.class);

        Boolean createdByMe = createdBy.equals(parentResource.getResourceResolver().getUserID());

        long createdOnEpoch = createdOn.getTimeInMillis();
        // A folder links to "/projects.html" + path and a project to "/projects/details.html" +
        // path; for example, "/projects/details.html/content/projects/p1".
        String url = new StringBuilder(isFolder ? "/projects.html" : "/projects/details.html").append(projPath).toString();
        return new InProgressProjectDTO(projTitle, url, createdByMe, createdOnEpoch);
    }

    /**
     * To get all the existing translation Mapping
     * 
     * @param resourceResolver resource resolver object.
     * @param path represent the DITA path.
     * @param destLang Language.
     * @param sourceVersion represent the source dita map version.
     * @return List of inProgressProjectDTO object.
     * @throws RepositoryException throws if any error occur during repository operations.
     * @throws DxmlInvalidResourceException throws if property value for the translation status is invalid.
     * @throws ApplicationException Application Exception.
     */
    public List<InProgressProjectDTO> getInProgressProject(ResourceResolver resourceResolver, String path, String destLang,
            String sourceVersion) throws RepositoryException, DxmlInvalidResourceException, ApplicationException {
        Session session = resourceResolver.adaptTo(Session.class);
        TranslationVersionMap translationVersionMap = translationUtils.getTranslatedVersionMap(path, destLang, sourceVersion, session);
        // Only an INPROGRESS map with at least one in-progress project path is answered. Anything
        // else, a null map included, is reported as invalid input.
        if (null != translationVersionMap && translationVersionMap.getStatus().equals(TranslationStatus.INPROGRESS)
                && !translationVersionMap.getInProgProjs().isEmpty()) {
            List<String> inProgProjectPaths = translationVersionMap.getInProgProjs();
            List<InProgressProjectDTO> responseList = new ArrayList<InProgressProjectDTO>();
            for (String projectFolderPath : inProgProjectPaths) {
                // Stale paths that no longer resolve are logged and skipped rather than failing
                // the whole list.
                Resource projectFolderResource = resourceResolver.getResource(projectFolderPath);
                if (null == projectFolderResource) {
                	logger.error("Project folder resource is null for path {}", projectFolderPath);
                    continue;
                }
                // Folder cards take their title and link from the folder itself.
                boolean isFolder = "cq/gui/components/projects/admin/card/foldercard".equals(projectFolderResource.getResourceType());
                String projectTitle = getProjectTitle(projectFolderResource, isFolder);
                InProgressProjectDTO projectDTO = getInProgressProjectDTO(projectTitle, projectFolderResource.getPath(),
                        projectFolderResource, isFolder);
                responseList.add(projectDTO);
            }
            return responseList;
        } else {
            throw new DxmlInvalidResourceException("Invalid input");
        }

    }
    
    /**
     * Method to set the TranslationUtils
     * 
     * @param translationUtils TranslationUtils object.
     */
	protected void bindTranslationUtils(final TranslationUtils translationUtils)
	{
			this.translationUtils = translationUtils;
	}

    /**
     * Method to unset the TranslationUtils
     * 
     * @param translationUtils TranslationUtils object.
     */
	protected void unbindTranslationUtils(final TranslationUtils translationUtils)
	{
		// Clears the reference only if it is the one being unbound, so a newer binding is not
		// wiped.
		if (this.translationUtils == translationUtils)
		{
				this.translationUtils = null;
		}
	}	   
}

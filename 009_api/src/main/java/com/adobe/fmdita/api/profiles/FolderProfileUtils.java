package com.adobe.fmdita.api.profiles;

import com.adobe.fmdita.api.Services;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.folderprofiles.FolderProfileService;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * Util class for fmdita folder profile operations
 *
 */
public class FolderProfileUtils {

    /**
     * Add new attribute profiles to FMDITA
     *
     * @param attributeNames List of attribute names
     * @param values         List of attribute values
     * @param labels         List of attribute labels
     * @param profileName    Name of folder
     * @param session        Session from logged in user or system user
     * @return true on success; failures are thrown as exceptions
     */
    public static boolean addAttributeProfiles(List<String> attributeNames, List<String> values, List<String> labels, String profileName,
                                               Session session) throws Exception {
        ResourceResolverFactory resolverFactory = Services.getInstance().getResourceResolverFactory();
        // The service-user resolver is closed when the try block ends, whether the method returns
        // or throws.
        try (ClosableResolver closableResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
            ResourceResolver resourceResolver = closableResolver.getResolver();
            // Only this UserManager comes from the service user; the caller's session is passed
            // through unchanged alongside it.
            UserManager userManager = resourceResolver.adaptTo(UserManager.class);
            FolderProfileService.addAttributeProfiles(attributeNames, values, labels, profileName, session, userManager);
            return true;
        }
    }

    /**
     * Get all folder profiles for display, newest first
     *
     * @param resourceResolver resolver used to read the folder profiles
     * @param rows             maximum number of profiles to return
     * @param startRow         index of the first profile to return
     * @return the requested page of folder profile resources
     */
    public List<Resource> getAllFolderProfileForDisplay(ResourceResolver resourceResolver, int rows, int startRow) {
        List<Resource> allOrderedFolders = new ArrayList<>();
        Iterable<Resource> folders = resourceResolver.getChildren(resourceResolver.getResource("/var/dxml/folderprofiles"));
        folders.forEach(r -> {
            // Only sling:OrderedFolder children count as profiles; a child without jcr:primaryType
            // would throw here.
            if (r.getValueMap().get("jcr:primaryType", String.class).equals("sling:OrderedFolder"))
                allOrderedFolders.add(r);
        });
        // Sorts descending by the jcr:created string, so newest first holds only while those
        // strings sort lexically in date order; a missing value throws.
        allOrderedFolders.sort((o1, o2) -> {
            String createdDateOfO2 = o2.getValueMap().get("jcr:created", String.class);
            String createdDateOfO1 = o1.getValueMap().get("jcr:created", String.class);
            return createdDateOfO2.compareTo(createdDateOfO1);
        });

        // Both bounds are clamped to the list size, so paging past the end gives an empty list:
        // with 5 profiles, startRow 4 and rows 10 give subList(4, 5).
        return allOrderedFolders.subList(Math.min(allOrderedFolders.size(), startRow), Math.min(allOrderedFolders.size(), startRow + rows));
    }
}

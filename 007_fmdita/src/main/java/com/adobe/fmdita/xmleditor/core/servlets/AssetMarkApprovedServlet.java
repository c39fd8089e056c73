package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.xmleditor.utils.CommonUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.checkout.AssetCheckoutService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionManager;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POST endpoint that can set the docstate and create a version, add labels, and check the file out
 * under a system user. The JSON reply gives each operation as "success", "failed" or
 * "not-requested", plus errorstate and errormessage.
 */
@SlingServlet(
        paths = "/bin/fmdita/xmleditor/assetmarkapproved",
        methods = "POST",
        metatype = false)
@SuppressWarnings("serial")
public class AssetMarkApprovedServlet extends SlingAllMethodsServlet {

    /**
     * Logger for this Class
     */
    private static final Logger logger = LoggerFactory.getLogger(AssetMarkApprovedServlet.class);

    private static final String RELEASE_MANAGER_USER = "ccms-releasemanager";

    private static final String OPERATION_CHECKOUTFILE = "checkoutfile";

    private static final String OPERATION_SETDOCSTATE = "setdocstate";

    private static final String OPERATION_VERSIONCREATION = "versioncreation";

    private static final String OPERATION_ADDLABEL = "addlabel";

    private static final String PROP_RESPONSE_ERRORFLAG = "errorstate";

    private static final String PROP_RESPONSE_ERRORMSG = "errormessage";

    private static final String OPERATION_SUCCESSFUL = "success";

    private static final String OPERATION_FAILED = "failed";


    /**
     * AssetCheckoutService to check if an asset is checked out or not
     *
     */
    @Reference
    AssetCheckoutService assetCheckoutService;

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws IOException {
        try {
            response.setContentType(StandardCharsets.UTF_8.toString());

            String path = request.getParameter("path");
            String docstate = request.getParameter("docstate");
            String selectedLabels = request.getParameter("selectedLabels");
            String moveLabel = request.getParameter("moveLabel");
            String checkoutFile = request.getParameter("checkoutFile");
            Resource res = request.getResourceResolver().getResource(path);


            JSONObject propObj = new JSONObject();

            // Written into the reply once after the docstate step. Later failures set errorstate
            // in propObj directly instead of through this flag.
            Boolean errorState = false;
            // Once true, the label and checkout steps are skipped. It is set only when a requested
            // docstate update or the version creation after it fails.
            Boolean rollbackAbort = false;

            /**
             * Session Object is used for checking and locking
             */
            Session session = request.getResourceResolver().adaptTo(Session.class);

            /**
             *  Set Docstate if DocState is requested
             */
            if (!StringUtils.isEmpty(docstate)) {
                try {
                    // A failed docstate marks all four operations failed, since nothing after it
                    // will run.
                    ProfileService.setdocstates(new String[]{path}, docstate, session);
                    propObj.put(OPERATION_SETDOCSTATE, OPERATION_SUCCESSFUL);
                } catch (Exception e) {
                    errorState = true;
                    rollbackAbort = true;
                    propObj.put(OPERATION_SETDOCSTATE, OPERATION_FAILED);
                    propObj.put(OPERATION_VERSIONCREATION, OPERATION_FAILED);
                    propObj.put(OPERATION_ADDLABEL, OPERATION_FAILED);
                    propObj.put(OPERATION_CHECKOUTFILE, OPERATION_FAILED);
                    propObj.put(PROP_RESPONSE_ERRORMSG, "Could not update docstate, operation aborted.");
                }
                /**
                 *  Create version if DocState set was successful
                 */
                if (!rollbackAbort) {
                    try {
                        CommonUtils.createRevision(path, "", "", res, session);
                        // Success is recorded before the save. If the save or the version lookup
                        // throws, the catch overwrites it with failed.
                        propObj.put(OPERATION_VERSIONCREATION, OPERATION_SUCCESSFUL);
                        session.save();

                        /* obtain new version number and set it to response object */
                        VersionManager versionMgr = session.getWorkspace().getVersionManager();
                        Version baseVersion = versionMgr.getBaseVersion(path);
                        // The version name is read after the save, from the base version of the
                        // path.
                        propObj.put("newversionnumber", baseVersion.getName());

                    } catch (Exception ex) {
                        errorState = true;
                        rollbackAbort = true;
                        propObj.put(OPERATION_VERSIONCREATION, OPERATION_FAILED);
                        propObj.put(OPERATION_ADDLABEL, OPERATION_FAILED);
                        propObj.put(OPERATION_CHECKOUTFILE, OPERATION_FAILED);
                        propObj.put(PROP_RESPONSE_ERRORMSG, "Could not create new version, operation aborted.");
                        // The cause is logged only at debug level. The caller sees only the
                        // generic message.
                        if (logger.isDebugEnabled()) {
                            logger.debug("Failed to create version from web editor : " + path, ex);
                        }
                    }
                }
            } else {
                /**
                 *  Default notation in  Success Response Object
                 *  for docstate and versioncreation, when DocState update is not requested
                 */
                propObj.put(OPERATION_SETDOCSTATE, "not-requested");
                // Without a docstate no version is created, but labels and checkout still run if
                // they were requested.
                propObj.put(OPERATION_VERSIONCREATION, "not-requested");
            }

            /**
             * errorstate flag in Success Response Object, set to false by default
             */
            propObj.put(PROP_RESPONSE_ERRORFLAG, errorState);

            /**
             *  Add or Move requested labels to the newly created version
             */
            if (!rollbackAbort && !StringUtils.isEmpty(selectedLabels)) {
                try {
                    CommonUtils utils = new CommonUtils();
                    utils.addLabelsToVersion(session, path, selectedLabels, moveLabel);
                    propObj.put(OPERATION_ADDLABEL, OPERATION_SUCCESSFUL);
                } catch (Exception e) {
                    // A label failure sets errorstate but not rollbackAbort, so the checkout step
                    // still runs. Its message replaces any earlier one.
                    propObj.put(PROP_RESPONSE_ERRORFLAG, true);
                    propObj.put(OPERATION_ADDLABEL, OPERATION_FAILED);
                    propObj.put(PROP_RESPONSE_ERRORMSG, "Could not add requested labels to new version, please add them manually using Label Management feature");
                }
            }

            /**
             * Code to lock file if requested
             */
            if (!rollbackAbort && "true".equalsIgnoreCase(checkoutFile)) {
                // A missing checkout service is reported only inside the JSON. The HTTP status is
                // not changed.
                if (assetCheckoutService == null) {
                    propObj.put(PROP_RESPONSE_ERRORFLAG, true);
                    logger.warn("Error: {}",  "Asset Checkout Service not available" );
                    propObj.put(PROP_RESPONSE_ERRORMSG, "Could not lock file, please try again later");
                    propObj.put(OPERATION_CHECKOUTFILE, OPERATION_FAILED);
                } else {
                    logger.debug("Asset Checkout Service is available");
                    propObj = performLockOperation(session, request, path, propObj);
                }
            }

            // The reply is written even when operations failed, so failures show only in the body.
            // Exceptions that escape, including ApplicationException from locking, reach the catch
            // below and give 400.
            response.getWriter().print(propObj);
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            logger.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
        }
    }

    /**
     * The method checks if the current asset is already checkedout by any user. If so, we do a check-in on the asset with the current user.
     * After that the file is checked out by the system user.
     *
     * @param session    The session object of current user.
     * @param req        The request object containing the current processing request.
     * @param assetPath  The path of the asset
     * @param propObj    The response object will be updated with appropriate status with responses from lock API
     * @return JSONObject response contains status if file is checked out by system user or not.
     * @throws RepositoryException
     * @throws JSONException
     * @throws ApplicationException
     */
    private JSONObject performLockOperation(Session session, SlingHttpServletRequest req, String assetPath, JSONObject propObj) throws RepositoryException, JSONException, ApplicationException {
        Asset oneAsset = req.getResourceResolver().getResource(assetPath).adaptTo(Asset.class);
        // A checked-out asset must first be checked in by the current user. The system-user
        // checkout is attempted only if that leaves it no longer checked out.
        if (assetCheckoutService.isCheckedOut(oneAsset)) {
            logger.debug("Asset: {} is checked out currently", oneAsset.getPath());
            if (checkInDone(oneAsset)) {
                // The check-in is saved before the system user acts, because that separate session
                // cannot see unsaved changes of this one. refresh(true) keeps any pending changes.
                session.save();
                session.refresh(true);
                if (lockFileBySystemUser(assetPath)) {
                    session.save();
                    propObj.put(OPERATION_CHECKOUTFILE, "success");
                } else {
                    propObj.put(OPERATION_CHECKOUTFILE, OPERATION_FAILED);
                    propObj.put(PROP_RESPONSE_ERRORFLAG, true);
                    propObj.put(PROP_RESPONSE_ERRORMSG, "Could not lock the file as it is currently locked by you.");
                }
            } else {
                propObj.put(OPERATION_CHECKOUTFILE, OPERATION_FAILED);
                propObj.put(PROP_RESPONSE_ERRORFLAG, true);
                propObj.put(PROP_RESPONSE_ERRORMSG, "Could not lock the file due to system error.");
            }
        } else {
            logger.debug("Asset: {} is not checked-out currently, so lock file by system user", oneAsset.getPath());
            if (lockFileBySystemUser(assetPath)) {
                session.save();
                propObj.put(OPERATION_CHECKOUTFILE, "success");
            } else {
                propObj.put(OPERATION_CHECKOUTFILE, OPERATION_FAILED);
                propObj.put(PROP_RESPONSE_ERRORFLAG, true);
                propObj.put(PROP_RESPONSE_ERRORMSG, "Could not lock the file due to system error.");
            }
        }
        return propObj;
    }

    /**
     * The method checks in the current asset with the current user if possible.
     *
     * @param currentAsset The current processing asset.
     * @return true if the asset is no longer checked out
     */
    private Boolean checkInDone(Asset currentAsset) {

        // Check-in is tried only when allowed. The result comes from isCheckedOut afterwards, so a
        // checkout this user cannot undo returns false.
        if (assetCheckoutService.canCheckIn(currentAsset)) {
            assetCheckoutService.checkIn(currentAsset);
            logger.debug("Asset doing check-in: {}", currentAsset.getPath());
        }

        if (assetCheckoutService.isCheckedOut(currentAsset)) {
            logger.debug("Asset is still checkedout: {}", currentAsset.getPath());
            return false;
        }
        logger.debug("Asset is now checked in: {}", currentAsset.getPath());
        return true;
    }

    /**
     * The method checks out the asset with the system user, if it can be checked out.
     *
     * @param assetPath The current processing asset resource path.
     * @return false if the system user could not log in, the asset could not be resolved or could not be checked out, true otherwise
     * @throws ApplicationException
     */
    private Boolean lockFileBySystemUser(String assetPath) throws ApplicationException {
        // Opens a separate resolver for the "releasemanager" sub-service. The try-with-resources
        // block closes it on every path.
        try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "releasemanager")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            Session session = resolver.adaptTo(Session.class);

            logger.debug("Locking file using system user {}", "releasemanager");
            try {
                // A path that does not resolve here surfaces as NullPointerException and is
                // reported as false.
                Asset oneAsset = resolver.getResource(assetPath).adaptTo(Asset.class);
                if (assetCheckoutService.canCheckOut(oneAsset)) {
                    logger.debug("Asset can be checked out by service user");
                    assetCheckoutService.checkOut(oneAsset);
                    session.save();
                    resolver.close();
                } else {
                    logger.debug("Asset cannot be checked out by service user");
                    return false;
                }
            } catch (NullPointerException npe) {
                logger.warn("Error: Exception locking file using system user, service user {} has an issue", "releasemanager", npe);
                return false;
            }
            logger.debug("Checkout by service user complete");
            return true;
        } catch (LoginException e) {
            logger.warn("Error: LoginException:: ", e);
            return false;
        } catch (Exception e) {
            throw new ApplicationException("Failed to lock file by system user " + e.getMessage(), e);
        }
    }

    protected void bindAssetCheckoutService(AssetCheckoutService assetCheckoutService) {
        this.assetCheckoutService = assetCheckoutService;
    }

    /**
     * Clears the field only if it still holds this instance, so an unbind of a replaced service
     * cannot drop the current one.
     */
    protected void unbindAssetCheckoutService(AssetCheckoutService service) {
        if (this.assetCheckoutService == service) {
            this.assetCheckoutService = null;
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

}

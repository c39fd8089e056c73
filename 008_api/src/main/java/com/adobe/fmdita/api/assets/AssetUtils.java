/*
 * Offers static entry points that create a labelled revision of an asset and that start, query and
 * cancel asset processing jobs. Each call fetches its backing OSGi service through OSGIServiceUtil
 * on first use and caches it in a static field. Input is validated first. Any exception, including
 * the method's own validation errors, is rethrown as a new GuidesApiException wrapping the cause,
 * so callers deal with one exception type.
 */
package com.adobe.fmdita.api.assets;

import com.adobe.fmdita.api.assets.dto.AssetProcessingControlRequestDto;
import com.adobe.fmdita.api.assets.dto.AssetProcessingDetailsResponseDto;
import com.adobe.fmdita.api.assets.dto.AssetProcessingRequestDto;
import com.adobe.fmdita.api.assets.dto.AssetProcessingResponseDto;
import com.adobe.fmdita.api.exception.GuidesApiException;
import com.adobe.fmdita.common.VersionAndLabelUtils;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.guides.assets.dto.AssetProcessingRequest;
import com.adobe.guides.assets.service.AssetProcessingService;

import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetUtils {

    private static final Logger logger = LoggerFactory.getLogger(AssetUtils.class);
    /**
     * Both service fields start null and are assigned only by their getters when still null, so a
     * found service is looked up once.
     */
    private static VersionAndLabelUtils versionAndLabelUtils = null;
    private static AssetProcessingService assetProcessingService = null;

    public static void createRevision(String asset, String label, String comment, ResourceResolver resolver) throws GuidesApiException {
        logger.info("[AEM GUIDES][JAVA API] createRevision called");
        try {
            // Version creation and its post-processing are handed wholly to VersionAndLabelUtils,
            // with label and comment passed through unchanged.
            getVersionAndLabelUtils().createVersionAndPostProcess(asset, label, comment, resolver);
        } catch (Exception e) {
            throw new GuidesApiException("unable create revision for path {}  " + asset, e);
        }
    }

    @VisibleForTesting
    private static VersionAndLabelUtils getVersionAndLabelUtils() {
        if (versionAndLabelUtils == null) {
            // If the lookup yields null, the field stays null and the next call repeats the
            // lookup.
            versionAndLabelUtils = OSGIServiceUtil.getService(AssetUtils.class, VersionAndLabelUtils.class);
        }
        return versionAndLabelUtils;
    }

    @VisibleForTesting
    private static AssetProcessingService getAssetProcessingService() {
        if (assetProcessingService == null) {
            assetProcessingService = OSGIServiceUtil.getService(AssetUtils.class, AssetProcessingService.class);
        }
        return assetProcessingService;
    }

    public static AssetProcessingResponseDto startAssetProcessing(AssetProcessingRequestDto assetProcessingRequestDto, Session session) throws GuidesApiException {
        logger.info("[AEM GUIDES][JAVA API] startAssetProcessing called");
        try {
            // Validation runs before the repository check, so an empty path, or one listed among
            // its own exclusions, fails without touching the session.
            assetProcessingRequestDto.sanitiseRequest();
            // The path must name a node that exists for the caller's session; for example, a
            // misspelled folder path is rejected here instead of being queued.
            if (!session.nodeExists(assetProcessingRequestDto.getPath())) {
                throw new GuidesApiException("Invalid path provided for asset processing");
            }
            // The third argument is always false through this API. The path and exclusions passed
            // to the service are read back from this request object.
            AssetProcessingRequest assetProcessingRequest = new AssetProcessingRequest(assetProcessingRequestDto.getPath(), assetProcessingRequestDto.getExcludedPaths(), false);
            String processingId = getAssetProcessingService().processAssets(assetProcessingRequest.getPath(), assetProcessingRequest.getExcludedPaths(), assetProcessingRequest.isClearJcr());
            // The id from the service is the handle callers later pass to getAssetProcessingStatus
            // and stopAssetProcessing.
            AssetProcessingResponseDto assetProcessingResponseDto = new AssetProcessingResponseDto().setProcessingId(processingId);
            logger.debug("Processing Id {} ", processingId);
            return assetProcessingResponseDto;
        } catch (Exception e) {
            throw new GuidesApiException("unable to trigger asset processing " + assetProcessingRequestDto.getPath(), e);
        }
    }

    public static AssetProcessingDetailsResponseDto getAssetProcessingStatus(String processingId, Session session) throws GuidesApiException {
        logger.info("[AEM GUIDES][JAVA API] getAssetProcessingStatus called");
        try {
            // isBlank treats null, empty and whitespace-only ids alike; for example, "  " is
            // rejected.
            if (StringUtils.isBlank(processingId)) {
                throw new GuidesApiException("Invalid processing id provided");
            }
            // The service result is copied into the API DTO; a null result gives a DTO whose
            // fields are all unset.
            return new AssetProcessingDetailsResponseDto(getAssetProcessingService().getProcessingStatus(session, processingId));
        } catch (Exception e) {
            throw new GuidesApiException("unable to get status for processing id " + processingId, e);
        }
    }

    public static void stopAssetProcessing(AssetProcessingControlRequestDto assetProcessingControlRequestDto) throws GuidesApiException {
        logger.info("[AEM GUIDES][JAVA API] stopAssetProcessing called");
        try {
            // The request object is checked before its id, so a null request is rejected instead
            // of failing inside the getter.
            if (assetProcessingControlRequestDto == null || StringUtils.isBlank(assetProcessingControlRequestDto.getProcessingId())) {
                throw new GuidesApiException("Invalid processing object or processing ID provided");
            }
            logger.debug("sending stop processing request for proceesing id {} ", assetProcessingControlRequestDto.getProcessingId());
            // Only the id reaches the service; how and when the job stops is up to
            // AssetProcessingService.
            getAssetProcessingService().cancelProcessing(assetProcessingControlRequestDto.getProcessingId());
            logger.debug("sent stop processing request for proceesing id {} ", assetProcessingControlRequestDto.getProcessingId());
        } catch (Exception e) {
            throw new GuidesApiException("unable to stop asset processing for the given id ", e);
        }
    }
}

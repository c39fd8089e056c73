/*
 * Handles POST requests that start applying a folder profile's presets as a background task and
 * answers at once. After checking that a profile id and presets were sent, it creates a fresh
 * process instance from the component factory, configures it, submits it to the executor, and
 * returns the new job id with status STARTED. That id is what a client later passes as jobId to
 * the status endpoint.
 */
package com.adobe.fmdita.rest.folderprofiles.servlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.rest.folderprofiles.FolderProfilesAPI;
import com.adobe.fmdita.rest.folderprofiles.dto.ApplyPresetDto;
import com.adobe.fmdita.rest.folderprofiles.dto.ApplyPresetResponseDto;
import com.adobe.fmdita.rest.folderprofiles.job.ApplyPresetsProcess;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.common.Status;

import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = Servlet.class, property = {
        "service.description = Apply Presets In Folder Profile",
        "sling.servlet.paths=/bin/guides/v1/folderprofiles",
        "sling.servlet.paths.strict=true",
        "sling.servlet.methods=POST"
})
public class FolderProfileServletV2 extends GuidesServletBase {

    @Reference
    ExecutorService executorService;

    // Bound only to the factory named ApplyPresetProcessFactory, whose instances are cast to
    // ApplyPresetsProcess below.
    @Reference(target = "(component.factory=ApplyPresetProcessFactory)")
    ComponentFactory componentFactory;

    @Reference
    FolderProfilesAPI folderProfilesAPI;

    @Post
    public GuidesResponse applyPresetChanges(final ApplyPresetDto applyPresetDto, final ResourceResolver resourceResolver) throws LoginException {
        // An empty or missing id or presets value gets a 400; the overwrite flag is not checked.
        if(StringUtils.isEmpty(applyPresetDto.getId()) || StringUtils.isEmpty(applyPresetDto.getPresets())) {
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid Parameters"), 400);
        } else {
            // A new component instance is made for each request, so concurrent requests do not
            // share process state.
            ComponentInstance componentInstance = componentFactory.newInstance(null);
            ApplyPresetsProcess presetsProcess = (ApplyPresetsProcess) componentInstance.getInstance();
            presetsProcess.setProfileId(applyPresetDto.getId());
            presetsProcess.setOverwrite(applyPresetDto.getOverwrite());
            presetsProcess.setPresetNames(applyPresetDto.getPresets());
            // The process gets its own clone of the request's resolver to use after this request
            // has finished.
            presetsProcess.setResolver(resourceResolver.clone(null));
            String processId = folderProfilesAPI.getNewId();
            presetsProcess.setProcessId(processId);
            // Submitted without waiting, so the response reports STARTED before any work is done.
            executorService.submit(presetsProcess);
            ApplyPresetResponseDto applyPresetResponseDto = new ApplyPresetResponseDto();
            applyPresetResponseDto.setJobId(processId);
            applyPresetResponseDto.setMessage("Job is running");
            applyPresetResponseDto.setStatus(String.valueOf(Status.STARTED));
            return GuidesResponse.success(applyPresetResponseDto);
        }
    }
}

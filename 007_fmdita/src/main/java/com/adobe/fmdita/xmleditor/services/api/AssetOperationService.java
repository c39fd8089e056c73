/*
 * Declares the asset operations offered to callers: checking whether a delete or a move may go
 * ahead, deleting, duplicating and moving an asset, and testing whether a node exists. Every
 * method works through the ResourceResolver passed in, so the caller's session is the one that
 * reads and changes the repository. Move comes in three forms, one of which takes an extra Boolean
 * assetReference. Only validateMoveOperation declares checked exceptions.
 */
package com.adobe.fmdita.xmleditor.services.api;

import com.adobe.fmdita.xmleditor.dto.AssetMoveCopyDto;
import com.adobe.fmdita.xmleditor.dto.AssetOperationDto;
import com.adobe.fmdita.xmleditor.dto.DeleteValidateDto;
import com.adobe.fmdita.xmleditor.dto.MoveValidationDto;
import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.ResourceResolver;

public interface AssetOperationService {

    DeleteValidateDto validateDeleteOperation(String assetPath, ResourceResolver resourceResolver);

    AssetOperationDto delete(String assetPath, Boolean isLockOwnerOK, ResourceResolver resourceResolver);

    MoveValidationDto validateMoveOperation(String assetPath, ResourceResolver resolver) throws RepositoryException, ApplicationException;

    AssetOperationDto duplicate(final AssetMoveCopyDto assetMoveCopyDTO, final ResourceResolver resolver);

    AssetOperationDto moveWithoutPatchReferences(final AssetMoveCopyDto assetMoveCopyDTO, final ResourceResolver resolver);

    AssetOperationDto moveAndPatchReferences(final AssetMoveCopyDto assetMoveCopyDTO, final ResourceResolver resolver);

    AssetOperationDto move(final AssetMoveCopyDto assetMoveCopyDTO, final ResourceResolver resolver, final Boolean assetReference);

    boolean nodeExists(final String nodeAbsPath, ResourceResolver resourceResolver);
}

/*
 * Builds the PDF configuration block of a task from the PDF settings in FMPSTaskData. putPdfConfig
 * stores the object made by getFMPDFConfig under FM_PDFConfiguration in the output's Configuration
 * object. getFMPDFConfig writes the flat options and turns each boolean flag into YES or NO. It
 * also nests the page range, bookmark and page size objects built by the three helper methods.
 */
package com.adobe.fmdita.fmps;

import com.adobe.fmdita.fmps.Constants.TASK;
import com.adobe.fmdita.output.FMPSTaskData;
import com.adobe.fmdita.publishworkflow.FMPSApiImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class FMPSApi2017Impl extends FMPSApiImpl {

	public FMPSApi2017Impl(FMPSDetails fmpsDetails) {
		super (fmpsDetails);
		
	}
	
	
	@Override
	protected JSONObject putPdfConfig(FMPSTaskData taskData, JSONObject configuration) throws JSONException {
        JSONObject fmPdfConfig = getFMPDFConfig (taskData)   ;  
        // getFMPDFConfig has already written DitaValFile; this puts the same value again only when
        // it is not blank, and otherwise leaves the earlier entry unchanged.
        putPropIfNotEmpty(fmPdfConfig, TASK.DITA_VALFILE,taskData.getDitaValPath());
        configuration .put (TASK.FM_PDFCONFIGURATION, fmPdfConfig);
		return configuration;
	}
	
	
	JSONObject getFMPDFConfig(FMPSTaskData taskData) throws JSONException {
		
		JSONObject fmPdfConfig = new JSONObject ();
		
		fmPdfConfig.put(TASK.JOB_OPTION, taskData.getPdfOptions())
				.put(TASK.DITA_VALFILE, taskData.getDitaValPath())
				.put(TASK.OPEN_PAGE, taskData.getPdfOpenPage())
				.put(TASK.ZOOM, new JSONObject().put("ZoomType",
						taskData.getPdfZoomLevel()))
				.put(TASK.GENERATE_FORREVIEW, taskData.getPdfReviewOnly() ? AbstractFMPSApi.YES
						: AbstractFMPSApi.NO)
				.put(TASK.SEPARATE_FILES, taskData.getPdfForEachfile() ? AbstractFMPSApi.YES
						: AbstractFMPSApi.NO)
				.put(TASK.TAGS, taskData.getPdfTagged() ? AbstractFMPSApi.YES
						: AbstractFMPSApi.NO)
				.put("RegistrationMarks", taskData.getPdfRegmark())
				.put(TASK.CONVERTCMYKTORGB, taskData.isPdfCmykTorgb() ? AbstractFMPSApi.YES
						: AbstractFMPSApi.NO)
				.put(TASK.ALL_NAMED_DESTINATIONS, taskData.getPdfNameddestination()? AbstractFMPSApi.YES
						: AbstractFMPSApi.NO)
				.put(TASK.PAGE_RANGE, getPdfRangeOptions (taskData))
				.put(TASK.BOOKMARKS, getPdfBookMarkOptions(taskData))
				.put(TASK.PAGE_SIZE, getPageSizeOptions (taskData))
				;
		
		return fmPdfConfig;
		
	}
	
	JSONObject getPageSizeOptions (FMPSTaskData taskData) throws JSONException {
		return new JSONObject().put(TASK.WIDTH, taskData.getPdfPageWidth())
					.put("Height", taskData.getPdfPageHeight());
	}
	
	
	JSONObject getPdfRangeOptions (FMPSTaskData taskData) throws JSONException {
		// The page range is compared ignoring case, so "all" or "ALL" gives ALL_PAGES and any
		// other value gives PAGE_RANGE; Start and End are sent in both cases.
		return new JSONObject().put(TASK.RANGE_TYPE, taskData.getPdfPageRange().equalsIgnoreCase("ALL") ? "ALL_PAGES" : "PAGE_RANGE")
						.put(TASK.RANGE, new JSONObject().put("Start", taskData.getPdfStart())
								.put("End", taskData.getPdfEnd())
								);
	}
	
	JSONObject getPdfBookMarkOptions (FMPSTaskData taskData) throws JSONException {
		JSONObject bookmarks = new JSONObject(); 
		// When bookmarks are off, the object holds only GenerateBookmarks set to NO; the open
		// level, source, display tags and articles are added only when they are on.
		bookmarks.put(TASK.GENERATE_BOOKMARKS, taskData.isPdfBookmarks() ? AbstractFMPSApi.YES : AbstractFMPSApi.NO);
		
		if (taskData.isPdfBookmarks()) {
			JSONObject levelObject = new JSONObject().put("LevelType",
							taskData.getPdfBookmarkLevelType());
			bookmarks.put(TASK.BOOKMARKS_OPENLEVEL, levelObject).put(TASK.BOOKMARK_SOURCE, taskData.getPdfBookmarkSource())
						.put(TASK.ACROBAT_BOOKMARKDISPLAYTAGS, taskData.isPdfBookmarkDisplayTags() ? AbstractFMPSApi.YES : AbstractFMPSApi.NO)
						.put(TASK.ARTICLES, taskData.getPdfBookmarkArticles());
		}
		return bookmarks;
	}

}

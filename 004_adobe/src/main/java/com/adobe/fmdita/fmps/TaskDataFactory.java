/*
 * Turns a Preset plus a source path, output path and PDF file name into an FMPSTaskData for a
 * generation task. The output format comes from the preset map in OutputPresets, keyed by the
 * preset's output type. All other preset fields are copied across unchanged. The class keeps no
 * state and is registered as an OSGi service under its own class.
 */
package com.adobe.fmdita.fmps;

import com.adobe.fmdita.output.FMPSTaskData;
import com.adobe.fmdita.output.OutputPresets;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.PresetProperties;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(metatype = true)
@Service(TaskDataFactory.class)
@Properties({
    @Property(name = "service.description", value = "FMPS API interface object creator"),
    @Property(name = "service.vendor", value = "Adobe"),
    @Property(name = "process.label", value = "FMPS API Factory")
})
public class TaskDataFactory {


public FMPSTaskData createGenerationTaskData(String source, String output, Preset preset, String pdfFileName) {
	
	
	FMPSTaskData assembleTaskData = new FMPSTaskData();
	
	

	// If the lookup for preset.outputType yields null, reading fmTaskOutputFormat throws
	// NullPointerException.
	assembleTaskData.setOutputformat(((PresetProperties) OutputPresets.getPresetMapDetails().get(preset.outputType)).fmTaskOutputFormat);
	// Only the first entry of a non-empty list is used; for {"a.ditaval", "b.ditaval"} the task
	// gets "a.ditaval". A null or empty list falls back to the single ditaValPath field.
	if (preset.ditaValPathList != null && preset.ditaValPathList.length > 0) {
		assembleTaskData.setDitaValPath(preset.ditaValPathList[0]);
	} else {
		assembleTaskData.setDitaValPath(preset.ditaValPath);
	}
	
	assembleTaskData.setBaseLineName(preset.baselineName);
	assembleTaskData.setUseBaseline(preset.useBaseline);
	assembleTaskData.setSourceFile(source);
	assembleTaskData.setOutputFile(output);
	assembleTaskData.setPdfFileName(pdfFileName);
	assembleTaskData.setOutputType(preset.outputType);
	// Stores only the FMPS preset's id, and getFmpsPreset() must return non-null or this line
	// throws.
	assembleTaskData.setFmpsPreset(preset.getFmpsPreset().getId());
	
	// The rest are direct one-to-one copies of preset fields with no validation or defaults
	// applied here.
	assembleTaskData.setRoboSettingsFile(preset.robosettingsfile);
	assembleTaskData.setPdfOptions(preset.pdfoptions);
	assembleTaskData.setPdfTagged(preset.pdftagged);
	assembleTaskData.setPdfReviewOnly(preset.pdfreviewonly);
	assembleTaskData.setPdfForEachfile(preset.pdfforeachfile);
	assembleTaskData.setPdfNameddestination(preset.pdfnameddestination);
	assembleTaskData.setPdfOpenPage(preset.pdfopenpage);
	assembleTaskData.setPdfRegmark(preset.pdfregmark);
	assembleTaskData.setPdfPageRange(preset.pdfpagerange);
	assembleTaskData.setPdfStart(preset.pdfstart);
	assembleTaskData.setPdfEnd(preset.pdfend);
	assembleTaskData.setPdfZoomLevel(preset.pdfzoomlevel);
	assembleTaskData.setPdfPageWidth(preset.pdfpagewidth);
	assembleTaskData.setPdfPageHeight(preset.pdfpageheight);
	assembleTaskData.setPdfCmykTorgb(preset.pdfcmyktorgb);
	assembleTaskData.setPdfBookmarks(preset.pdfbookmarks);
	assembleTaskData.setPdfBookmarkLevelType(preset.pdfbookmarkleveltype);
	assembleTaskData.setPdfBookmarkSource(preset.pdfbookmarksource);
	assembleTaskData.setPdfBookmarkArticles(preset.pdfbookmarkarticles);
	assembleTaskData.setPdfBookmarkDisplayTags(preset.pdfbookmarkdisplaytags);

	
	
	return assembleTaskData;
}

}

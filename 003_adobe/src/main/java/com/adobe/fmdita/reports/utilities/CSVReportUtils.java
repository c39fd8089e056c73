/*
 * OSGi service that turns report data into CSV text. convertIntoCSVReportList builds the rows:
 * first one "MISSING" row per missing path, then one row per topic in the table, with full details
 * for valid topics and "MISSING" for invalid ones. convertIntoCSVString renders a header and those
 * rows in the Excel CSV format into a string. The missing-link columns come from the injected
 * FilePathUtils, which the component runtime sets through bind/unbind, so createCSVReportRow needs
 * that binding in place.
 */
package com.adobe.fmdita.reports.utilities;

import com.adobe.fmdita.reports.pojo.CSVReportRow;
import com.adobe.fmdita.reports.pojo.ReportsRow;
import com.adobe.fmdita.reports.pojo.ReportsTable;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(CSVReportUtils.class)
@Properties({
        @Property(name = "service.description", value = "Utility Service for converting reprot  data into csv format"),
        @Property(name = "service.vendor", value = "Adobe")
})
public class CSVReportUtils {

    @Reference
    FilePathUtils filePathUtils;
	/**
	 * This method populates csv report data 
	 * @param missingPathList
	 * @param reportsTable
	 * @return List<CSVReportRow>
	 */
    public List<CSVReportRow> convertIntoCSVReportList(List<String> missingPathList, ReportsTable reportsTable) {

        final List<CSVReportRow> csvReportList = new ArrayList<CSVReportRow>();


        // Missing paths come first, in input order, before any topic rows, and neither list is
        // deduplicated against the other.
        final ListIterator<String> missingPathListIterator = missingPathList.listIterator();

        while (missingPathListIterator.hasNext()) {
            final String missingContentPath = missingPathListIterator.next();
            csvReportList.add(new CSVReportRow(missingContentPath, "MISSING"));
        }

        final List<ReportsRow> topicList = reportsTable.topics;
        final ListIterator<ReportsRow> topicListIterator = topicList.listIterator();
        ReportsRow reportsRow;
        while (topicListIterator.hasNext()) {
            reportsRow = topicListIterator.next();
            // An invalid topic yields only its path and status, and its summary is never read.
            if (reportsRow.valid == false) {
                final CSVReportRow csvReportRow = new CSVReportRow(reportsRow.path, "MISSING");
                csvReportList.add(csvReportRow);
            } else {
                final CSVReportRow csvReportRow = createCSVReportRow(reportsRow);
                csvReportList.add(csvReportRow);
            }
        }

        return csvReportList;

    }
	
	/**
	 * This method creates csv report row.
	 * @param reportsRow
	 * @return CSVReportRow
	 */
    public CSVReportRow createCSVReportRow(ReportsRow reportsRow) {
        CSVReportRow csvReportRow = new CSVReportRow(reportsRow.path, "AVAILABLE");
        csvReportRow.setAuthor(reportsRow.author);
		csvReportRow.setDocumentStatus(reportsRow.docstate);
		csvReportRow.setTopicTitle(reportsRow.title);
		Path path = Paths.get(reportsRow.path);
		// The file name is the last path segment, so "/content/dita/intro.dita" gives
		// "intro.dita".
		csvReportRow.setFileName(path.getFileName().toString());
        String missingElements = "NO";
        // Missing links plus missing multimedia decide the flag: 0 links and 2 multimedia give
        // "YES", while 0 and 0 give "NO". Missing content references are not counted here.
        if (reportsRow.numMissingLinks + reportsRow.numMissingMultimedia > 0) {
                missingElements = "YES";
        }
        csvReportRow.setMissingElements(missingElements);
        // Each of these setters receives null rather than an empty list when the category has
        // nothing missing, as returned by getMissingLinks.
        csvReportRow.setMissingMultimedia(filePathUtils.getMissingLinks(reportsRow.summary.multimedia));
        csvReportRow.setMissingCrossReferences(filePathUtils.getMissingLinks(reportsRow.summary.xrefs));
        csvReportRow.setMissingContentReferences(filePathUtils.getMissingLinks(reportsRow.summary.conrefs));
        return csvReportRow;
    }
    
	/**
	 * This method creates CSV report header and populates data.
	 * @param csvReportList
	 * @return String
	 * @throws IOException
	 */
    public String convertIntoCSVString(List<CSVReportRow> csvReportList) throws IOException {
        final StringBuilder inMemoryCsvStringBuilder = new StringBuilder();
        // Try-with-resources closes the printer before the builder is read, so every record has
        // been written into it by then.
        try(CSVPrinter csvPrinter = new CSVPrinter(inMemoryCsvStringBuilder, CSVFormat.EXCEL);){
            // The header row is written first, then one record per row in list order, with fields
            // quoted as the Excel format requires.
            csvPrinter.printRecord(CSVReportRow.getAllHeaders());
            for (CSVReportRow report : csvReportList) {
            	List<Object> record = report.getRecord();
            	csvPrinter.printRecord(record); 
            	
            }
        }catch(IOException ioe) {
        	throw ioe;
        }

        return inMemoryCsvStringBuilder.toString();
    }
	
	protected void bindFilePathUtils(FilePathUtils filePathUtils) {
		this.filePathUtils = filePathUtils;
	}
	
	protected void unbindFilePathUtils(FilePathUtils utils){
		// The reference is cleared only when the same instance is unbound, so a newer binding
		// survives.
		if (filePathUtils == utils) {
			filePathUtils = null;
		}
	}


}

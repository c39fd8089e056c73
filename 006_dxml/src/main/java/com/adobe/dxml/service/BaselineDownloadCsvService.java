/*
 * Builds a spreadsheet export of a DITA map baseline and schedules that export as a Sling job.
 * convertBaselineJsonToCsv loads the baseline and calls convertBaselineToReferenceList, which
 * returns a list whose first entry holds baseline-level details and whose later entries hold one
 * row per direct reference and then per indirect reference. convertIntoCSVString splits that list
 * at index 0, lays both parts out as numbered rows of an XSSF workbook and returns the bytes as a
 * stream. createBaselineDownloadCsvJob checks the baseline's state, queues a job with the download
 * properties and records the job details. getDownloadCsvPaths later reads those job records back
 * as per-job file paths and success flags.
 */
package com.adobe.dxml.service;

import com.adobe.dxml.Dao.BaselineAsyncJobResultDao;
import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.Dao.BaselineExcelDetailsDao;
import com.adobe.dxml.async.base.BaselineAsyncJobOptions;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.dto.BaselineCreationInfoDto;
import com.adobe.dxml.dto.BaselineDowloadCsvResultDto;
import com.adobe.dxml.dto.BaselineDownloadCsvDto;
import com.adobe.dxml.dto.BaselineDto;
import com.adobe.dxml.dto.BaselineJobErrorDetailsDto;
import com.adobe.dxml.dto.ExcelWriterDto;
import com.adobe.dxml.enums.BaselineCreationInfoFieldEnum;
import com.adobe.dxml.enums.BaselineCsvEnum;
import com.adobe.dxml.enums.BaselineJobErrorCodes;
import com.adobe.dxml.enums.BaselineReferenceType;
import com.adobe.dxml.enums.BaselineTypeCsv;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.DynamicBaselineUtils;
import com.adobe.dxml.util.ExcelWriterUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.enums.BaselineType;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = BaselineDownloadCsvService.class,
        property = {
                "service.description=Baseline download csv handler",
                "service.vendor=Adobe"
        }
)
public class BaselineDownloadCsvService {
    private static final Logger log = LoggerFactory.getLogger(BaselineDownloadCsvService.class);
    @Reference
    BaselineUtils baselineUtils;
    @Reference
    BaselineObjectService baselineObjectService;

    @Reference
    BaselineAsyncJobStatusService baselineAsyncJobStatusService;

    @Reference
    DynamicBaselineUtils dynamicBaselineUtils;

    @Reference
    public BaselineDynamicService baselineDynamicService;

    @Reference
    MapUtilities mapUtilities;

    // Used only by createBaselineDownloadCsvJob to queue the download job.
    @Reference
    private JobManager jobManager;

    // Supplies the workbook, the header and regular cell styles, and the writer that turns the row
    // map into a stream.
    @Reference
    ExcelWriterUtils excelWriterUtils;


    // Returns an empty list, without throwing, when the map node is missing, the name is blank or
    // the baseline is not under the map. If the baseline is found under the map but the object
    // service returns none, it throws ItemNotFoundException. The creation criteria are read first
    // because the info row built later needs them.
    public List<BaselineDownloadCsvDto> convertBaselineJsonToCsv(String mapPath, String baselineName, String lastModifiedBy,
                                                                 Session session) throws RepositoryException, ApplicationException {
        List<BaselineDownloadCsvDto> csvRefsList = new ArrayList<>();
        if (session.nodeExists(mapPath) && !StringUtils.isBlank(baselineName) && this.baselineUtils.doesBaselineExistUnderMap(mapPath, baselineName, session)) {
            log.debug("converting baseline to csv format for download for map {} and baseline {} ", mapPath, baselineName);
            String creationCriteria = getCreationCriteria(mapPath, baselineName, session);
            BaselineDao baselineDao = new BaselineDao(mapPath, baselineName, true);
            // Turns off creation so that loading for a download never makes a new baseline.
            baselineDao.setCreateIfMissing(false);
            BaselineDto baselineDto = this.baselineObjectService.getBaselineObject(baselineDao, session);
            if (baselineDto.getBaseline() == null) {
                String msg = String.format(" no baseline returned for path %s and baseline name %s", mapPath, baselineName);
                log.warn(msg);
                throw new ItemNotFoundException(msg);
            } else {
                log.debug("found baseline to convert csv format for download for map {} and baseline {} ", mapPath, baselineName);
                Baseline baseline = baselineDto.getBaseline();
                csvRefsList = this.convertBaselineToReferenceList(baseline, lastModifiedBy, creationCriteria, session, mapPath);
            }
        }
        return csvRefsList;
    }

    // Reads the creation info stored on the baseline node under "dxml-baseline-create-criteria"
    // and returns only its selector string. session.getNode throws if the baseline node path does
    // not exist.
    public String getCreationCriteria(String mapPath, String baselineName, Session session) throws RepositoryException {
        Node baselineNode = session.getNode(this.baselineUtils.getBaselineNodePath(mapPath, baselineName));
        BaselineCreationInfoDto creationInfoDto = this.baselineAsyncJobStatusService.readBaselineCreationCriteriaFromNode(session, "dxml-baseline-create-criteria", baselineNode);
        return creationInfoDto.getBaselineCreationSelector();
    }

    // Expects the list built by convertBaselineToReferenceList: index 0 is the info row and the
    // rest are references. The list must not be empty, because subList(1, 0) throws. The creation
    // values are copied only when there is at least one reference row. With only the info row, the
    // details block falls back to whatever default values the details object holds. The header set
    // depends on whether the baseline is dynamic.
    public ByteArrayInputStream convertIntoCSVString(List<BaselineDownloadCsvDto> csvReportList, boolean isDynamicBaseline) throws IOException {
        BaselineExcelDetailsDao baselineExcelDetails = new BaselineExcelDetailsDao();
        if (csvReportList.size() > 1) {
            baselineExcelDetails.setBaselineDetailsValues(csvReportList.get(0).getCreationInfo());
        }
        if (isDynamicBaseline) {
            baselineExcelDetails.setBaselineDetailsHeaders(Arrays.asList(BaselineDownloadCsvDto.getCreationHeadersDynamic()));
        } else {
            baselineExcelDetails.setBaselineDetailsHeaders(Arrays.asList(BaselineDownloadCsvDto.getCreationHeaders()));
        }
        baselineExcelDetails.setBaselineRefDetailsHeaders(Arrays.asList(BaselineDownloadCsvDto.getReferenceHeaders()));
        // Drops the info row so that only reference rows reach the reference table.
        baselineExcelDetails.getBaselineRefDetailsValues().addAll(csvReportList.subList(1, csvReportList.size()));
        XSSFWorkbook workbook = this.excelWriterUtils.getWorkBook();
        // Rows are keyed by index and written in that order to a sheet named "Sheet1".
        Map<Integer, List<ExcelWriterDto>> mappedExcelData = getMapDataForBaselineHeader(workbook, baselineExcelDetails);
        return this.excelWriterUtils.writeDataExcelOutPutStream(workbook, "Sheet1", mappedExcelData);
    }

    // Lays out the sheet as row index to cells. First comes one row per detail header, each a
    // header cell beside its value. Then come two empty rows, a caption row, the reference header
    // row and one row per reference. A TreeMap keeps the keys in ascending order. For example,
    // with 7 detail headers, rows 0–6 are details, rows 7–8 are blank, row 9 is the caption, row
    // 10 holds the headers and references start at row 11.
    private Map<Integer, List<ExcelWriterDto>> getMapDataForBaselineHeader(XSSFWorkbook workbook, BaselineExcelDetailsDao baselineExcelDetails) {
        Map<Integer, List<ExcelWriterDto>> data = new TreeMap();
        int j = 0;
        for (int i = 0; i < baselineExcelDetails.getBaselineDetailsHeaders().size(); i++) {
            List<ExcelWriterDto> currentRow = new ArrayList();
            currentRow.add(new ExcelWriterDto(baselineExcelDetails.getBaselineDetailsHeaders().get(i), true, this.excelWriterUtils.getBaselineHeaderStyle(workbook, false), 30));
            // The value is looked up by the header's position through
            // BaselineCreationInfoFieldEnum.getEnum(i). The header list order and that enum's
            // order must match, or values end up beside the wrong headers.
            currentRow.add(new ExcelWriterDto(baselineExcelDetails.getBaselineDetailsValues().getCreationValueAsPerIndex(BaselineCreationInfoFieldEnum.getEnum(i)), false, this.excelWriterUtils.getBaselineRegularCellStyle(workbook, false), 60));
            data.put(j++, currentRow);
        }
        // The two empty lists become blank spacer rows between the details block and the reference
        // table.
        data.put(j++, new ArrayList());
        data.put(j++, new ArrayList());
        List<ExcelWriterDto> currentRow = new ArrayList();
        currentRow.add(new ExcelWriterDto("Following is the baseline content: ", false, this.excelWriterUtils.getBaselineRegularCellStyle(workbook, false), 30));
        data.put(j++, currentRow);
        currentRow = new ArrayList();
        for (int i = 0; i < baselineExcelDetails.getBaselineRefDetailsHeaders().size(); i++) {
            currentRow.add(new ExcelWriterDto(baselineExcelDetails.getBaselineRefDetailsHeaders().get(i), true, this.excelWriterUtils.getBaselineHeaderStyle(workbook, true), 30));
        }
        data.put(j++, currentRow);
        // One style object is fetched once and shared by every reference cell, rather than fetched
        // per cell.
        CellStyle style = this.excelWriterUtils.getBaselineRegularCellStyle(workbook, true);
        for (int i = 0; i < baselineExcelDetails.getBaselineRefDetailsValues().size(); i++) {
            currentRow = new ArrayList();
            BaselineDownloadCsvDto message = (BaselineDownloadCsvDto) baselineExcelDetails.getBaselineRefDetailsValues().get(i);
            // The first column is a 1-based serial number, so i = 0 is written as 1. The cells in
            // this row must follow the order of getReferenceHeaders, or data lands under the wrong
            // column.
            currentRow.add(new ExcelWriterDto(Integer.valueOf(i + 1), false, style, 30));
            currentRow.add(new ExcelWriterDto(message.getRefTitle(), false, style, 60));
            currentRow.add(new ExcelWriterDto(message.getFileName(), false, style, 60));
            currentRow.add(new ExcelWriterDto(message.getRefKind(), false, style, 20));
            currentRow.add(new ExcelWriterDto(message.getRefType(), false, style, 20));
            currentRow.add(new ExcelWriterDto(message.getSelectedVersion(), false, style, 20));
            currentRow.add(new ExcelWriterDto(message.getDate(), false, style, 20));
            currentRow.add(new ExcelWriterDto(message.getCoPath(), false, style, 60));
            currentRow.add(new ExcelWriterDto(message.getLabels(), false, style, 60));
            data.put(j++, currentRow);
        }
        return data;
    }

    // A null baseline gives an empty list, which convertIntoCSVString cannot take. Otherwise the
    // info row is always first, then the direct references, then the indirect ones. The map's key
    // space is computed once and shared by every reference so that titles can be resolved.
    public List<BaselineDownloadCsvDto> convertBaselineToReferenceList(Baseline baseline, String lastModifiedBy, String creationCriteria, Session session, String mapPath) throws ApplicationException {
        List<BaselineDownloadCsvDto> csvRefsList = new ArrayList();
        if (baseline != null) {
            csvRefsList.add(this.addBaseLineInfoRow(baseline, lastModifiedBy, creationCriteria));
            Map<String, String> keySpace = this.mapUtilities.getKeySpaceForAMap(mapPath, session);
            csvRefsList.addAll(this.addReferencesAsCsvRows(baseline.directRefs, BaselineReferenceType.DIRECT_REFERENCE, session, keySpace));
            csvRefsList.addAll(this.addReferencesAsCsvRows(baseline.indirectRefs, BaselineReferenceType.INDIRECT_REFERENCE, session, keySpace));
        }
        return csvRefsList;
    }

    // A null refs list gives an empty result. Each reference is turned into a field map, and
    // createRecord fills a new DTO from it. A null element still adds a DTO, built from an empty
    // map, because convertBaselineRefToCsvRow skips null references.
    public List<BaselineDownloadCsvDto> addReferencesAsCsvRows(List<BaselineRef> refs, BaselineReferenceType refType, Session session, Map<String, String> keySpace) {
        List<BaselineDownloadCsvDto> csvRefsList = new ArrayList<>();
        for (int i = 0; refs != null && i < refs.size(); ++i) {
            Map<BaselineCsvEnum, Object> fields = new HashMap<>();
            fields = this.convertBaselineRefToCsvRow(refs.get(i), fields, refType, session, keySpace);
            BaselineDownloadCsvDto baselineDownloadCsvDto = new BaselineDownloadCsvDto();
            baselineDownloadCsvDto.createRecord((HashMap) fields);
            csvRefsList.add(baselineDownloadCsvDto);
        }

        return csvRefsList;
    }

    // Only an exact match with the dynamic baseline type string gives DYNAMIC. Any other input,
    // including "", gives STATIC.
    public String getBaselineTypeString(String baselineType) {
        return BaselineType.DXML_BASELINE_DYNAMIC.toString().equals(baselineType) ? BaselineTypeCsv.DYNAMIC.toString() : BaselineTypeCsv.STATIC.toString();
    }

    // Maps null, empty or whitespace-only input to "" and otherwise trims it, so "  v1 " becomes
    // "v1". Callers use it so that field values are never null.
    public String getStringOrEmpty(String stringToCheck) {
        return StringUtils.isBlank(stringToCheck) ? "" : stringToCheck.trim();
    }

    // Builds the single info row. The user comes from the caller rather than from the baseline.
    // Labels are added only for dynamic baselines and are parsed from the creation criteria
    // selector, so static baselines carry no LABELS entry.
    public BaselineDownloadCsvDto addBaseLineInfoRow(Baseline baseline, String lastModifiedBy, String creationCriteria) {
        HashMap<BaselineCsvEnum, Object> fields = new HashMap();
        fields.put(BaselineCsvEnum.SCHEMA_VERSION, this.getStringOrEmpty(baseline.schemaVersion));
        fields.put(BaselineCsvEnum.BASELINE_NAME, this.getStringOrEmpty(baseline.baselineName));
        fields.put(BaselineCsvEnum.BASELINE_TITLE, this.getStringOrEmpty(baseline.baselineTitle));
        fields.put(BaselineCsvEnum.BASELINE_USER, this.getStringOrEmpty(lastModifiedBy));
        fields.put(BaselineCsvEnum.BASELINE_TYPE, this.getBaselineTypeString(this.getStringOrEmpty(baseline.getBaselineType())));
        fields.put(BaselineCsvEnum.CREATION_CRITERIA, this.getStringOrEmpty(creationCriteria));
        if(baseline.getBaselineTypeEnum().equals(BaselineType.DXML_BASELINE_DYNAMIC)) {
            fields.put(BaselineCsvEnum.LABELS, baselineUtils.getListOfLabelsFromDynamicBaselineSelector(creationCriteria));
        }
        BaselineDownloadCsvDto baselineDownloadCsvDto = new BaselineDownloadCsvDto();
        baselineDownloadCsvDto.createRecord(fields);
        return baselineDownloadCsvDto;
    }

    // The path's extension decides the result before the stored kind is looked at. A topic
    // extension gives the DITATOPIC value and a map or bookmap extension gives the DITAMAP value.
    // Anything else returns the stored kind, trimmed and capitalized, so "image " becomes "Image".
    // The value must be non-null because it is trimmed directly.
    public String transformFileType(String path, String value) {
        if (FileUtils.isDitaTopicExtension(path)) {
            return BaselineCsvEnum.DITATOPIC.getValue();
        } else {
            return FileUtils.isDitamapOrBookmapExtension(path) ? BaselineCsvEnum.DITAMAP.getValue() : StringUtils.capitalize(value.trim());
        }
    }

    // Fills the caller's map in place and returns that same map. A null reference leaves the map
    // unchanged. selectedVersion and coPath are trimmed directly, so they must be non-null, unlike
    // the fields that pass through getStringOrEmpty. The collection fields (versions, refs,
    // whereUsed, parentMap, labels) are stored as-is.
    public Map<BaselineCsvEnum, Object> convertBaselineRefToCsvRow(BaselineRef ref, Map<BaselineCsvEnum, Object> fields, BaselineReferenceType refType, Session session, Map<String, String> keySpace) {
        if (ref != null) {
            fields.put(BaselineCsvEnum.REFERENCE_TYPE, this.getStringOrEmpty(refType.toString()));
            // Keeps only the base name, without folders or extension, so
            // "/content/dam/docs/topic1.dita" gives "topic1".
            fields.put(BaselineCsvEnum.REF_FILE_NAME, FilenameUtils.getBaseName(this.getStringOrEmpty(ref.coPath)));
            // The title is resolved for the selected version using the version path, the actual
            // path and the map's key space, then trimmed.
            fields.put(BaselineCsvEnum.REFERENCE_TITLE, this.baselineUtils.getTopicTitle(ref.selectedVersion.trim(), this.getStringOrEmpty(ref.path), this.getStringOrEmpty(ref.coPath), session, keySpace).trim());
            fields.put(BaselineCsvEnum.REFERENCE_KIND, this.transformFileType(this.getStringOrEmpty(ref.coPath), this.getStringOrEmpty(ref.kind)));
            fields.put(BaselineCsvEnum.ACTIVE_VERSION, this.getStringOrEmpty(ref.activeVersion));
            fields.put(BaselineCsvEnum.SELECTED_VERSION, ref.selectedVersion.trim());
            fields.put(BaselineCsvEnum.REF_DATE, this.referenceDateToRfcFormat(this.getStringOrEmpty(ref.date)));
            fields.put(BaselineCsvEnum.VERSION_PATH, this.getStringOrEmpty(ref.path));
            fields.put(BaselineCsvEnum.VERSIONS, ref.versions);
            fields.put(BaselineCsvEnum.ACTUAL_PATH, this.getStringOrEmpty(ref.coPath.trim()));
            fields.put(BaselineCsvEnum.PATH_UUID, this.getStringOrEmpty(ref.coPathUUID));
            fields.put(BaselineCsvEnum.REFERENCES, ref.refs);
            fields.put(BaselineCsvEnum.WHERE_USED, ref.whereUsed);
            fields.put(BaselineCsvEnum.PARENT_MAP, ref.parentMap);
            fields.put(BaselineCsvEnum.LABELS, ref.labels);
        }
        return fields;
    }

    // Blank input returns "". Otherwise it parses a 12-hour month-name pattern with AM/PM marker
    // in the default locale and time zone. It reformats the result as an RFC-style string with a
    // weekday name, 24-hour time and the default zone's name. Input that does not match the
    // pattern is logged and returned unchanged rather than failing.
    public String referenceDateToRfcFormat(String date) {
        try {
            if (!StringUtils.isNotBlank(date)) {
                return "";
            } else {
                SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy h:mm:ss a");
                Date calendarDate = format.parse(date);
                return DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss z").withZone(TimeZone.getDefault().toZoneId()).format(calendarDate.toInstant());
            }
        } catch (ParseException e) {
            log.debug("Error: Failed in converting string date to rfc format returning original string {}", date, e);
            return StringUtils.isBlank(date) ? "" : date;
        }
    }

    // The dynamic-baseline check runs before the state checks, and a RepositoryException from it
    // is logged and rethrown. A baseline still being processed is rejected with
    // InvalidItemStateException, and a missing baseline with DxmlResourceNotFoundException. Only
    // after both checks pass is a job queued.
    public BaselineAsyncJobResultDto createBaselineDownloadCsvJob(String sourcePath, String baselineName, Session session, String userId) throws DxmlInvalidResourceException, RepositoryException {
        log.debug("checking if the baseline is dynamic and creating it for source {} and baseline {} ", sourcePath, baselineName);
        try {
            this.dynamicBaselineUtils.checkDynamicBaseline(sourcePath, baselineName, session);
        } catch (RepositoryException e) {
            log.warn("Error: Failed to create the current snapshot of the dynamic baseline {} for source {} ", baselineName, sourcePath);
            throw e;
        }
        if (this.baselineAsyncJobStatusService.isCurrentBaselineNodeInProcessingState(sourcePath, baselineName, session)) {
            throw new InvalidItemStateException((new StringBuilder()).append("Baseline name for sourcepath ").append(sourcePath).append(" is already in processing state").toString());
        } else if (!this.baselineUtils.doesBaselineExistUnderMap(sourcePath, baselineName, session)) {
            throw new DxmlResourceNotFoundException((new StringBuilder()).append("Baseline name for sourcepath ").append(sourcePath).append(" does not exist").toString());
        } else {
            HashMap<String, Object> properties = new HashMap();
            properties.put("user", userId);
            properties.put("baselinename", baselineName);
            properties.put("path", sourcePath);
            // The job must not create the baseline, matching the non-creating lookup in
            // convertBaselineJsonToCsv.
            properties.put("createifmissing", false);
            properties.put("isdynamic", this.baselineDynamicService.doesBaselineExistAndIsDynamic(sourcePath, baselineName, session));
            properties.put("baselinelastmodifiedby", this.baselineAsyncJobStatusService.getBaselineUser(session, sourcePath, baselineName));
            properties.put("statusPath", "baseline-download-csv-async-job");
            // The title appends whole epoch seconds, so 5,000 ms gives "baseline-download-csv_5".
            // Passing the number as a String keeps MessageFormat from inserting locale grouping
            // separators.
            String jobTitle = MessageFormat.format("{0}_{1}", "baseline-download-csv", String.valueOf(System.currentTimeMillis() / 1000L));
            properties.put("slingevent:jobTitle", jobTitle);
            BaselineAsyncJobOptions baselineCreateJobOptions = new BaselineAsyncJobOptions(properties);
            Map<String, Object> jobProperties = baselineCreateJobOptions.getJobProperties();
            log.info("creating job for baseline download csv for sourcepath {} and baselinename {}", sourcePath, baselineName);
            // JobManager.addJob returns null when the job cannot be added, which leads to the
            // FAILURE branch below.
            Job job = this.jobManager.addJob("com/adobe/dxml/downloadbaselinecsv", jobProperties);
            BaselineAsyncJobResultDto baselineCreateDto = null;
            if (job != null) {
                baselineCreateDto = new BaselineAsyncJobResultDto(BaselineNotificationUtils.Status.PENDING, job.getId(), sourcePath);
                baselineCreateDto.setBaselineName(baselineName);
                baselineCreateDto.setBaselineJobType("baseline-download-csv");
                baselineCreateDto.setUserId(userId);
            } else {
                // On failure there is no job id and no baseline name is set. The record is still
                // saved below so that the failure can be seen through the status service.
                baselineCreateDto = new BaselineAsyncJobResultDto(BaselineNotificationUtils.Status.FAILURE, null, sourcePath);
                baselineCreateDto.setBaselineJobType("baseline-download-csv");
                baselineCreateDto.setUserId(userId);
            }
            this.baselineAsyncJobStatusService.setBaselineJobDetails(baselineCreateDto, session);
            return baselineCreateDto;
        }
    }

    // Turns each stored job status into a download result. A job counts as successful only when
    // its error code equals the DXML_BASELINE_SUCCESS string. The file path is taken from the
    // error details, so every record must carry non-null error details. getUsePaths decides
    // whether each result is identified by baseline name and source path or by job id.
    public List<BaselineDowloadCsvResultDto> getDownloadCsvPaths(BaselineAsyncJobResultDao baselineAsyncJobResultDao, Session session) throws DxmlInvalidResourceException, RepositoryException {
        List<BaselineAsyncJobResultDto> baselineCreateDtos = this.baselineAsyncJobStatusService.getBaselineJobStatusForPathOfJob(baselineAsyncJobResultDao, session);
        List<BaselineDowloadCsvResultDto> baselineDowloadCsvResultDtos = new ArrayList();

        for (BaselineAsyncJobResultDto baselineAsyncJobResultDto : baselineCreateDtos) {
            BaselineJobErrorDetailsDto baselineJobErrorDetailsDto = baselineAsyncJobResultDto.getErrorDetails();
            boolean isSuccess = baselineJobErrorDetailsDto.getCode().equals(BaselineJobErrorCodes.DXML_BASELINE_SUCCESS.toString());
            String filePath = baselineJobErrorDetailsDto.getPath();
            BaselineDowloadCsvResultDto baselineDownloadCsvDto;
            if (baselineAsyncJobResultDao.getUsePaths()) {
                baselineDownloadCsvDto = new BaselineDowloadCsvResultDto(baselineAsyncJobResultDto.getBaselineName(), baselineAsyncJobResultDto.getSourcePath(), filePath, isSuccess);
            } else {
                baselineDownloadCsvDto = new BaselineDowloadCsvResultDto(baselineAsyncJobResultDto.getJobId(), filePath, isSuccess);
            }

            baselineDowloadCsvResultDtos.add(baselineDownloadCsvDto);
        }

        return baselineDowloadCsvResultDtos;
    }
}

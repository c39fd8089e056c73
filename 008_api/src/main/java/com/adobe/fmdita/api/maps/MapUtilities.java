/*
 * Static entry points that export a DITA map with its dependents, either streaming a zip to an
 * OutputStream or building a zip node asynchronously. They also pass through baseline, preset and
 * dependency lookups. Every export overload goes through one of two private helpers. Each helper
 * rejects flatFS combined with useFilename and runs the dynamic baseline check. It then runs
 * ExportDitamap into a temporary folder on disk, packages that folder and deletes it. The
 * overloads differ only in the flags they pass and in whether a GuidesApiException propagates, is
 * logged, or yields a null future.
 */
package com.adobe.fmdita.api.maps;

import com.adobe.dxml.util.DynamicBaselineUtils;
import com.adobe.fmdita.api.exception.GuidesApiException;
import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.ExportDitamap;
import com.adobe.fmdita.common.ExportDitamapUtils;
import com.adobe.fmdita.common.MiscUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapUtilities {

    private static final Logger log = LoggerFactory.getLogger(MapUtilities.class);

    /**
     * A GuidesApiException from the helper is logged and not rethrown. Zip errors come back as
     * IOException instead, so when this happens no zip was written, yet the method returns
     * normally.
     */
    public static void zipMapWithDependents(Session session, String sourcePath, String baseline, OutputStream outputStream, boolean flatFS) throws RepositoryException, IOException {
        log.info("[AEM GUIDES][JAVA API] zipMapWithDependents with flatFS called");
        try {
            exportDitamapWithOptions(session, sourcePath, baseline, outputStream, flatFS, false);
        } catch (GuidesApiException e) {
            log.error("[AEM GUIDES][JAVA API] zipMapWithDependents with flatFS exception occurred: ", e);
        }
    }
    
    /**
     * Unlike the other synchronous overloads, this one lets GuidesApiException propagate. Its
     * fixed flags (flatFS=false, useFilename=true) never trip the conflict check.
     */
    public static void zipMapWithDependentsUsingFilename(Session session, String sourcePath, String baseline, OutputStream outputStream) throws RepositoryException, IOException, GuidesApiException {
        log.info("[AEM GUIDES][JAVA API] zipMapWithDependents with flatFS and useFilename called");
        exportDitamapWithOptions(session, sourcePath, baseline, outputStream, false, true);
    }
    
    /**
     * Passing both flags as true makes the helper throw before any export. That exception is only
     * logged, so the call returns with nothing written to the stream.
     */
    @Deprecated
    public static void zipMapWithDependentsBasedOnUseFilename(Session session, String sourcePath, String baseline, OutputStream outputStream, boolean flatFS, boolean useFilename) throws RepositoryException, IOException {
        log.info("[AEM GUIDES][JAVA API] zipMapWithDependentsBasedOnUseFilename called");
        try {
            exportDitamapWithOptions(session, sourcePath, baseline, outputStream, flatFS, useFilename);
        } catch (GuidesApiException e) {
            log.error("[AEM GUIDES][JAVA API] zipMapWithDependentsBasedOnUseFilename exception occurred: ", e);
        }
    }
    
    /**
     * The flag check runs before any repository work, so a conflicting request fails before the
     * baseline check or export starts.
     */
    private static void exportDitamapWithOptions(Session session, String sourcePath, String baseline, OutputStream outputStream, boolean flatFS, boolean useFilename) throws RepositoryException, IOException, GuidesApiException {

        if (flatFS && useFilename) {
            throw new GuidesApiException("Cannot use flat file structure (flatFS=true) with filename-based export (useFilename=true) together");
        }

        // The baseline check uses the session's own user ID and must run before the export reads
        // content for that baseline.
        DynamicBaselineUtils.getInstance().checkDynamicBaseline(sourcePath, baseline, true, session, session.getUserID() );

        long startTime = System.nanoTime();
        ExportDitamap executor = new ExportDitamap(sourcePath, baseline, session, flatFS, false, useFilename);
        // execute() returns a temporary folder holding the exported files; this method owns it and
        // must remove it.
        Path tempFolder = executor.execute();
        long stopTime = System.nanoTime();
        // The nanoTime difference is divided by 1,000,000 to give milliseconds; for example,
        // 2,500,000,000 ns logs as 2500.
        log.debug("time take to exportditamap {} {} {}",sourcePath, baseline, (stopTime-startTime)/1000000);

        // A zip failure is logged and rethrown as an IOException, so the caller sees the error.
        try {
            MiscUtils.zipFiles(tempFolder, outputStream, null);
        } catch (Exception e) {
            log.error("Export Failed",e);
            throw new IOException("Export Failed", e);
        } finally {
            // Runs whether zipping succeeded or failed, so the temporary folder never outlives the
            // call once execute() has returned it.
            FileUtils.deleteDirectory(tempFolder.toFile());
        }
    }


    /**
     * The default export with neither flag set, so the conflict check never fires. Any
     * GuidesApiException is logged and swallowed, as in the flatFS overload.
     */
    public static void zipMapWithDependents(Session session,String sourcePath, String baseline, OutputStream outputStream ) throws RepositoryException, IOException {
        log.info("[AEM GUIDES][JAVA API] zipMapWithDependents without any params called");
        try {
            exportDitamapWithOptions(session, sourcePath, baseline, outputStream, false, false);
        } catch (GuidesApiException e) {
            log.error("[AEM GUIDES][JAVA API] zipMapWithDependents exception occurred: ", e);
        }

    }


    /**
     * Each of these three lookups delegates unchanged to the same-named class in the ditamaputils
     * package. Results and exceptions pass straight through.
     */
    public static List<HashMap<String, String>> getBaselineList(Session session, String mapPath) throws RepositoryException {
        log.info("[AEM GUIDES][JAVA API] getBaselineList called");
        return com.adobe.fmdita.ditamaputils.MapUtilities.getBaselineList(session, mapPath);
    }

    public static List<HashMap<String, String>> getConditionalPresetList(Session session, String mapPath) throws RepositoryException {
        log.info("[AEM GUIDES][JAVA API] getConditionalPresetList called");
        return com.adobe.fmdita.ditamaputils.MapUtilities.getConditionalPresetList(session, mapPath);
    }

    public static String getDitavalFromConditionalPreset(Session session, String mapPath, String conditionalPresetTitle) throws RepositoryException {
        log.info("[AEM GUIDES][JAVA API] getDitavalFromConditionalPreset called");
        return com.adobe.fmdita.ditamaputils.MapUtilities.getDitavalFromConditionalPreset(session, mapPath, conditionalPresetTitle);
    }

    /**
     * Any exception, checked or runtime, from building the parser or from its traversal becomes a
     * GuidesApiException. The original exception's text is included in the message.
     */
    public static List<Node> getAllDependencies(Node mapNode) throws GuidesApiException {
        log.info("[AEM GUIDES][JAVA API] getAllDependencies called");
        try {
            DependencyParser parser = new DependencyParser(mapNode);
            // The traversal uses the map node's own session, so the results are limited to what
            // that session can read.
            return parser.bfsTraversal(mapNode.getSession());
        } catch (Exception e) {
            throw new GuidesApiException("Failed to get all dependencied of node "+e);
        }
    }

    /**
     * API to zip all immediate map and its dependents.
     *
     * @param session    Session object
     * @param sourcePath path of map resource
     * @param baselineId baselineId
     * @param flatFS     flag to export with a flat file structure
     * @return CompletableFuture for the AsyncTask, getting the response will have the reference of the node
     */
    public static CompletableFuture<Node> zipMapWithDependencies(Session session, String sourcePath, String baselineId, boolean flatFS) {
        // The async helper can only throw its conflict exception here, and flatFS alone never
        // conflicts. So this returns the helper's future, and export errors show up only when that
        // future is joined.
        log.info("[AEM GUIDES][JAVA API] async zipMapWithDependencies with flatFS called");
        try {
            return exportDitamapWithOptionsAsync(session, sourcePath, baselineId, flatFS, false);
        } catch (GuidesApiException e) {
            log.error("[AEM GUIDES][JAVA API] async zipMapWithDependencies exception occurred: ", e);
        }
        return null;
    }

    @Deprecated
    public static CompletableFuture<Node> zipMapWithDependencies(Session session, String sourcePath, String baselineId, boolean flatFS, boolean useFilename) {
        log.info("[AEM GUIDES][JAVA API] async zipMapWithDependencies with flatFS and useFilename called");
        try {
            // With both flags true, the helper throws before any async work starts. That is logged
            // and the caller gets null instead of a future, so callers must check for null.
            return exportDitamapWithOptionsAsync(session, sourcePath, baselineId, flatFS, useFilename);
        } catch (GuidesApiException e) {
            log.error("[AEM GUIDES][JAVA API] async zipMapWithDependentsUsingFilename exception occurred: ", e);
        }
        return null;
    }
    
    /**
     * API to zip all immediate map and its dependents.
     *
     * @param session    Session object
     * @param sourcePath path of map resource
     * @param baselineId baselineId
     * @return CompletableFuture for the AsyncTask, getting the response will have the reference of the node
     */
    public static CompletableFuture<Node> zipMapWithDependentsUsingFilename(Session session, String sourcePath,
            String baselineId) throws GuidesApiException {
        log.info("[AEM GUIDES][JAVA API] async zipMapWithDependentsUsingFilename called");
        // Lets the conflict exception propagate, though the fixed flags (flatFS=false,
        // useFilename=true) never trigger it.
        return exportDitamapWithOptionsAsync(session, sourcePath, baselineId, false, true);
    }

    private static CompletableFuture<Node> exportDitamapWithOptionsAsync(Session session, String sourcePath, String baselineId,
            boolean flatFS, boolean useFilename) throws GuidesApiException {
        
        // This check runs on the caller's thread, so a conflict throws at once instead of failing
        // the returned future.
        if (flatFS && useFilename) {
            throw new GuidesApiException("Cannot use flat file structure (flatFS=true) with filename-based export (useFilename=true) together");
        }
        
        // With no executor given, supplyAsync runs the whole export, including the baseline check,
        // on the common ForkJoinPool, using the caller's session from that thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                DynamicBaselineUtils.getInstance().checkDynamicBaseline(
                        sourcePath, baselineId, true, session, session.getUserID());
                long startTime = System.nanoTime();
                ExportDitamap executor = new ExportDitamap(sourcePath, baselineId, session, flatFS, false, useFilename);
                Path diskPath = executor.execute();
                long stopTime = System.nanoTime();
                log.debug("time take to export ditamap {} {} {}", sourcePath, baselineId, (stopTime - startTime) / 1000000);
                ExportDitamapUtils exportDitamapUtils = new ExportDitamapUtils();
                // The on-disk export is turned into a repository node, which becomes the future's
                // value.
                Node mapZipNode = exportDitamapUtils.exportMapAsZipNode(diskPath, session);
                // The temporary folder is removed once its content is held in the zip node.
                FileUtils.deleteDirectory(diskPath.toFile());
                return mapZipNode;
            } catch (IOException | RepositoryException e) {
                // Checked exceptions cannot leave a Supplier, so they are wrapped here. join()
                // then throws this CompletionException, and get() throws an ExecutionException
                // carrying the original cause.
                throw new CompletionException(e);
            }
        });
    }
}

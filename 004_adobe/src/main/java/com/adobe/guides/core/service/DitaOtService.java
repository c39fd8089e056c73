package com.adobe.guides.core.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import com.adobe.guides.core.dto.DitaContextDto;
import com.adobe.guides.core.dto.DitaOtDetailsDto;

/**
 * Builds the DITA-OT command from the run's argument template: the template's %s places take the ant
 * script, build file, input map, transformation type, DITA-OT folder, base folder, output folder, log
 * file and output-path file, in that order; its items are split at the item separator. The ditaval
 * and the preset's own arguments follow. The log file is the run's error file, which is read back after the
 * run; the process's errors are sent there only when the template has no log-file place, so that they do not
 * overwrite the log that DITA-OT writes there.
 */
public class DitaOtService {

	private static final DitaOtService INSTANCE = new DitaOtService();

	// A template with at least this many places has the log file's place, the eighth.
	private static final int LOG_FILE_PLACE = 8;

	public static DitaOtService getInstance() {
		return INSTANCE;
	}

	public List<String> getCommandAndArgs(DitaOtDetailsDto dto) {
		DitaContextDto context = dto.getDitaOtContext();
		String otDir = dto.getDiskDitaOTDirectory();
		String template = StringUtils.defaultString(dto.getOsCmdArgs());
		int places = StringUtils.countMatches(template, "%s");
		Object[] values = { inFolder(otDir, context.getAntScript()), inFolder(otDir, context.getBuildXML()),
				dto.getDiskDitaMapPath(), dto.getOutputTypeStr(), otDir, dto.getDiskUniqueDirectory(), dto.getOutputDir(),
				dto.getErrorFile(), dto.getOutputPathFile() };
		Object[] args = new Object[places];
		for (int i = 0; i < places; i++) {
			args[i] = i < values.length ? StringUtils.defaultString((String) values[i]) : "";
		}
		String separator = StringUtils.defaultIfEmpty(dto.getItemSeparator(), "|");
		List<String> cmd = new ArrayList<>();
		for (String item : StringUtils.splitByWholeSeparator(String.format(template, args), separator)) {
			if (!item.isEmpty()) {
				cmd.add(item);
			}
		}
		if (StringUtils.isNotBlank(dto.getDiskDitaValPath())) {
			cmd.add("-Dargs.filter=" + dto.getDiskDitaValPath());
		}
		if (StringUtils.isNotBlank(dto.getDitaotargs())) {
			for (String arg : dto.getDitaotargs().trim().split("\\s+")) {
				cmd.add(arg);
			}
		}
		return cmd;
	}

	public ProcessBuilder getDitaOtProcess(DitaOtDetailsDto dto) {
		ProcessBuilder pb = new ProcessBuilder(getCommandAndArgs(dto));
		if (StringUtils.isNotBlank(dto.getDiskUniqueDirectory())) {
			pb.directory(new File(dto.getDiskUniqueDirectory()));
		}
		DitaContextDto context = dto.getDitaOtContext();
		Map<String, String> env = pb.environment();
		if (context.getEnvVars() != null) {
			for (String var : context.getEnvVars()) {
				int eq = var == null ? -1 : var.indexOf('=');
				if (eq > 0) {
					env.put(var.substring(0, eq).trim(), var.substring(eq + 1).trim());
				}
			}
		}
		if (context.getLibs() != null && context.getLibs().length > 0) {
			env.put("CLASSPATH", String.join(File.pathSeparator, context.getLibs()));
		}
		if (StringUtils.isNotBlank(dto.getErrorFile())
				&& StringUtils.countMatches(StringUtils.defaultString(dto.getOsCmdArgs()), "%s") < LOG_FILE_PLACE) {
			pb.redirectError(new File(dto.getErrorFile()));
		}
		return pb;
	}

	private static String inFolder(String folder, String path) {
		if (StringUtils.isBlank(path) || folder == null || new File(path).isAbsolute()) {
			return path;
		}
		return FilenameUtils.concat(folder, path);
	}
}

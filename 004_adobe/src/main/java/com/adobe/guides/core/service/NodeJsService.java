/*
 * Builds the renderer's argument list in a fixed order and wraps it in a ProcessBuilder whose
 * error output is merged into standard output.
 */
package com.adobe.guides.core.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.adobe.guides.core.dto.NodeJsDto;

/**
 * Builds the command that runs the Node.js renderer: the node binary on the renderer's build script,
 * with the input, output and log locations as --name=value arguments, then the preset's own options.
 */
public class NodeJsService {

	public List<String> getCommandAndArgs(NodeJsDto dto) {
		List<String> cmd = new ArrayList<>();
		// With no binary path configured, plain node is run and is found through the PATH.
		cmd.add(StringUtils.defaultIfBlank(dto.getNodeBinaryPath(), "node"));
		cmd.add(dto.getBuildJsPath());
		addArg(cmd, "ditamap", dto.getDiskDitaMapPath());
		addArg(cmd, "secondaryDitamap", dto.getSecondaryDitaMapDiskPath());
		addArg(cmd, "outputDir", dto.getOutputDir());
		addArg(cmd, "tempDir", dto.getTempFilesDir());
		addArg(cmd, "preset", dto.getPresetName());
		addArg(cmd, "project", dto.getRhpjPath());
		addArg(cmd, "logFile", dto.getLogFilePath());
		// The DITA-OT folders are passed only when DITA-OT is enabled for this run.
		if (dto.isDitaOtEnabled()) {
			addArg(cmd, "ditaOtOutputDir", dto.getDitaOtOutputDir());
			addArg(cmd, "ditaOtTempDir", dto.getDitaOtTempFilesDir());
		}
		if (StringUtils.isNotBlank(dto.getNodeJsOptions())) {
			// Options are split on whitespace, so an option value that contains spaces becomes
			// several arguments.
			for (String option : dto.getNodeJsOptions().trim().split("\\s+")) {
				cmd.add(option);
			}
		}
		return cmd;
	}

	public ProcessBuilder getNodeJsProcess(NodeJsDto dto) {
		ProcessBuilder pb = new ProcessBuilder(getCommandAndArgs(dto));
		// The folder is used only if it exists; otherwise the process starts in this JVM's working
		// folder.
		if (StringUtils.isNotBlank(dto.getDiskNodeJsDirectory()) && new File(dto.getDiskNodeJsDirectory()).isDirectory()) {
			pb.directory(new File(dto.getDiskNodeJsDirectory()));
		}
		pb.redirectErrorStream(true);
		return pb;
	}

	private static void addArg(List<String> cmd, String name, String value) {
		// A blank value drops the whole argument rather than passing an empty --name=.
		if (StringUtils.isNotBlank(value)) {
			cmd.add("--" + name + "=" + value);
		}
	}
}

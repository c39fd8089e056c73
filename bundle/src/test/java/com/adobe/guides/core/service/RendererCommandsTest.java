package com.adobe.guides.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adobe.guides.core.dto.DitaContextDto;
import com.adobe.guides.core.dto.DitaOtDetailsDto;
import com.adobe.guides.core.dto.NodeJsDto;

class RendererCommandsTest {

	@Test
	void ditaOtCommandFillsTheTemplate() {
		DitaOtDetailsDto dto = new DitaOtDetailsDto()
				.ditaOtContext(new DitaContextDto().setAntScript("bin/ant").setBuildXML("build.xml"))
				.diskDitaOTDirectory("/ot").diskDitaMapPath("/w/m.ditamap").outputTypeStr("pdf").diskUniqueDirectory("/w")
				.outputDir("/w/out").errorFile("/w/error.txt").outputPathFile("outputPath.txt").diskDitaValPath("/w/a.ditaval")
				.ditaotargs("-Dx=1  -Dy=2").osCmdArgs("%s|-f|%s|-Dargs.input=%s|-Dtranstype=%s|-Ddita.dir=%s|-Dbasedir=%s|-Doutput.dir=%s|-logfile|%s|-DoutputLocation=%s")
				.itemSeparator("|");
		List<String> cmd = DitaOtService.getInstance().getCommandAndArgs(dto);
		assertEquals(Arrays.asList("/ot/bin/ant", "-f", "/ot/build.xml", "-Dargs.input=/w/m.ditamap", "-Dtranstype=pdf",
				"-Ddita.dir=/ot", "-Dbasedir=/w", "-Doutput.dir=/w/out", "-logfile", "/w/error.txt",
				"-DoutputLocation=outputPath.txt", "-Dargs.filter=/w/a.ditaval", "-Dx=1", "-Dy=2"), cmd);
	}

	@Test
	void ditaOtErrorsDoNotOverwriteTheLogItWritesToTheErrorFile(@TempDir Path dir) throws Exception {
		Path script = dir.resolve("ant.sh");
		Files.write(script, "for a; do log=$a; done; exec 3>\"$log\"; echo 'Building the map' >&3; echo 'warning: no ditaval' >&2; echo 'BUILD SUCCESSFUL' >&3\n"
				.getBytes(StandardCharsets.UTF_8));
		String errorFile = dir.resolve("error.txt").toString();
		DitaOtDetailsDto dto = new DitaOtDetailsDto().ditaOtContext(new DitaContextDto().setAntScript("/bin/sh"))
				.diskDitaOTDirectory(dir.toString()).diskUniqueDirectory(dir.toString()).errorFile(errorFile)
				.osCmdArgs("%s|" + script + "|%s|%s|%s|%s|%s|%s|-logfile|%s").itemSeparator("|");
		assertEquals(0, DitaOtService.getInstance().getDitaOtProcess(dto).start().waitFor());
		assertEquals("Building the map\nBUILD SUCCESSFUL\n", new String(Files.readAllBytes(new File(errorFile).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void nodeCommandLeavesOutBlankArguments() {
		NodeJsDto dto = new NodeJsDto().setBuildJsPath("/n/build.js").setDiskDitaMapPath("/w/m.ditamap").setOutputDir("/w/out")
				.setLogFilePath("").setNodeJsOptions("--fast");
		assertEquals(Arrays.asList("node", "/n/build.js", "--ditamap=/w/m.ditamap", "--outputDir=/w/out", "--fast"),
				new NodeJsService().getCommandAndArgs(dto));
	}
}

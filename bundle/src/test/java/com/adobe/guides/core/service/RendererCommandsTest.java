package com.adobe.guides.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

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
	void nodeCommandLeavesOutBlankArguments() {
		NodeJsDto dto = new NodeJsDto().setBuildJsPath("/n/build.js").setDiskDitaMapPath("/w/m.ditamap").setOutputDir("/w/out")
				.setLogFilePath("").setNodeJsOptions("--fast");
		assertEquals(Arrays.asList("node", "/n/build.js", "--ditamap=/w/m.ditamap", "--outputDir=/w/out", "--fast"),
				new NodeJsService().getCommandAndArgs(dto));
	}
}

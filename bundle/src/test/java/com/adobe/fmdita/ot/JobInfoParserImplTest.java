package com.adobe.fmdita.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class JobInfoParserImplTest {

	@Test
	void jobFileGivesMapTopicsAndImages() throws Exception {
		Path dir = Files.createTempDirectory("job");
		Path job = dir.resolve(".job.xml");
		Files.write(job, ("<job><property name=\"user.input.file\"><string>main.ditamap</string></property>"
				+ "<property name=\"uplevels\"><string>../../</string></property><files>"
				+ "<file path=\"a.dita\" format=\"dita\"/><file path=\"b.dita\" format=\"dita\"/>"
				+ "<file path=\"i.png\" format=\"image\"/><file path=\"x.css\" format=\"css\"/></files></job>")
				.getBytes(StandardCharsets.UTF_8));
		JobInfo info = new JobInfoParserImpl().parseJobInfo(job.toString());
		assertEquals("main.ditamap", info.getMapFile());
		assertEquals(2, info.getUpLevels());
		assertEquals(Arrays.asList("a.dita", "b.dita"), info.getDitaFileList());
		assertEquals(Arrays.asList("i.png"), info.getImageList());
		assertEquals(dir.toString(), info.getPostProcessDir());
	}

	@Test
	void aBrokenJobFileGivesNothing() throws Exception {
		Path job = Files.createTempFile("job", ".xml");
		Files.write(job, "<job><files>".getBytes(StandardCharsets.UTF_8));
		assertNull(new JobInfoParserImpl().parseJobInfo(job.toString()));
	}
}

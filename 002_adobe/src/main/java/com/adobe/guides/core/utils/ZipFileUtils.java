/*
 * Walks a disk folder, collects every regular file below it, then writes each file as one zip
 * entry named by its path relative to the folder. Empty subfolders therefore give no entries.
 */
package com.adobe.guides.core.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips folders on disk.
 */
public class ZipFileUtils {

	/** Writes all files below the folder to a zip, with paths relative to the folder. */
	public void zipDiskFolder(String folderPath, String zipFilePath) throws IOException {
		Path root = Paths.get(folderPath);
		List<Path> files;
		// The walk is closed before the zip is opened; it descends into subfolders, so nested
		// files keep their subfolder path in the entry name.
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		try (OutputStream out = Files.newOutputStream(Paths.get(zipFilePath));
				ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Path file : files) {
				// Backslashes become slashes so entry names use the zip separator on Windows too,
				// e.g. sub\a.txt is stored as sub/a.txt.
				zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
	}
}

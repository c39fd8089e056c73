// Stand-in for the HTML-to-PDF renderer: a plain renderer that writes a one-page PDF holding the text of
// its input, so that the publishing code runs and leaves an output file.
package com.adobe.guides.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PdfReactorMain {

	private static final int MAX_LINES = 50;

	/**
	 * Renders the document that the config names ("document", else "input": an HTML file path, relative to
	 * the config's folder) into targetPath.
	 */
	public void generate(String configPath, String targetPath) {
		try {
			File config = new File(configPath);
			JSONObject json = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
			String document = json.optString("document", json.optString("input", ""));
			File input = new File(document);
			// A relative path is resolved against the config's folder; when the result is not a
			// file, the config JSON itself is rendered as text.
			if (!input.isAbsolute()) {
				input = new File(config.getParentFile(), document);
			}
			String text = input.isFile() ? new String(Files.readAllBytes(input.toPath()), StandardCharsets.UTF_8)
					: json.toString();
			File target = new File(targetPath);
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			// Tags are replaced by spaces before layout, so <p>Hi</p> leaves only Hi, with a space
			// on each side.
			Files.write(target.toPath(), pdf(text.replaceAll("<[^>]*>", " ")));
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("PDF rendering of " + configPath + " failed: " + e.getMessage(), e);
		}
	}

	static byte[] pdf(String text) {
		List<String> lines = new ArrayList<>();
		for (String line : text.split("\\s*\\n\\s*")) {
			String l = line.trim().replaceAll("\\s+", " ");
			// Each line is trimmed, its whitespace runs are collapsed, and it is cut into chunks
			// of up to 90 characters. A 200-character line gives chunks of 90, 90 and 20.
			while (!l.isEmpty() && lines.size() < MAX_LINES) {
				int cut = Math.min(90, l.length());
				lines.add(l.substring(0, cut));
				l = l.substring(cut).trim();
			}
		}
		StringBuilder stream = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL\n");
		for (String line : lines) {
			// Non-printable characters become ?. Backslash is escaped before the parentheses, so
			// the escapes added for them are not doubled; an unescaped parenthesis would end the
			// PDF string.
			stream.append('(').append(line.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(")
					.replace(")", "\\)")).append(") '\n");
		}
		stream.append("ET");
		// Objects are numbered 1 to 5 by their array position, which the 2 0 R to 5 0 R references
		// depend on.
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.length; i++) {
			// Offsets in characters equal byte offsets, because every character written is ASCII.
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		// Entry 0 is the head of the free list, so with five objects the table and /Size both
		// count six.
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		byte[] bytes = pdf.toString().getBytes(StandardCharsets.US_ASCII);
		out.write(bytes, 0, bytes.length);
		return out.toByteArray();
	}
}

/*
 * Searches repository DITA files for a literal string. It first lists candidate paths, either by
 * walking a folder tree or by following a map's references breadth-first. It then reads each file,
 * strips the markup and tests the pattern. The full hit list is built on every call and only then
 * cut to the requested page, so totalCount covers all hits.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the DITA files whose text holds a string: the files below a folder, or the files a map
 * refers to (only its own references when direct is "true"). Pages of PAGE_SIZE hits.
 */
@Component(service = Finder.class)
public class Finder {
	private static final Logger log = LoggerFactory.getLogger(Finder.class);
	static final int PAGE_SIZE = 50;

	/** exact "true": whole words only. */
	public FindResults find(Session session, String path, String findText, Integer offset, String exact, FinderType type, String direct) {
		FindResults results = new FindResults();
		List<String> hits = new ArrayList<>();
		try {
			// The text is quoted, so regex characters match literally. Exact wraps it in word
			// boundaries, so "cat" matches in "a cat." but not in "category".
			Pattern pattern = Pattern.compile(("true".equalsIgnoreCase(exact) ? "\\b" + Pattern.quote(findText) + "\\b" : Pattern.quote(findText)));
			for (String file : type == FinderType.MAP ? mapFiles(session, path, "true".equalsIgnoreCase(direct)) : folderFiles(session, path)) {
				if (contains(session, file, pattern)) {
					hits.add(file);
				}
			}
		} catch (Exception e) {
			// Any failure ends the scan, but the hits gathered so far are still paged and
			// returned.
			log.warn("Unable to search {}", path, e);
		}
		// Negative offsets count as 0. With 120 hits and offset 100, hits 100 to 119 come back and
		// nextOffset is 120, equal to totalCount. An offset past the end gives no hits, and
		// nextOffset equals totalCount.
		int start = offset == null ? 0 : Math.max(0, offset);
		int end = Math.min(hits.size(), start + PAGE_SIZE);
		for (int i = start; i < end; i++) {
			results.hits.add(new FindResult(hits.get(i)));
		}
		results.totalCount = hits.size();
		results.nextOffset = end;
		return results;
	}

	private static boolean contains(Session session, String path, Pattern pattern) {
		try (InputStream in = new JcrInputStreamReader(session.getNode(path)).read()) {
			String xml = IOUtils.toString(in, StandardCharsets.UTF_8);
			// text only: markup is left out of the search
			return pattern.matcher(xml.replaceAll("<[^>]*>", " ")).find();
		} catch (Exception e) {
			// An unreadable file counts as no match instead of failing the search.
			return false;
		}
	}

	private static List<String> folderFiles(Session session, String folder) throws RepositoryException {
		List<String> files = new ArrayList<>();
		Deque<Node> todo = new ArrayDeque<>();
		todo.add(session.getNode(folder));
		while (!todo.isEmpty()) {
			Node n = todo.poll();
			// A DITA file is taken and not descended into. Other nodes are expanded, skipping
			// jcr:content so that file content nodes are not walked.
			if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(n.getName()))) {
				files.add(n.getPath());
				continue;
			}
			NodeIterator it = n.getNodes();
			while (it.hasNext()) {
				Node child = it.nextNode();
				if (!"jcr:content".equals(child.getName())) {
					todo.add(child);
				}
			}
		}
		return files;
	}

	private static List<String> mapFiles(Session session, String map, boolean direct) {
		Set<String> files = new LinkedHashSet<>();
		Deque<String> todo = new ArrayDeque<>();
		todo.add(map);
		ProfileCache cache = new ProfileCache();
		while (!todo.isEmpty()) {
			String current = todo.poll();
			for (Reference ref : ReferenceManagement.getOutRefs(current, session, cache)) {
				String target = ref.href != null ? ref.href : ref.conref;
				if (StringUtils.isBlank(target) || target.startsWith("#")) {
					continue;
				}
				String abs = com.adobe.fmdita.common.PathUtils.getURLWithoutBookmark(com.adobe.fmdita.common.PathUtils.getAbsolutePath(current, target));
				// The set removes repeats, and because add is false for a path already seen, a map
				// referred to twice or in a cycle is not queued again. Only ditamap targets are
				// followed, and none when direct is true. The start map itself is listed only if
				// some reference points back to it.
				if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(abs)) && files.add(abs)
						&& !direct && "ditamap".equals(FilenameUtils.getExtension(abs))) {
					todo.add(abs);
				}
			}
		}
		return new ArrayList<>(files);
	}
}

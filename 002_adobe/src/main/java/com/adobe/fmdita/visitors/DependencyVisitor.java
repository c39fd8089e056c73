/*
 * Collects the transitive dependencies of a .plt or .css file, starting from the path handed to
 * visit. Files ending in .plt are parsed with the HTML parser and .css files with the CSS parser.
 * Each link is made absolute against the file that contains it, recorded once, and then visited
 * recursively with the same session. Both parsers must be set through the fluent setters before a
 * file of their type is visited. Results build up across calls and are read with getDependencies.
 */
package com.adobe.fmdita.visitors;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.guides.core.exception.MethodNotAllowedException;
import com.adobe.guides.css.CssParser;
import com.adobe.guides.html.HTMLParser;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyVisitor implements GenericVisitor<String> {

  private static final Logger log = LoggerFactory.getLogger(DependencyVisitor.class);

  /**
   * This set is both the result and the visited marker that ends recursion on cycles. The starting
   * path is only included if another file links back to it.
   */
  private final Set<String> dependencies = Sets.newHashSet();
  private HTMLParser htmlParser;
  private CssParser cssParser;

  public DependencyVisitor setHtmlParser(final HTMLParser htmlParser) {
    this.htmlParser = htmlParser;
    return this;
  }

  public DependencyVisitor setCssParser(final CssParser cssParser) {
    this.cssParser = cssParser;
    return this;
  }

  @Override
  public void visit(final String path, final Session session) {
    List<String> relativeDependencies = null;
    try {
      // Other extensions return at once. Such a path may already be in the set, because a link is
      // recorded before it is visited.
      if (FilenameUtils.isExtension(path, "plt")) {
        InputStream stream = PathUtils.getInputStreamFromPath(path, session);
        if (stream == null) {
          log.warn("Could not load file {}", path);
          return;
        }
        relativeDependencies = htmlParser.getLinks(htmlParser.loadFromStream(stream, path));
      } else if (FilenameUtils.isExtension(path, "css")) {
        InputStream stream = PathUtils.getInputStreamFromPath(path, session);
        if (stream == null) {
          log.warn("Could not load file {} ", path);
          return;
        }
        relativeDependencies = cssParser.getLinks(cssParser.readFromStream(stream));
      } else {
        return;
      }

      for (String relativeDependency : relativeDependencies) {
        String dependency = PathUtils.getAbsolutePath(path, relativeDependency);
        // Example: a.css links b.css, and b.css links a.css. Visiting a.css adds and visits b.css,
        // which adds a.css and visits it again. That call finds b.css already present and stops.
        if (!dependencies.contains(dependency)) {
          dependencies.add(dependency);
          visit(dependency, session);
        }
      }
    } catch (Exception e) {
      log.error("Could not load dependency for {}", path, e);
    }
  }

  @Override
  public void visit(String obj, Session session, String base) {

    // Only the two-argument visit is supported.
    throw new MethodNotAllowedException("Method not implemented");
  }

  @Override
  public String getJSON() {
    return null;
  }

  public List<String> getDependencies() {
    // Returns a copy, so callers cannot change the visited set. The order follows HashSet
    // iteration and is not fixed.
    return new ArrayList<>(dependencies);
  }

}

/*
 * Sorts the paths it visits into those that exist as nodes in the session and those that do not.
 * Both lists sit in one map under the keys paths and missing, which getObj returns and getJSON
 * serializes.
 */
package com.adobe.fmdita.visitors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathVisitor implements Visitor {

  List<String> paths = new ArrayList<>();
  List<String> missing = new ArrayList<>();
  /**
   * The map holds these same list objects, so later additions appear without putting them in
   * again.
   */
  Map<String, List<String>> res = new HashMap<>();

  private static final Logger logger
      = LoggerFactory.getLogger(PathVisitor.class);

  public PathVisitor() {
    res.put("paths", paths);
    res.put("missing", missing);

  }

  @Override
  public void visit(String path, Session session) {
    try {
      if (session.nodeExists(path)) {
        paths.add(path);
      } else {
        missing.add(path);
      }
    } catch (RepositoryException ex) {
      // When the existence check throws, the path goes into neither list.
      logger.debug("Failed in path visitor", ex);
    }

  }

  @Override
  public String getJSON() {
    return Visitor.gson.toJson(res);
  }

  @Override
  public String getName() {
    return "topics";
  }

  @Override
  public Map<String, List<String>> getObj() {
    return res;
  }

}

package com.adobe.fmdita.visitors;

import java.util.function.Function;

import org.jsoup.nodes.Element;

/**
 * A visitor used to traverse the DOM tree of an HTML document. Uses the depth-first approach and
 * relies on JSoup to hydrate the DOM tree.
 */
public class NodeVisitor {

  /**
   * Depth-first, pre-order walk. Stops as soon as the callback returns false, and then returns
   * false all the way up. A null callback visits nothing.
   */
  public boolean visit(final Element node, final Function<Element, Boolean> callback) {
    if (callback == null) {
      return false;
    }
    if (!callback.apply(node)) {
      return false;
    }
    for (final Element child : node.children()) {
      if (!visit(child, callback)) {
        return false;
      }
    }
    return true;
  }
}

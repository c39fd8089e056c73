/*
 * Runs several visitors as one: each visited path goes to every added child in the order added,
 * and the results are gathered into one map keyed by each child's name. The map is filled on the
 * first getJSON or getObj call and returned as is after that.
 */
package com.adobe.fmdita.reports.visitors;

import com.adobe.fmdita.visitors.Visitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jcr.Session;

public class CombinedVisitor implements Visitor {

    List<Visitor> visitors = new ArrayList<>();
    HashMap<String, Object> res = new HashMap<>();

    @Override
    public void visit(String path, Session session) {
        for (Visitor visitor : visitors) {
            visitor.visit(path, session);
        }
    }

    @Override
    public String getJSON() {
        if (res.isEmpty()) {
            generateResponse();
        }
        return gson.toJson(
                res
        );
    }

    @Override
    public String getName() {
        return "combined";
    }

    public void addVisitor(Visitor visitor) {
        // Null visitors are dropped, so visit and generateResponse can call each child without a
        // check.
        if (visitor == null) return;
        visitors.add(visitor);
    }

    @Override
    public Object getObj() {
        if (res.isEmpty()) {
            generateResponse();
        }
        return res;
    }

    private void generateResponse() {
        for (Visitor visitor : visitors) {
            // Children sharing a name overwrite earlier entries, so the last one added wins.
            res.put(visitor.getName(), visitor.getObj());
        }
    }
}

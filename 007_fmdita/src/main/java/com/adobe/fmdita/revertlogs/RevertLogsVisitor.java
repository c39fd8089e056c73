/*
 * Collects one revert log map per visited path, in visit order, for FetchLogs to return; getObj
 * hands out the live list and getJSON serializes it.
 */
package com.adobe.fmdita.revertlogs;

import com.adobe.fmdita.visitors.Visitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

public class RevertLogsVisitor implements Visitor {

    List<Map<String, String>> collectiveLogs = new ArrayList<>();

    public void visit(String path, Session session) {
      // A failed read still adds a map, possibly empty.
      Map<String, String> logData = RevertLog.readfromNode(session, path);
      collectiveLogs.add(logData);
    }

    public String getName() {
        return "revertlogs";
    }

    @Override
    public String getJSON() {
        return gson.toJson(collectiveLogs);
    }

    @Override
    public List<Map<String, String>> getObj() {
        return collectiveLogs;
    }
    
}

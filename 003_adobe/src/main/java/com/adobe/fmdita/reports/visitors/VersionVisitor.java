/*
 * Turns each visited path into a VersionRow through one shared adapter and keeps the rows that
 * succeed, in visit order, for JSON output.
 */
package com.adobe.fmdita.reports.visitors;

import com.adobe.fmdita.reports.adapters.VersionRowAdapter;
import com.adobe.fmdita.reports.pojo.VersionRow;
import com.adobe.fmdita.visitors.Visitor;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionVisitor implements Visitor {
	private static final Logger log = LoggerFactory.getLogger(VersionVisitor.class);
	private List<VersionRow> rows = new ArrayList<>();

	/**
	 * A single adapter instance serves every visit.
	 */
	private VersionRowAdapter adapter = new VersionRowAdapter();

	@Override
	public void visit(String path, Session session) {
		VersionRow row = null;

		try {
			row = adapter.adapt(path, session);
		} catch (Exception ex) {
			// Only the message is logged, and the path is left out, with no placeholder row.
			log.warn("Unable to adapt path {} due to {}", path, ex.getMessage());
		}

		if (row == null) {
			return;
		}

		rows.add(row);
	}

	@Override
	public String getName() {
		return "VERSION";
	}

	@Override
	public String getJSON() {
		return gson.toJson(rows);
	}

	@Override
	public Object getObj() {
		return rows;
	}
}

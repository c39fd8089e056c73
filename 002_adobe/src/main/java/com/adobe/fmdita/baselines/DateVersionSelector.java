/*
 * Picks, for a path, the newest checked-in version created at or before a given date by scanning
 * the path's whole version history. When every version is newer than the date it falls back to the
 * earliest one. The chosen name is returned as both active and selected version in a new
 * reference, and any failure, including a path without version history, becomes an
 * ApplicationException.
 */
package com.adobe.fmdita.baselines;

import com.adobe.guides.core.exception.ApplicationException;

import java.util.Date;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateVersionSelector extends DefaultVersionSelector{
	private Date date;
	private Session session;
	
	private static final Logger log = LoggerFactory.getLogger(DateVersionSelector.class);
	
	public DateVersionSelector(Date date, Session session) {
		this.date = date;
		this.session = session;
	}

	@Override
	public BaselineRef select(String path) throws ApplicationException {
		try 
		{
			BaselineRef bref = new BaselineRef();
			
			VersionIterator vi = null;
			try {
				log.debug("trying to get version history for path {} ",path);
				// Throws when the path has no version history; the exception is rethrown and
				// wrapped below.
				VersionHistory vh = session.getWorkspace().getVersionManager().getVersionHistory(path);
				vi = vh.getAllVersions();
			} catch (RepositoryException e) {
				log.debug("failed to get version hisotry for path  {} ",path);
				throw e;
			}
			
			Version latest = null;
			Version res = null;
			
			// Newest version created on or before the date; falls back to the earliest version
			while(vi.hasNext()) {
				Version ver = vi.nextVersion();
				// The root version is skipped, so it is never chosen.
				if(ver.getName().equals("jcr:rootVersion")) continue;
				
				if(latest == null) latest = ver;
				
				Date date_latest = latest.getCreated().getTime();
				Date date_current = ver.getCreated().getTime();
	
				// Keeps the older of the two, so latest ends up holding the earliest-created
				// version.
				if(date_latest.compareTo(date_current) > 0) latest = ver;
				
				// Only versions created at or before date count, and res keeps the newest of them.
				// Example: 1.0 on day 1, 1.1 on day 5, 1.2 on day 9 and a date of day 6 gives 1.1;
				// a date before day 1 gives 1.0 via the fallback.
				if(date.compareTo(date_current) >= 0) {
					if(res == null) res = ver ;
					else {
						Date date_res = res.getCreated().getTime();
						if(date_res.compareTo(date_current) < 0 ) res = ver;
					}
				}
			}
			
			if(res == null) {
				res = latest;
			}
			// Only the root version exists, so nothing was checked in: the next selector decides.
			if(res == null) {
				return goNext(path);
			}
			
			bref.activeVersion = res.getName();
			bref.selectedVersion = res.getName();
			
			log.debug("version selected for path {} is {} ",path , bref.activeVersion);
			
			return bref;
			
		}
		catch(Exception e)
		{
			throw new ApplicationException("Failed to select version using date version selector ", e);
		}
	}
	
	public Date getDate() {
		return this.date;
	}

}

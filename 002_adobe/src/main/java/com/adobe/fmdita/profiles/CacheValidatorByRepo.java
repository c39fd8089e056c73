package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.Environment;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache validator by last update date property set on a repository node
 */
public class CacheValidatorByRepo {

  private static final Logger log = LoggerFactory.getLogger(CacheValidatorByRepo.class);

  private CacheValidatorByRepo() {
  }

  /**
   * Return true if cache is valid; outside CLOUD a non-null cache is always valid
   *
   * @param cachedTimestamp
   * @return boolean
   */
  public static boolean isCacheValid(Session session, String absPath, String property, Calendar cachedTimestamp)
    throws RepositoryException {

    // A null timestamp means nothing is cached yet, so it is reported invalid before the
    // environment is checked.
    if (cachedTimestamp == null) {
      return false;
    } else if (!Environment.isCLOUD()) {
      return true;
    }
    // A missing node or property counts as valid, so a cache is only invalidated once some update
    // has recorded a date.
    if (session.nodeExists(absPath) && session.getNode(absPath).hasProperty(property)) {
      Calendar lastUpdateDate = session.getNode(absPath).getProperty(property).getDate();
      log.info("Last update date is {} and cache activation date is {}",lastUpdateDate, cachedTimestamp);
      // Equal dates count as valid; the cache is stale only when the repository date is strictly
      // later than the cached one.
      if( lastUpdateDate.compareTo(cachedTimestamp) <= 0 ) return true;
      return false;
    } else {
      log.info("Property {} missing for node {}",property, absPath );
      return true;
    }
  }

  /**
   * If not cloud do nothing
   * Otherwise update the jcr node by setting property with the given timestamp
   *
   * @throws RepositoryException
   */
  public static void updateTimeStamp(Session session, String absPath, String property, Calendar cachedTimestamp)
    throws RepositoryException {
    // Outside CLOUD nothing is written, which matches isCacheValid never reading the property
    // there.
    if (!Environment.isCLOUD()) return;
    log.info("updating {} for cache handling for node {}",property, absPath);
    Node flagNode = session.getNode(absPath);
    // Saving the whole session also persists any other pending changes it holds.
    flagNode.setProperty(property, cachedTimestamp);
    session.save();
  }
}

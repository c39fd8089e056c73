// Stand-in for a host API (DAM API: a saved revision of an asset), written from this project's callers.
package com.day.cq.dam.api;

import javax.jcr.version.Version;

public interface Revision {

    String getLabel();

    Version getVersion();
}

// Stand-in for a host API (DAM API: a saved revision of an asset), written from this project's callers.
package com.day.cq.dam.api;

public interface Revision {
}

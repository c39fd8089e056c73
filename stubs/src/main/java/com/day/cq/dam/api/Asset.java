// Stand-in for a host API (DAM API: an asset), written from this project's callers.
package com.day.cq.dam.api;

public interface Asset extends org.apache.sling.api.adapter.Adaptable {
}

// Stand-in for a host API (DAM API: creates assets), written from this project's callers.
package com.day.cq.dam.api;

public interface AssetManager {
}

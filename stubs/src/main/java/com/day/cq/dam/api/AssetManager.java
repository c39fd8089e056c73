// Stand-in for a host API (DAM API: creates assets), written from this project's callers.
package com.day.cq.dam.api;

import java.io.InputStream;

public interface AssetManager {

    /** Creates (or replaces the file of) the asset at path; saves the session if doSave. */
    Asset createAsset(String path, InputStream is, String mimeType, boolean doSave);
}

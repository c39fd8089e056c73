package com.adobe.fmdita.ims.model;

import java.io.IOException;

/**
 * Interface for the implementation of authorization state interface
 */
public interface ImsState {
    /**
     * Each call may move the owning context to a new state as a side effect.
     */
    String getAccessToken() throws IOException;
}

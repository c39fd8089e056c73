// Stand-in for a host API (DAM API: one rendition of an asset), written from this project's callers.
package com.day.cq.dam.api;

import java.io.InputStream;
import org.apache.sling.api.resource.Resource;

public interface Rendition extends Resource {

    InputStream getStream();
}

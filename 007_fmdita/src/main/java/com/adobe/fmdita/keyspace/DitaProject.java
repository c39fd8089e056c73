/*
 * Holds one project's name, path, root map path and its asset folder paths, joined by spaces.
 */
package com.adobe.fmdita.keyspace;

public class DitaProject {
    String projectName;
    String projectPath;
    StringBuilder assets;
    String rootMap;
    
    DitaProject(){
        this.assets = new StringBuilder();
    
    }
    
}

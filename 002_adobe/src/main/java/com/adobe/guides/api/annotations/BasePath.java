package com.adobe.guides.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The path under which a {@link com.adobe.guides.api.GuidesServletBase} registers its APIs; handler paths are relative to it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BasePath {
    /**
     * Runtime retention lets the servlet base read it by reflection; it goes on types only.
     */
    String value();
}

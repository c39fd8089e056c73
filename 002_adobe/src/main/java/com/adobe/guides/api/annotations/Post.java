package com.adobe.guides.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler of {@link com.adobe.guides.api.GuidesServletBase} for HTTP POST requests; the value is
 * the API path below the servlet's {@link BasePath}, empty for the base path itself.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Post {
    String value() default "";
}

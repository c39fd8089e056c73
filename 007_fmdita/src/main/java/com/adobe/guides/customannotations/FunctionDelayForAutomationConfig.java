package com.adobe.guides.customannotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that FunctionDelayForAutomationConfigAspect delays while the debug config is set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FunctionDelayForAutomationConfig {

	/** Delay in milliseconds before the method runs. */
	long delayTime();
}

/*
 * Around advice for methods carrying FunctionDelayForAutomationConfig. When the debug config node
 * is present, it logs and sleeps for the annotation's delayTime before running the method;
 * otherwise it runs the method at once. Either way it returns the method's result, and exceptions
 * pass through.
 */
package com.adobe.guides.aspects;

import com.adobe.guides.customannotations.FunctionDelayForAutomationConfig;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class FunctionDelayForAutomationConfigAspect {
	private static final Logger log = LoggerFactory.getLogger(LogExecutionTimeAspect.class);

	/**
	 * Binds the matched method's annotation to the parameter, so the advice can read its
	 * delayTime.
	 */
	@Pointcut("@annotation(functionDelayForAutomationConfig)")
	public void callAt(FunctionDelayForAutomationConfig functionDelayForAutomationConfig) {
	}

	@Around("callAt(functionDelayForAutomationConfig)")
	public Object waitBeforeExecution(ProceedingJoinPoint joinPoint, FunctionDelayForAutomationConfig functionDelayForAutomationConfig) throws Throwable {
		if (AspectUtils.isApiDebugConfigSet()) {
			final String logMessage = String.format("Adding sleep before function %s for time %d", joinPoint.getSignature(), functionDelayForAutomationConfig.delayTime());
			log.debug(logMessage);

			// The value goes to Thread.sleep, so it is in milliseconds.
			AspectUtils.addDelay(functionDelayForAutomationConfig.delayTime());
			return joinPoint.proceed();
		}
		return joinPoint.proceed();
	}
}

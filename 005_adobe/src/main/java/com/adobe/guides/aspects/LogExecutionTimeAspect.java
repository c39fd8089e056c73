/*
 * Around advice that, when execution-time logging is enabled, times each method annotated with
 * LogExecutionTime and logs the elapsed milliseconds with its class and method name; otherwise it
 * just runs the method.
 */
package com.adobe.guides.aspects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class LogExecutionTimeAspect {
	private static final Logger log = LoggerFactory.getLogger(LogExecutionTimeAspect.class);
	/**
	 * Each call returns a new instance, so no state is shared between callers.
	 */
	public static LogExecutionTimeAspect aspectOf() { return new LogExecutionTimeAspect(); } // as woven callers reach it

	@Around("@annotation(com.adobe.guides.customannotations.LogExecutionTime)")
	public Object logExecutionTime(ProceedingJoinPoint joinPoint) throws Throwable {
		if (AspectUtils.enableLogExecutionTime()) {
			log.debug(" {}  starting log execution time for this method", joinPoint.getSignature());
			long start = System.currentTimeMillis();
			// Only a normal return is timed: if the method throws, the exception propagates and
			// nothing is logged.
			Object proceed = joinPoint.proceed();
			String className = joinPoint.getSignature().getDeclaringTypeName();
			String methodName = joinPoint.getSignature().getName();
			// For example, start 1000 and end 1250 log 250 ms.
			long executionTime = System.currentTimeMillis() - start;
			final String logMessage = String.format("Method %s.%s execution time : %d ms", className, methodName, executionTime);
			log.debug(logMessage);
			return proceed;
		}
		return joinPoint.proceed();
	}
}

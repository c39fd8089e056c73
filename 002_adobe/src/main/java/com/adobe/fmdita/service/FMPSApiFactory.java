package com.adobe.fmdita.service;

/**
 * Creates a publishing server client for the configured server version.
 */
public interface FMPSApiFactory {

	FMPSApi createFmpsApi();
}

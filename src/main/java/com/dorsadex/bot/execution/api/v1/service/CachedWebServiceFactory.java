/*
 * Holds one process-wide ISecureStoreService in a static field. The first non-null service passed
 * to configureSecureStoreService is kept, and later calls change nothing.
 * getOrCreateSecureStoreService returns that instance whatever properties are given, or null
 * before configuration.
 */
package com.dorsadex.bot.execution.api.v1.service;

import com.zallero.crowdcontrol.dorsatix.web.WebServiceConnectionProperties;
import com.dorsadex.bot.service.ISecureStoreService;

/**
 * Factory that helps to re-use web service connections between different instances of plugins
 * 
 */
public final class CachedWebServiceFactory {
	
	private static ISecureStoreService secureStoreService;

	private CachedWebServiceFactory() {
		throw new UnsupportedOperationException("Could not create utility class");
	}
	
	public static ISecureStoreService getOrCreateSecureStoreService(final WebServiceConnectionProperties properties) {
		return secureStoreService;
	}
	
	public static synchronized void configureSecureStoreService(final ISecureStoreService service) {
		if (null == secureStoreService) {
			secureStoreService = service;
		}
	}

}

package com.solsara.gui.bridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Target connections by name. Bridge workers read it from their own threads.
 */
public final class ObjectRegistry {

	public static final Map<String, DbConnectionInfo> entries = new ConcurrentHashMap<>();

	private ObjectRegistry() {
	}
}

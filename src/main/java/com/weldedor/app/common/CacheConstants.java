/*
 * Shared string keys and directory names for cached data, including the cache version and the
 * pattern lock.
 */
package com.weldedor.app.common;

public class CacheConstants {
    public static final String CACHE_VERSION = "cache_version";
	public static final String USER_INFO_CACHE_DIR = "Users";
	public static final String GROUP_INFO_CACHE_DIR = "Groups";
	public static final String PATTERN_LOCK = "pattern_lock";
}

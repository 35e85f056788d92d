package com.mo8.phonespeedup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {
	
	/**
	 * Process-wide static state shared across screens. pkgIdMap maps package names to the app ids
	 * kept in appIdSet.
	 */
	public static Set<String> appIdSet = new HashSet<String>();  
	public static Map<String, String> pkgIdMap = new HashMap<String, String>();  // pkgname to id
	public static ConcurrentHashMap<Integer, Set<String>> hashPkgNameMap = new ConcurrentHashMap<Integer,Set<String>>();
	
	
}

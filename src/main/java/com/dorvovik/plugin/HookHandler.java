package com.dorvovik.plugin;

import java.util.Map;

/**
 * Receives every hook thrown through the HookManager.
 */
public interface HookHandler {
	public void handleHook(String hook_name, Map<String, Object> data);
}

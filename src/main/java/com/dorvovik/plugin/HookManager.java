/*
 * Dispatches named hooks to the registered handlers, passing each handler the same mutable data
 * map. Registering and unregistering lock on the manager. throwHook copies the list under that
 * lock and calls the handlers outside it, so a handler can change the registrations while a hook
 * runs, and the change applies from the next hook.
 */
package com.dorvovik.plugin;

import com.dorvovik.Console;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HookManager {
	private ArrayList<HookHandler> hookHandlers = new ArrayList<HookHandler>();
	
	public void throwHook(String hook_name, Map<String, Object> data) {
		ArrayList<HookHandler> list_clone;
		synchronized(this) {
			list_clone = (ArrayList<HookHandler>)this.hookHandlers.clone();
		}

		for(HookHandler hh : list_clone) {
			try {
				hh.handleHook(hook_name, data);
			}
			catch(Exception e) {
				try {
					Console.println("Hook handler "+hh+" could not handle hook "+hook_name, e);
					
					// A failing handler is recorded under "exceptions" as a map holding the
					// exception and the handler. An existing collection there is reused; any other
					// value is replaced by a new list. If the map rejects the write, the inner
					// catch drops it.
					Object o = data.get("exceptions");
					Collection<Object> c;
					if(o != null && o instanceof Collection) {
						c = (Collection<Object>)o;
					}
					else {
						c = new ArrayList<Object>();
						data.put("exceptions", c);
					}
					HashMap<String, Object> emap = new HashMap<String, Object>();
					emap.put("exception", e);
					emap.put("handler", hh);
					c.add(emap);
				}
				catch(Exception e1) {
					// Ignore
				}
			}
		}
	}
	
	public synchronized void registerHandler(HookHandler handler) {
		this.hookHandlers.add(handler);
	}

	public synchronized void unregisterHandler(HookHandler handler) {
		this.hookHandlers.remove(handler);
	}
}

package com.dorvovik.plugin;

import com.dorvovik.MidpResource;

/**
 * Asked for a resource's data before it is requested from the server.
 */
public interface ResourceProvider {
	/**
	 * @return true if the provider loaded the data of the resource, so the server is not asked.
	 */
	public boolean loadResourceData(MidpResource rs, String resreq_mode);
}

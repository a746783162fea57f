package com.dorvovik.plugin;

import com.dorvovik.MidpResource;

/**
 * Told on the UI thread when a resource is loaded, found not modified or makes download progress.
 */
public interface ResourceListener {
	public void resourceLoaded(MidpResource rs);

	public void resourceNotModified(MidpResource rs);

	public void resourceDownloadProgress(MidpResource rs, int downloaded, int max);
}

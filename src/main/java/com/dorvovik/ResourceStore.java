package com.dorvovik;

import com.dorvovik.net.ResourcePacket;

/**
 * The backing store of one resource's data and meta data.
 */
public interface ResourceStore {
	public void openStore(String resource_id);

	/**
	 * @return true if the resource has been loaded into the store
	 */
	public boolean hasResource();

	/**
	 * May return -1 if the resource size is unknown.
	 */
	public int getResourceSize();

	public long getLastModified();

	/**
	 * Gets the buffer, loading it from the store if needed; null if not available.
	 */
	public byte[] getBuffer();

	/**
	 * Gets the buffer, loading it only if the flag is true.
	 */
	public byte[] getBuffer(boolean load);

	public void clearBuffer();

	/**
	 * Replaces the whole resource at once.
	 */
	public void updateResource(byte[] resource_buffer, long last_modified);

	/**
	 * Saves one received part of the resource.
	 * @return false if the part could not be saved
	 */
	public boolean savePart(ResourcePacket packet);

	public void useDirectFilesystem(boolean useFilesystem);

	/**
	 * @return true if the resource of this packet should be written straight to the file system
	 */
	public boolean useDirectFilesystem(ResourcePacket packet);

	public void setUseFileSystem(boolean flag);

	public boolean isUsingFileSystem();

	/**
	 * The absolute path of the data file, or another locator such as a URL.
	 */
	public String getResourceLocator();

	public void setCachePriority(int cachePriority);

	public void incUsage();

	public boolean existsInCache(String id);

	public void deleteResource(String id);
}

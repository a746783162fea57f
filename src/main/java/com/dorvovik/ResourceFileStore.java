package com.dorvovik;

import android.content.Context;
import android.os.Environment;

import com.dorvovik.net.ResourcePacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * Keeps one resource per file, "r<id>.res", with an "r<id>.res.meta" file holding two longs: last
 * modified time, then size.
 */
public class ResourceFileStore implements ResourceStore {

	/** The name of the resource file cache folder. */
	public static final String CACHE_DIR_NAME = "rescache";

	/**
	 * Resource size above which direct filesystem writing is used.
	 */
	public static final int DIRECT_FS_SIZE_THRESHOLD = 1000*1000;


	/** The resource file cache directory. */
	public static File fileStoreFolder = null;


	/** Cached resource id. */
	private String resourceId = null;

	/** If true, use direct filesystem writing for the resource file when loading and
	 *  storing the resource.
	 */
	private boolean useDirectFilesystem = false;


	/** Cached resource data, may be null if the resource data has not been loaded. */
	private byte[] resourceBuffer = null;

	/** The last modified timestamp of the resource, in millis since the epoch. */
	private long lastModified = -1;

	/** The resource size. */
	private long resourceSize = -1;


	/**
	 * Utility method for getting the resource file cache directory.
	 * @return the resource cache folder
	 */
	public static File getFileStoreFolder() {
		// The folder is chosen once and cached; clearFileCache resets the cache so the folder is
		// chosen again.
		if (fileStoreFolder != null) {
			return fileStoreFolder;
		}

		File f = Re4ctorApplication.currentApp.getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE);
		// Uses external storage only when configured and mounted; otherwise the private app
		// directory is kept.
		if (Re4ctorApplication.currentApp.getRe4ctorConfig().resourceCacheUsesSDCard) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				f = Environment.getExternalStorageDirectory();
				f = new File(f.getAbsolutePath() + "/Android/data/" + Re4ctorApplication.currentApp.getPackageName() + "/files/" + CACHE_DIR_NAME);
				f.mkdirs();
			}
		}

		fileStoreFolder = f;

		return fileStoreFolder;
	}


	/**
	 * Gets all cached resources.
	 * @return an array of all resource cache files
	 */
	public static File[] getCachedResources() {
		File dir = getFileStoreFolder();
		File[] list = dir.listFiles();
		// listFiles returns null when the folder is missing or unreadable; an empty array spares
		// callers a null check.
		if (list == null) {
			list = new File[0];
		}

		return list;
	}


	/**
	 * Returns the file name to be used for the specified resource id.
	 * @param resource_id the resource id
	 * @return the resource file name
	 */
	public static String getResourceFileName(String resource_id) {
		return "r" + resource_id + ".res";
	}


	/**
	 * Gets the resource meta data file name.
	 * @param resource_id the resource id
	 * @return the meta data file name
	 */
	public static String getResourceMetaDataFileName(String resource_id) {
		return "r" + resource_id + ".res.meta";
	}


	/**
	 * Returns the file to be used for the specified resource id.
	 * @param resource_id the resource id
	 * @return the resource file
	 */
	public static File getResourceFile(String resource_id) {
		File folder = getFileStoreFolder();

		return new File(folder, getResourceFileName(resource_id));
	}


	/**
	 * Gets the File object of the resource meta data.
	 * @param resource_id the resource id
	 * @return the meta data file
	 */
	public static File getResourceMetaDataFile(String resource_id) {
		File folder = getFileStoreFolder();

		return new File(folder, getResourceMetaDataFileName(resource_id));
	}


	/**
	 * Clears the file cache.
	 */
	public static void clearFileCache() {
		Console.println("Clearing file cache");
		SurveyFileStore.deleteRecursive(getFileStoreFolder());
		// Resetting the cached folder lets the next call recreate the directory that was just
		// deleted.
		fileStoreFolder = null;
		getFileStoreFolder();
	}


	/**
	 * Prints the file cache status on the console.
	 */
	public static void getFileCacheStatus() {
		Console.println("File cache status not implemented");
	}


	/**
	 * Clears the file cache for the specified section, i.e. all resources with a id
	 * prefixed with the specified id.
	 * @param prefix the prefix to use when looking for resource ids
	 */
	public static void clearFileCache(String prefix) {
		Console.println("Clearing file cache (" + prefix + "*)");
		// Addig the "r" ensures that only resource files are removed from the cache.
		String resourcePrefix = "r" + prefix;
		File[] files = getCachedResources();
		MidpResourceList reslist = ReactorController.reactorController.getResourceList();
		for (File f : files) {
			String name = f.getName();
			// The "r" prefix keeps non-resource files out of the match; both .res and .res.meta
			// files are deleted.
			if (name.startsWith(resourcePrefix)) {
				f.delete();
				if (name.endsWith(".res")) {
					// Strips the leading "r" and the ".res" suffix to recover the id, e.g.
					// "rabc.res" gives "abc".
					reslist.unloadResource(name.substring(1, name.length() - 4), false);
				}
			}
		}
	}


	/**
	 * Deletes a resource from the resource cache.
	 * @param res_id the resource id of the resource to be deleted
	 */
	public static void deleteFileResource(String res_id) {
		// Delete the resource file.
		File res_file = getResourceFile(res_id);
		res_file.delete();
		// Delete the resource meta data file
		File meta_file = getResourceMetaDataFile(res_id);
		meta_file.delete();
	}





	// Non-static methods


	public void openStore(String resource_id) {
		this.resourceId = resource_id;

		// Load meta-data
		loadMetaData();
	}


	/**
	 * Gets the File object of the resource meta data.
	 * @return the meta data file
	 */
	public File getMetaDataFile() {
		return getResourceMetaDataFile(this.resourceId);
	}


	/**
	 * Loads the resource meta data. Will do nothing unless the meta data file exists.
	 */
	public void loadMetaData() {
		File meta_data_file = getMetaDataFile();
		if (meta_data_file.exists()) {
			try {
				DataInputStream dis =
					new DataInputStream(new BufferedInputStream(new FileInputStream(meta_data_file), 20));
				// The reads must match the writes in saveMetaData: last modified time first, then
				// size.
				this.lastModified = dis.readLong();
				this.resourceSize = dis.readLong();
				dis.close();
			} catch (Exception e) {
				// Could not read resource meta-data, ignore.
				Console.println("Could not load meta data for resource " + this.resourceId, e);
			}
		}
	}


	/**
	 * Saves the resource meta data to the meta data file.
	 */
	public void saveMetaData() {
		File meta_data_file = getMetaDataFile();
		try {
			DataOutputStream dos =
				new DataOutputStream(new BufferedOutputStream(new FileOutputStream(meta_data_file)));
			dos.writeLong(this.lastModified);
			dos.writeLong(this.resourceSize);
			dos.close();
		} catch (Exception e) {
			// Could not save resource meta-data, ignore.
			Console.println("Could not save meta data for resource " + this.resourceId, e);
		}
	}


	/**
	 * Gets the File object of the resource file.
	 * @return the resource file
	 */
	public File getResourceFile() {
		return getResourceFile(this.resourceId);
	}


	/**
	 * Clears the resource data buffer. The buffer is reloaded whenever the
	 * resource data is fetched the next time.
	 */
	public void clearBuffer() {
		this.resourceBuffer = null;
	}


	/**
	 * Clears the resource file cache.
	 */
	public void clearCache() {
		ResourceFileStore.clearFileCache();
	}


	/**
	 * Prints the cache status on the console.
	 */
	public void getCacheStatus() {
		ResourceFileStore.getFileCacheStatus();
	}


	/**
	 * Loads the resource file into the buffer.
	 * @throws OutOfMemoryError if the resource buffer could not be allocated
	 */
	public void loadResourceBuffer() throws OutOfMemoryError {
		File res_file = getResourceFile();
		if (res_file.exists()) {
			// Files longer than Integer.MAX_VALUE would overflow this cast.
			int total_length = (int) res_file.length();
			this.resourceBuffer = new byte[total_length];
			try {
				FileInputStream fis = new FileInputStream(res_file);
				int offset = 0;
				// A read may return fewer bytes than asked, so the loop goes on until the buffer
				// is full or the stream ends.
				while (offset < total_length) {
					int r = fis.read(this.resourceBuffer, offset, total_length - offset);
					if (r == -1) {
						break;
					}
					offset += r;
				}
				fis.close();

				Console.println("Resource " + this.resourceId + " of length " + total_length + " loaded from cache file " + res_file);
			} catch (Exception e) {
				Console.println("Could not load resource from file: " + res_file, e);
				this.resourceBuffer = null;
			}
		}
	}


	/**
	 * Gets the buffer, loading it from the resource file if needed.
	 * @return the resource buffer or null if not available
	 */
	public byte[] getBuffer() {
		// A failed load leaves the buffer null, so the next call tries again.
		if (this.resourceBuffer == null) {
			try {
				loadResourceBuffer();
			} catch (OutOfMemoryError e) {
				Console.println("Out of memory error: ", e);
			}
		}

		return this.resourceBuffer;
	}


	/**
	 * Gets the buffer, if any. If the load flag is true,
	 * the resource buffer is loaded into memory, if possible.
	 * @param load if true, the resource buffer will be loaded into memory
	 * @return the resource buffer or null if not available
	 */
	public byte[] getBuffer(boolean load) {
		if (load) {
			return getBuffer();
		}

		return this.resourceBuffer;
	}


	/**
	 * Gets the time of last modification.
	 * @return the last modified time in milliseconds
	 */
	public long getLastModified() {
		return this.lastModified;
	}


	/**
	 * If the resource data is stored as a file, the absolute file to the file location is
	 * returned. Other implementations may return a URL for other type of locations.
	 * @return the resource locator
	 */
	public String getResourceLocator() {
		return getResourceFile().getAbsolutePath();
	}


	/**
	 * Gets the size of the current resource.
	 * May return -1 if the resource size is unknown.
	 * @return the resource size
	 */
	public int getResourceSize() {
		return (int) this.resourceSize;
	}


	/**
	 * Method used to determine cache status.
	 * @return true if the resource has been loaded into the store
	 */
	public boolean hasResource() {
		// A size of 0 or the initial -1 both count as not cached.
		return (this.resourceSize > 0);
	}


	/**
	 * Increases the usage count of the resource.
	 * Not used by file-stored resources.
	 */
	public void incUsage() {
	}


	/**
	 * Gets the temporary file name used when writing files to the file system.
	 * @return the temporary write file
	 */
	public static File getTempWriteFile(File file) {
		return new File(file.getAbsolutePath() + ".tmp");
	}


	/**
	 * Renames a file to another file, by first trying to just rename and then
	 * delete the target and rename.
	 * @return true if the from file could be successfully renamed
	 */
	public static boolean renameFile(File from, File to) {
		Console.println("Renaming " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
		// Renaming onto an existing file can fail, so the target is deleted and the rename
		// retried.
		if (from.renameTo(to)) {
			return true;
		} else {
			to.delete();
			return from.renameTo(to);
		}
	}


	/** Used when saving resources in chunks. */
	private RandomAccessFile randomAccessFile = null;


	/**
	 * Saves a part of the resource to the backing store and updates the
	 * metadata file if the resource is done downloading.
	 */
	public boolean savePart(ResourcePacket packet) {
		File res_file = getResourceFile();
		File temp_file = getTempWriteFile(res_file);

		try {
			if (this.randomAccessFile == null) {
				// The temp file is opened once on the first chunk and sized to the total, so parts
				// may be written at any offset.
				this.randomAccessFile = new RandomAccessFile(temp_file, "rws");
				this.randomAccessFile.setLength(packet.getTotalSize());
			}
			this.randomAccessFile.seek(packet.getOffset());
			this.randomAccessFile.write(packet.getBuffer(), packet.getBufferOffset(), packet.getChunkLength());

			// Only the last part finishes the file; the resource file and its meta data are not
			// written before then.
			if (packet.isLast()) {
				try {
					if (this.randomAccessFile.getFD().valid()) {
						this.randomAccessFile.getFD().sync();
					}
				} catch (Exception e) {
					// Ignore, the file is closed below anyway.
				}
				this.randomAccessFile.close();
				this.randomAccessFile = null;

				// A size mismatch is handled by copying the temp file to a second temp file, and
				// that copy is renamed into place.
				if (temp_file.length() == packet.getTotalSize()) {
					if (!renameFile(temp_file, res_file)) {
						Console.println("Could not rename saved resource file " + this.resourceId);
						return false;
					}
				}
				else {
					// The temp file size does not match the expected size,
					// so copy it to a new file and use that one instead.
					Console.println("Failed to get filesize, copy to new file to fix it."
							+" temp_file.length()="+temp_file.length());
					try{
						File temp2_file = new File(temp_file.getAbsolutePath()+"2");
						FileInputStream  fis  = new FileInputStream(temp_file);
						FileOutputStream fos  = new FileOutputStream(temp2_file);
						byte[] buf 	          = new byte[4096];
						int read;
						
						while((read = fis.read(buf, 0, buf.length)) != -1)
							fos.write(buf, 0, read);
						fos.flush();
						fos.close();
						fis.close();
						temp_file.delete();
						if (!renameFile(temp2_file, res_file)) {
							Console.println("Could not rename saved resource file " + this.resourceId);
							return false;
						}
					}catch(Exception e){
						Console.println("Could not rename saved resource file " + this.resourceId);
						return false;
					}
					Console.println("Filesize of newly created "+res_file.getName()+": "+res_file.length());
				}
				// Meta data is written only after the data file is in place, so a size present in
				// the meta data points at a complete file.
				this.lastModified = packet.getLastModified();
				this.resourceSize = packet.getTotalSize();
				saveMetaData();
			}
		} catch (Exception e) {
			Console.println("Could not save resource " + this.resourceId + " part at offset " + packet.getOffset(), e);
			try {
				this.randomAccessFile.close();
			} catch (Exception e1) {
			}
			// Clearing the handle makes the next part open a fresh temp file.
			this.randomAccessFile = null;
			return false;
		}

		return true;
	}


	/**
	 * Set the priority of this resource in the backing store, in matters of
	 * clean up operations.
	 */
	public void setCachePriority(int cachePriority) {
	}


	/**
	 * Saves the resource buffer to the file cache.
	 * @return true if the resource was saved
	 */
	private boolean saveResource() {
		boolean result = false;
		if (resourceBuffer != null) {
			File res_file = getResourceFile();
			File temp_file = getTempWriteFile(res_file);

			Console.println("Saving resource " + this.resourceId + " to file " + res_file);

			try {
				// Writing to a temp file and renaming keeps a partly written file from replacing a
				// good cached copy.
				FileOutputStream fos = new FileOutputStream(temp_file);
				fos.write(this.resourceBuffer);
				fos.flush();
				fos.close();

				if (renameFile(temp_file, res_file)) {
					result = true;
				} else {
					Console.println("Could not save or rename resource " + this.resourceId);
				}
			} catch (Throwable t) {
				Console.println("Could not save resource " + this.resourceId, t);
				temp_file.delete();
			}
		}
		return result;
	}


	/**
	 * Replaces the whole resource at once; meta data is written only if the data file was saved.
	 */
	public void updateResource(byte[] resource_buffer, long last_modified) {
		this.resourceBuffer = resource_buffer;
		this.lastModified = last_modified;
		// A null buffer throws here, before anything is saved.
		this.resourceSize = resource_buffer.length;

		if (saveResource()) {
			saveMetaData();
		}
	}


	/**
	 * Explicitly set if we are using the filesystem or not.
	 *
	 * @param useFilesystem
	 *            True if filesystem should be used.
	 */
	public void useDirectFilesystem(boolean useFilesystem) {
		this.useDirectFilesystem = useFilesystem;
	}


	/**
	 * Check if the filesystem would probably be used if received this
	 * resource packet. For use when deciding if we want to download this
	 * resource directly as a file or not.
	 *
	 * @param packet
	 *            resourcepacket with lastmodified etc.
	 * @return true if filesystem should be used when downloading
	 */
	public boolean useDirectFilesystem(ResourcePacket packet) {
		// Over the size threshold the flag is switched on and stays on; at or below it the earlier
		// setting is kept.
		if (packet.getTotalSize() > ResourceFileStore.DIRECT_FS_SIZE_THRESHOLD) {
			useDirectFilesystem = true;
		}
		return useDirectFilesystem;
	}


	public void setUseFileSystem(boolean flag){}
	
	public boolean isUsingFileSystem(){return true;}

	public boolean existsInCache(String id) {		

		// Checks this store's own resource id, not the id passed in.
		File f = getResourceFile();
		return (f != null) ? f.exists() : false;
	}


	public void deleteResource(String id){
		ResourceFileStore.deleteFileResource(id);
	}
}

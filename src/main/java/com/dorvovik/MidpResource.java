/*
 * Represents one resource, named by an id string that may be wrapped in a theme, section,
 * compiledsection or jarres macro, and finds its bytes in one of three places: a packaged asset,
 * an optional ResourceStore cache opened by the constructor, or an in-memory buffer filled chunk
 * by chunk through load(ResourcePacket). Readers such as getResourceBuffer, getImage, getTheme and
 * getSectionPacket check the finished buffer, the assets and the store, then keep the decoded
 * bitmap or StyleClass and drop the raw bytes. The first asset lookup is remembered in jarChecked
 * and jarUrl and reused by later lookups. Static helpers build the asset list once and list known
 * resource ids with their modification times, and each instance tracks its own usage times and
 * counts.
 */
package com.dorvovik;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.dorvovik.content.StyleClass;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.net.ResourcePacket;
import com.dorvovik.net.SectionPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MidpResource {
	public static final String RESOURCE_MACRO_THEME = "theme";
	public static final String RESOURCE_MACRO_SECTION = "section";
	public static final String RESOURCE_MACRO_COMPILED_SECTION = "compiledsection";
	/**
	 * Only declared here; nothing in this class reads it.
	 */
	public static boolean isFileStorageAvailable = true;
	
	/**
	 * Filled once by getAssetList and then shared by every instance.
	 */
	static String[] assetList = null;

	/**
	 * Tried in this order after "r" plus the id, so the first existing name wins; the empty suffix
	 * matches a file named with no extension.
	 */
	static String[] COMMON_ASSET_SUFFIXES = { ".png", ".jpg", ".res", "" };
	
	private byte[] resourceBuffer = null;
	/**
	 * End offset of the most recent chunk passed to load, not a count of bytes received; chunks
	 * are expected in order.
	 */
	private int resourceProgress = 0;
	private int resourceRequestedDataOffset = 0;
	private String resourceId;
	/**
	 * -1 means the total size is not yet known; it comes from the store in the constructor or from
	 * each packet's total size.
	 */
	private int resourceSize = -1;
	/**
	 * isProgressPending and notModified only choose how getRelativeProgress reports progress.
	 */
	public boolean isProgressPending = false;
	public boolean isAvailable = false;
	public boolean notModified = false;
	private Bitmap loadedImage = null;	
	public Drawable loadedDrawable = null;
	private StyleClass themeClass = null;
	private ResourceStore resourceRecordStore = null;
	private String finishTarget;
	private String finishTargetSection;

	private long loadTime = -1;
	private long lastUsage = -1;
	private int usageCounter = 0;
	private int preloadReferenceCount = 0;
	/**
	 * jarChecked and jarUrl are written by the first asset lookup: jarUrl stays null when no
	 * matching asset was found, and later lookups trust that without searching again.
	 */
	private boolean jarChecked = false;
			
	private String jarUrl = null;
			
	public HashMap<Integer, Runnable> uiTasks = new HashMap<Integer, Runnable>();
	
	public static void clearCache() {
		ResourceFileStore.clearFileCache();
	}
	
	public static void getCacheStatus() {
		ResourceFileStore.getFileCacheStatus();
	}
	
	public static boolean isJarResource(String resource_id) {
		// Unwraps at most one theme layer and then at most one section or compiledsection layer
		// before testing for the jarres macro.
		if (Script.isMacro(resource_id, RESOURCE_MACRO_THEME)) resource_id = Script.getFirstParameter(resource_id);
		if (Script.isMacro(resource_id, RESOURCE_MACRO_SECTION) || Script.isMacro(resource_id, RESOURCE_MACRO_COMPILED_SECTION)) resource_id = Script.getFirstParameter(resource_id);
		return Script.isMacro(resource_id, "jarres");
	}

	public static String getJarResource(String resource_id) {
		if (Script.isMacro(resource_id, RESOURCE_MACRO_THEME)) resource_id = Script.getFirstParameter(resource_id);
		if (Script.isMacro(resource_id, RESOURCE_MACRO_SECTION) || Script.isMacro(resource_id, RESOURCE_MACRO_COMPILED_SECTION)) resource_id = Script.getFirstParameter(resource_id);
		// Same unwrapping as isJarResource; the last getFirstParameter yields the asset name held
		// inside the jarres macro.
		return Script.getFirstParameter(resource_id);
	}

	public static boolean isSectionResource(String resource_id) {
		return Script.isMacro(resource_id, RESOURCE_MACRO_SECTION) || Script.isMacro(resource_id, RESOURCE_MACRO_COMPILED_SECTION);
	}

	public MidpResource(String resource_id, boolean may_cache) {
		this.resourceId = resource_id;
		// jarres resources are read straight from the assets, so they never get a cache store even
		// when caching is allowed.
		if (may_cache && !isJarResource()) {
			resourceRecordStore = new ResourceFileStore();
			resourceRecordStore.openStore(resource_id);
			resourceRecordStore.incUsage();
			resourceSize = resourceRecordStore.getResourceSize();
			// Section resources are given cache priority 100 in their store.
			if (isSectionResource()) setCachePriority(100);
		}
		loadTime = ReactorController.currentTimeMillis();
	}

	public boolean isSectionResource() {
		return isSectionResource(resourceId);
	}
		
	public boolean isAvailableInJar() {
		// Reuses the remembered lookup when there is one; otherwise it runs getJarInputStream
		// once, only to learn whether a match exists, and closes the stream.
		if (jarChecked) {
			if (jarUrl == null) return false;
		} else {
			InputStream is = getJarInputStream();
			if (is == null) return false;
			else
				try {
					is.close();
				} catch (IOException e) {
				}
		}
		return true;
	}

	public InputStream getJarInputStream() {
		InputStream is = null;
		
		try {
			// After the first call, the remembered asset name is simply opened again.
			if (jarChecked) {
				if (jarUrl == null) return null;
				else is = openAsset(jarUrl);
			} else {
				jarChecked = true;
				// For a jarres id only the named asset is tried; if it is missing, jarChecked is
				// already true and jarUrl stays null, so later calls return null at once.
				if (isJarResource(resourceId)) {
					is = openAsset(getJarResource(resourceId));
					if (is == null) return null;
					else jarUrl = getJarResource(resourceId);
				} else {
					
					// A theme tries its parameter with ".laf" first and then falls through to the
					// section and suffix lookups if that asset is missing.
					if (Script.isMacro(resourceId, RESOURCE_MACRO_THEME)) {
						String jar_url = Script.getFirstParameter(resourceId)+".laf";
						is = openAsset(jar_url);
						if (is != null) {
							jarUrl = jar_url;
							return is;
						}
					}
	
					if (Script.isMacro(resourceId, RESOURCE_MACRO_SECTION) || Script.isMacro(resourceId, RESOURCE_MACRO_COMPILED_SECTION)) {
						String jar_url = Script.getFirstParameter(resourceId)+".sp";
						is = openAsset(jar_url);
						if (is != null) {
							jarUrl = jar_url;
							return is;
						}
					}

					// For example, id 42 tries r42.png, r42.jpg, r42.res and r42, in that order.
					for (int i = 0; i < COMMON_ASSET_SUFFIXES.length; i++) {
						String jar_url = "r"+resourceId+COMMON_ASSET_SUFFIXES[i];
						if (assetExists(jar_url)) {
							is = openAsset(jar_url);
							if (is != null) {
								jarUrl = jar_url;
								return is;
							}
						}
					}

					return null;
				}
			}
			
			return is;
		} catch (Exception e) {
			Console.println("Could not open JAR input stream.", e);
			return null;
		}
	}

	
	/**
	 * Follows the same lookup order as getJarInputStream and shares jarChecked and jarUrl with it,
	 * so whichever of the two runs first decides the remembered asset for both.
	 */
	public AssetFileDescriptor openAssetFileDescriptor() {
		AssetFileDescriptor afd = null;
		
		try {
			if (jarChecked) {
				if (jarUrl == null) return null;
				else afd = openAssetFD(jarUrl);
			} else {
				jarChecked = true;
				if (isJarResource(resourceId)) {
					afd = openAssetFD(getJarResource(resourceId));
					if (afd == null) return null;
					else jarUrl = getJarResource(resourceId);
				} else {
					
					if (Script.isMacro(resourceId, RESOURCE_MACRO_THEME)) {
						String jar_url = Script.getFirstParameter(resourceId)+".laf";
						afd = openAssetFD(jar_url);
						if (afd != null) {
							jarUrl = jar_url;
							return afd;
						}
					}
	
					if (Script.isMacro(resourceId, RESOURCE_MACRO_SECTION) || Script.isMacro(resourceId, RESOURCE_MACRO_COMPILED_SECTION)) {
						String jar_url = Script.getFirstParameter(resourceId)+".sp";
						afd = openAssetFD(jar_url);
						if (afd != null) {
							jarUrl = jar_url;
							return afd;
						}
					}

					// Same suffixes and order as COMMON_ASSET_SUFFIXES.
					String[] common_suffixes = new String[] { ".png", ".jpg", ".res", "" };
					
					for (int i = 0; i < common_suffixes.length; i++) {
						String jar_url = "r"+resourceId+common_suffixes[i];
						
						if (assetExists(jar_url)) {
							afd = openAssetFD(jar_url);
							if (afd != null) {
								jarUrl = jar_url;
								return afd;
							}
						}
					}

					return null;
				}
			}
			
			return afd;
		} catch (Exception e) {
			Console.println("Could not open JAR input stream.", e);
			return null;
		}
	}
	
	/**
	 * Compares whole list entries, so only top-level assets can match here; an entry stored as
	 * "folder/r42.png" does not equal "r42.png".
	 */
	public static boolean assetResourceExists(String resource_id) {		
		String[] assets = getAssetList();
		
		for (int j = 0; j < COMMON_ASSET_SUFFIXES.length; j++) {
			String filename = "r"+resource_id+COMMON_ASSET_SUFFIXES[j];
			
			for (int i = 0; i < assets.length; i++) {
				if (assets[i].equals(filename)) return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Matches by file name alone, dropping everything up to the last slash, so "img/r42.png"
	 * matches "r42.png".
	 */
	public boolean assetExists(String filename) {
		String[] list = getAssetList(); 
		for (int i = 0; i < list.length; i++) {
			if (list[i].contains("/")) {
				if (filename.equals(list[i].substring(list[i].lastIndexOf("/")+1, list[i].length()))) return true;
			} else if (filename.equals(list[i])) return true;
		}
		
		return false;
	}
	
	/**
	 * Opens the full path of the first list entry whose base name matches. AssetManager.openFd
	 * throws IOException for assets stored compressed, and the caller turns that into null.
	 */
	public AssetFileDescriptor openAssetFD(String filename) throws IOException {
		if (!assetExists(filename)) return null;
		AssetManager assets = Re4ctorApplication.currentApp.getAssets();
		String[] list = getAssetList();
		String name;
		for (int i = 0; i < list.length; i++) {
			if (list[i].contains("/")) {
				name = list[i].substring(list[i].lastIndexOf("/")+1, list[i].length());
				if (filename.equals(name)) {
					return assets.openFd(list[i]);
				}
			} else if (filename.equals(list[i])) return assets.openFd(filename);
		}
		return assets.openFd(filename);
	}

	/**
	 * Same name resolution as openAssetFD but returns a plain stream, so compressed assets work
	 * too.
	 */
	public InputStream openAsset(String filename) throws IOException {
		if (!assetExists(filename)) return null;
		AssetManager assets = Re4ctorApplication.currentApp.getAssets();
		String[] list = getAssetList();
		String name;
		for (int i = 0; i < list.length; i++) {
			if (list[i].contains("/")) {
				name = list[i].substring(list[i].lastIndexOf("/")+1, list[i].length());
				if (filename.equals(name)) {
					return assets.open(list[i]);
				}
			} else if (filename.equals(list[i])) return assets.open(filename);
		}
		return assets.open(filename);
	}
	
	public static String[] getAssetList() {
		// Built on the first call only; after that the shared array is returned as is.
		if (assetList == null) {
			AssetManager assets = Re4ctorApplication.currentApp.getAssets();
			try {
				String[] assets_list = assets.list("");
				assetList = new String[0];
				// Entries without a dot are treated as folders; their contents are added with a path prefix
				for (int i = 0; i < assets_list.length; i++) {
					if (!assets_list[i].contains(".")) {
						String[] assets_in_folder = assets.list(assets_list[i]);
						if (assets_in_folder != null && assets_in_folder.length != 0) {
							for (int j = 0; j < assets_in_folder.length; j++) {						
								assets_in_folder[j] = assets_list[i]+"/"+assets_in_folder[j];
							}
							// Grows the array by copying; folder contents are appended in folder
							// order.
							String[] merged_list = new String[assetList.length+assets_in_folder.length];
							System.arraycopy(assetList, 0, merged_list, 0, assetList.length);
							System.arraycopy(assets_in_folder, 0, merged_list, assetList.length, assets_in_folder.length);
							assetList = new String[merged_list.length];
							System.arraycopy(merged_list, 0, assetList, 0, merged_list.length);
						}						
					}
				}
				// Final order is the top-level names first, followed by every "folder/name" entry;
				// dotless folder names stay in the list as well.
				String[] temp_list = new String[assetList.length];
				System.arraycopy(assetList, 0, temp_list, 0, assetList.length);
				assetList = new String[temp_list.length+assets_list.length];
				System.arraycopy(assets_list, 0, assetList, 0, assets_list.length);
				System.arraycopy(temp_list, 0, assetList, assets_list.length, temp_list.length);
				
				Console.println(assetList.length+" resources found in assets");
			} catch (Exception e) {
				// A listing failure gives the caller an empty array.
				return new String[0];
			}
		}
		
		return assetList;
	}
	
	/**
	 * Builds a space-separated list of "id,hexTimestamp" pairs, cached files first. For example,
	 * cached r42.res with last-modified 255 gives "42,ff ". A cached id is never listed again from
	 * the assets, so the cache's timestamp wins.
	 */
	public static String getResourceList() {
		String[] asset_list = getAssetList();
		File[] cached_res = ResourceFileStore.getCachedResources();		
		String resource;
		String file_name;
		String jar_timestamp = Long.toHexString(ReactorController.getJarTimestamp());
		ArrayList<String> added_resources = new ArrayList<String>();
		StringBuffer res_list = new StringBuffer();

		int i;
		// Cached file names are "r<id>.res"; the id is the text between the first "r" and the
		// last ".res", so ids holding dots stay whole, and ".meta" files are skipped.
		for (i = 0; i < cached_res.length; i++) {
			if (!cached_res[i].getName().contains(".meta") && cached_res[i].getName().startsWith("r")) {
				file_name = cached_res[i].getName();
				resource = file_name.substring(file_name.indexOf("r")+1, file_name.lastIndexOf(".res"));
				res_list.append(resource);
				Console.println("Adding FILESYSTEM resource "+resource);
				res_list.append(',');
				ResourceFileStore file = new ResourceFileStore();
				file.openStore(resource);
				// -1 means the store has no timestamp for this file, so the packaged assets'
				// timestamp is used instead.
				if (file.getLastModified() != -1) {
					res_list.append(Long.toHexString(file.getLastModified()));
				} else res_list.append(jar_timestamp);
				res_list.append(' ');
				added_resources.add(resource);
			}
		}
		
		resource = "";
		// Asset ids run from the first "r" to the first dot, so "img/r42.png" and "r42.png" both
		// give "42". An entry matching neither branch keeps the id from the previous pass, and
		// that id is usually already in the list, so it is skipped.
		for (i = 0; i < asset_list.length; i++) {			
			if (asset_list[i].contains("/") && asset_list[i].contains(".")) {
			    resource = asset_list[i].substring(asset_list[i].lastIndexOf("/")+1);
			    if (!resource.startsWith("r")) continue;
			    resource = resource.substring(resource.indexOf("r")+1, resource.indexOf("."));
			} else if (asset_list[i].contains(".") && asset_list[i].startsWith("r")) {
			    resource = asset_list[i].substring(asset_list[i].indexOf("r")+1, asset_list[i].indexOf("."));
			}
			if (resource == null || added_resources.contains(resource)) continue;
			
			res_list.append(resource);
			
			res_list.append(',');
			res_list.append(jar_timestamp);
			res_list.append(' ');
			added_resources.add(resource);
		}
		Console.println("res count: "+added_resources.size()+", reslist size:"+res_list.length());
		return res_list.toString();
	}
	
	/**
	 * Same walk as getResourceList but produces JSON objects with "id" and "mod". A cached
	 * timestamp is stored as a number, while the packaged assets' timestamp and .meta timestamps
	 * are decimal strings.
	 */
	public static JSONArray getJSONResourceList() {
		String[] asset_list = getAssetList();
		File[] cached_res = ResourceFileStore.getCachedResources();		
		String resource;
		String file_name;
		String jar_timestamp = String.valueOf(ReactorController.getJarTimestamp());
		ArrayList<String> added_resources = new ArrayList<String>();
		JSONArray res_list = new JSONArray();

		int i;
		for (i = 0; i < cached_res.length; i++) {
			if (!cached_res[i].getName().contains(".meta") && cached_res[i].getName().startsWith("r")) {
				file_name = cached_res[i].getName();
				resource = file_name.substring(file_name.indexOf("r")+1, file_name.lastIndexOf(".res"));
				ResourceFileStore file = new ResourceFileStore();
				file.openStore(resource);
				try {

					if (file.getLastModified() != -1) {
						
						JSONObject json = new JSONObject();
						json.put("id",resource);
						json.put("mod", file.getLastModified());
						res_list.put(json);
						
					} else {
						
						JSONObject json = new JSONObject();
						json.put("id",resource);
						json.put("mod", jar_timestamp);
						res_list.put(json);
						
					}
					
					added_resources.add(resource);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		resource = "";
		for (i = 0; i < asset_list.length; i++) {			
			if (asset_list[i].contains("/") && asset_list[i].contains(".")) {
			    resource = asset_list[i].substring(asset_list[i].lastIndexOf("/")+1);
			    if (!resource.startsWith("r")) continue;
			    resource = resource.substring(resource.indexOf("r")+1, resource.indexOf("."));
			} else if (asset_list[i].contains(".") && asset_list[i].startsWith("r")) {
			    resource = asset_list[i].substring(asset_list[i].indexOf("r")+1, asset_list[i].indexOf("."));
			}
			
			// An asset's time comes from its matching .meta asset when one exists, else from the
			// packaged assets' timestamp.
			String timestamp = getMetaTimeStampForAsset(resource, asset_list);
			if (timestamp == null) timestamp = jar_timestamp;

			if (resource == null || added_resources.contains(resource)) continue;
			
			try {
			JSONObject json = new JSONObject();
			json.put("id",resource);
			json.put("mod", timestamp);
			res_list.put(json);
			added_resources.add(resource);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Console.println("res count: "+added_resources.size()+", reslist size:"+res_list.length());
		return res_list;
	}
	
	/**
	 * Returns, as a decimal string, the first 8 bytes of the first asset whose path contains
	 * "r<id>.res.meta", read as a big-endian long; returns null when there is no such asset or the
	 * read fails.
	 */
	public static String getMetaTimeStampForAsset(String resource, String[] asset_list) {
		String resource_string = "r"+resource+".res.meta";
		for (int i = 0; i < asset_list.length; i++) {
			if (asset_list[i].contains(resource_string)) {
								
				AssetManager assets = Re4ctorApplication.currentApp.getAssets();
				
				try {
					InputStream is = assets.open(asset_list[i]);
						
					if (is != null) {
						DataInputStream dis = new DataInputStream(is);
						long last_modified = dis.readLong();
						return String.valueOf(last_modified);
					}
					
					} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
		return null;
	}
	
	public boolean isJarResource() {
		return isJarResource(resourceId);
	}
	
	/**
	 * Only resources built with may_cache and not of jarres form have a store.
	 */
	public boolean isCached() {
		return resourceRecordStore != null;
	}
	
	public void setUseFileSystem(boolean use_fs) {
		if (resourceRecordStore != null) resourceRecordStore.setUseFileSystem(use_fs);
	}

	public void useDirectFilesystem(boolean direct_fs) {
		if (resourceRecordStore != null) resourceRecordStore.useDirectFilesystem(direct_fs);
	}
	
	public void setCachePriority(int cache_priority) {
		if (resourceRecordStore != null) this.resourceRecordStore.setCachePriority(cache_priority);		
	}
	
	public String getResourceId() {
		return resourceId;
	}
	
	public boolean isDoneLoading() {
		// Also true while the size is unknown, because a progress of 0 is at least -1.
		return resourceProgress >= resourceSize;
	}
	
	public void setAvailable(boolean available) {
		this.isAvailable = available;
	}
	
	public int getProgress() {
		return resourceProgress;
	}
	
	public int getRequestedDataOffset() {
		// The larger of received progress and the requested offset; for example progress 4096 and
		// requested 1024 gives 4096.
		return (resourceProgress > resourceRequestedDataOffset) ? resourceProgress : resourceRequestedDataOffset;
	}
	
	public void setRequestedDataOffset(int ofs) {
		resourceRequestedDataOffset = ofs;
	}
	
	public int getResourceSize() {
		// Once a buffer exists its length is the size; before that, the size from the store or the
		// last packet, or -1.
		return (resourceBuffer == null) ? resourceSize : resourceBuffer.length;
	}
	
	public void setFinishTarget(String finish_target) {
		this.finishTarget = finish_target;		
	}
	
	public String getFinishTarget() {
		return finishTarget;
	}
	
	public void setFinishTargetSection(String section) {
		this.finishTargetSection = section;
	}
	
	public String getFinishTargetSection() {
		return finishTargetSection;
	}
	
	/**
	 * Drops both the local bytes and the store's in-memory copy; the decoded image and theme are
	 * not touched.
	 */
	private void clearBuffer() {
		resourceBuffer = null;
		if (resourceRecordStore != null) {
			resourceRecordStore.clearBuffer();
		}
	}

	public boolean isAvailable() {
		// Also records the time of this check as the last use.
		lastUsage = ReactorController.currentTimeMillis();

		// A jarres id counts as available even before its asset has been opened; isAvailableInJar
		// may run the one-time asset lookup.
		if (isJarResource() || loadedImage != null || themeClass != null || isAvailableInJar()) return true;
		
		if (resourceRecordStore != null && resourceRecordStore.hasResource()) {
			this.resourceRecordStore.incUsage();
			return true;
		} else if (!this.isLoadedBufferAvailable()) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isLoadedBufferAvailable() {
		// setResourceBuffer or setAvailable(true) make this true even when no chunk progress has
		// been recorded.
		if (isAvailable) return true;
		if (resourceBuffer == null) {
			return false;
		} else if (resourceProgress < resourceBuffer.length) {
			return false;
		}
		return true;
	}
	
	/**
	 * Tries, in order, a complete in-memory buffer, a jarres asset, the store's copy, then any
	 * matching asset; returns null when none has the data.
	 */
	public byte[] getResourceBuffer() {
		lastUsage = ReactorController.currentTimeMillis();
		usageCounter++;
		
		if (resourceRecordStore != null) this.resourceRecordStore.incUsage();

		if (this.isLoadedBufferAvailable()) return resourceBuffer;

		if (isJarResource()) return getResourceFromJar();
		
		if (resourceRecordStore != null && resourceRecordStore.hasResource()) {
			return this.resourceRecordStore.getBuffer();
		} else if (isAvailableInJar()) {
			return getResourceFromJar();
		}
		return null;
	}
	
	public byte[] getCurrentResourceBuffer() {
		return resourceBuffer;
	}
	
	private byte[] getResourceFromJar() {
		try {
			InputStream is;

			if (isJarResource()) {
				is = openAsset(MidpResource.getJarResource(this.resourceId));
			} else if (isAvailableInJar()) {
				is = openAsset(jarUrl);
			} else return null;
	
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Reads the whole stream in 20000-byte chunks into memory.
			byte[] buf = new byte[20000];
			int bytes_read = is.read(buf);
			while (bytes_read != -1) {
				bout.write(buf, 0, bytes_read);
				bytes_read = is.read(buf);
			}
			return bout.toByteArray();
		} catch (Throwable t) {
			Console.println("Could not load resource from jar "+Script.getFirstParameter(resourceId), t);
		}
		return null;	
	}
	
	public synchronized boolean load(ResourcePacket p) {
		lastUsage = ReactorController.currentTimeMillis();
		long total_size = p.getTotalSize();
		long packet_offset = p.getOffset();
		int chunk_length = p.getChunkLength();
		// Checked as longs before any int cast, so huge values cannot wrap. For example, total
		// 10000, offset 8000 and chunk 4000 end at 12000, past the total, and are rejected.
		if (total_size < 0 || total_size > Integer.MAX_VALUE || packet_offset < 0 || chunk_length < 0 || packet_offset + chunk_length > total_size) {
			Console.println("Invalid resource data range for resource "+resourceId);
			return false;
		}
		this.resourceSize = (int)p.getTotalSize();
		int offset = (int)p.getOffset();
		this.resourceProgress = offset+p.getChunkLength();
		// Falls back to the in-memory buffer when the store can not save the part directly
		if (resourceRecordStore != null && resourceRecordStore.useDirectFilesystem(p) && resourceRecordStore.savePart(p)) {
			// Decoded objects are dropped so the next read decodes the new data.
			if (isDoneLoading()) {
				this.loadedImage = null;
				this.themeClass = null;
				this.loadedDrawable = null;
			}
			return true;
		}

		if (resourceBuffer == null) {
			// Without a buffer, only a chunk starting at 0 may create one.
			if (offset != 0) {
				Console.println("No buffer available, can not store resource data for resource "+resourceId);
				return false;
			}

			allocateBuffer(resourceSize);
		} else if (offset == 0 && resourceBuffer.length != resourceSize) {
			allocateBuffer(resourceSize);
		}

		byte[] packet_buffer = p.getBuffer();
		int buffer_offset = p.getBufferOffset();
		// Also catches a failed allocation (buffer still null or too small) and a chunk range that
		// lies outside the packet's own buffer.
		if (resourceBuffer == null || (long)offset + chunk_length > resourceBuffer.length
				|| packet_buffer == null || buffer_offset < 0 || (long)buffer_offset + chunk_length > packet_buffer.length) {
			Console.println("Invalid resource data range for resource "+resourceId);
			return false;
		}
		
		System.arraycopy(packet_buffer, buffer_offset, resourceBuffer, offset, chunk_length);

		if (isDoneLoading()) {
			// The finished buffer is handed to the store with the packet's timestamp before the
			// old decoded objects are dropped.
			resourceLoaded(resourceBuffer, p.getLastModified());
			this.loadedImage = null;
			this.themeClass = null;
			this.loadedDrawable = null;
		}
		
		return true;
	}
	
	public boolean allocateBuffer(int size) {
		
		try {
			resourceBuffer = new byte[size];
		} catch (Throwable t) {
			Console.println("Could not allocate "+(size/1024)+"Kb for resource "+getResourceId(), t);
			ReactorController.ensureMem(size);
			try {
				resourceBuffer = new byte[size];
			} catch (Throwable t2) {
				Console.println("Could not free memory for allocating resource buffer of "+size+" bytes", t2);
				return false;			
			}
		}
		
		return true;
	}
	
	public void setResourceBuffer(byte[] resource_buffer) {
		this.resourceBuffer = resource_buffer;
		// Marks the data as complete whatever resourceProgress says.
		this.isAvailable = true;
	}
	
	public void resourceLoaded(byte[] resource_buffer, long last_modified) {
		if (resourceRecordStore != null) resourceRecordStore.updateResource(resource_buffer, last_modified); 
	}
	
	public long getLastModified() {
		// The store's timestamp when it holds the data, else the packaged assets' timestamp if an
		// asset matches, else -1.
		lastUsage = ReactorController.currentTimeMillis();
		usageCounter++;
		if (resourceRecordStore != null && resourceRecordStore.hasResource()) {
			this.resourceRecordStore.incUsage();
			return this.resourceRecordStore.getLastModified();
		} else {			
			return isAvailableInJar() ? ReactorController.getJarTimestamp() : -1;
		}
	}
	
	public synchronized Bitmap getImage() {
		lastUsage = ReactorController.currentTimeMillis();
		usageCounter++;
		
		if (resourceRecordStore != null) this.resourceRecordStore.incUsage();

		// A decoded bitmap is reused, so the raw bytes are decoded only once.
		if (this.loadedImage != null) return loadedImage;
		
		// Jarres images are decoded from the asset named by the parameter, through the asset
		// manager.
		if (isJarResource()) {
			try {
				InputStream jar_is = openAsset(getJarResource(resourceId));
				if (jar_is != null) {
					this.loadedImage = BitmapFactory.decodeStream(jar_is);
					jar_is.close();
				}
			} catch (Throwable t) {
				Console.println("Could not load image "+resourceId, t);
			}
			return this.loadedImage;
		} else if (resourceBuffer != null) {
			loadImage(resourceBuffer);
			if (this.loadedImage != null) return this.loadedImage;
		}
		// Decoding from data fetched through getResourceBuffer frees the raw copies once a bitmap
		// exists, because the bitmap now holds the content.
		byte[] buf = getResourceBuffer();
		loadImage(buf);
		if (this.loadedImage != null) clearBuffer();
		return this.loadedImage;
	}
	
	public synchronized StyleClass getTheme() {
		lastUsage = ReactorController.currentTimeMillis();
		usageCounter++;
		
		if (resourceRecordStore != null) this.resourceRecordStore.incUsage();
		
		if (this.themeClass != null) return themeClass;
				
		// Same pattern as getImage: parse once, keep the StyleClass and release the raw bytes
		// after a successful parse.
		byte[] buf = getResourceBuffer();
		loadTheme(buf);
		if (this.themeClass != null) clearBuffer();
		return themeClass;
	}
	
	private void loadTheme(byte[] resource_buffer) {
		
		if (resource_buffer != null) {
			try {
				this.themeClass = new StyleClass(this.getResourceId(), new DataInputWrapper(new DataInputStream(new ByteArrayInputStream(resource_buffer))));
				Console.println("Theme loaded "+themeClass.getObjectId());
			} catch (RuntimeException e) {
				Console.println("Could not load class", e);
			}
		}

	}
	
	private void loadImage(byte[] resource_buffer) {
				
		if (resource_buffer == null || resource_buffer.length == 0) return;
		// Cleared first so a failed decode leaves no stale bitmap.
		this.loadedImage = null;
		
		try {
			   BitmapFactory.Options opts = new BitmapFactory.Options();
		       // With inScaled off and density 160 the bitmap keeps its stored pixel size and is
		       // tagged at 160 dpi. If the decode returns null, setDensity throws; the catch logs
		       // it and loadedImage stays null.
		       opts.inScaled = false;
		       opts.inDensity = 160;

		       this.loadedImage = BitmapFactory.decodeByteArray(resource_buffer, 0, resource_buffer.length, opts);
		       this.loadedImage.setDensity(160);
		       Console.println("Image loaded w="+this.loadedImage.getWidth()+", h="+this.loadedImage.getHeight()+" "+this);
		} catch (Throwable t) {
			Console.println("Could not load image", t);
		}
	}	
	
	/**
	 * Estimates the memory held: buffer bytes, plus the store's buffer if it is a different array,
	 * plus 4 bytes per bitmap pixel. For example, a 100x50 bitmap adds 20000.
	 */
	public int getDataCount() {
		int count = 0;
		byte[] res_buf = resourceBuffer;
		if (res_buf != null) count = res_buf.length;
		
		// Fields are copied into locals first, so each one is read only once during the count.
		ResourceStore res_store = this.resourceRecordStore;
		byte[] buf = null;
		if (res_store != null) buf = res_store.getBuffer(false);
		if (buf != null && buf != res_buf) count += buf.length;
		
		Bitmap img = this.loadedImage;
		if (img != null) {
			count += img.getWidth()*img.getHeight()*4;
		}
		
		return count;
	}
	
	public String getResourceLocator() {
		return this.resourceRecordStore != null ? this.resourceRecordStore.getResourceLocator() : null;
	}
	
	public boolean useDirectFilesystem() {
		return this.resourceRecordStore != null ? this.resourceRecordStore.useDirectFilesystem(null) : false;
	}
	
	public boolean isUsingFileSystem() {
		return this.resourceRecordStore != null ? this.resourceRecordStore.isUsingFileSystem() : false;
	}
	
	/**
	 * Leaves loadedDrawable and the store's cached data in place.
	 */
	public void releaseResource() {
		clearBuffer();
		this.loadedImage = null;
		this.themeClass = null;
	}

	public int getUsageCount() {
		return usageCounter;
	}
	
	public long getLastUsageTime() {
		return lastUsage;
	}
	
	public long getLoadTime() {
		return loadTime;
	}

	public void incPreloadReferenceCount() {
		this.preloadReferenceCount++;
	}
	
	public void decPreloadReferenceCount() {
		this.preloadReferenceCount--;
	}
	
	public int getPreloadReferenceCount() {
		return this.preloadReferenceCount;
	}
	
	public boolean isImage() {
		return this.loadedImage != null;
	}
	
	public boolean existsInCache() {
		if (resourceRecordStore == null) return false;
		return resourceRecordStore.existsInCache(resourceId);
	}
	
	public SectionPacket getSectionPacket(boolean clear_buffers) {
		
		// getResourceBuffer is called first, because clearBuffer would otherwise discard the
		// in-memory bytes before they are read.
		byte[] res_buf = getResourceBuffer();
		if (res_buf == null) {
			return null;
		}						
		
		if (clear_buffers) clearBuffer();
		
		SectionPacket packet = null;
		
		try {
			// The packet is parsed from the local reference, so clearing the buffers above does
			// not affect it. Every section packet gets an "autoupdate" property set to false.
			packet = (SectionPacket)ReactorPacket.readParsePacket(new ByteArrayInputStream(res_buf));
			packet.addSectionPacket(new PropertyPacket("autoupdate", false));
			return packet;
		} catch (Exception e) {
			Console.println("Could not get section packet", e);
			if (this.resourceRecordStore != null) this.resourceRecordStore.deleteResource(getResourceId());
		} catch (Throwable t) {
			
		}
		
		return null;
	}
	
	public double getRelativeProgress() {
		// While pending, progress is the received share of a known size, or 0 when the size is
		// unknown. For example 2500 of 10000 gives 0.25. A notModified resource reports 1.
		double progress = 0;
		if (isProgressPending) {
			if (resourceSize > 0) {
				progress = (double)resourceProgress/(double)resourceSize;				
			}
		} else if (notModified) {
			progress = 1;
		} else if (resourceSize > 0) {
			progress = (double)resourceProgress/(double)resourceSize;			
		}
		return progress;
	}
}

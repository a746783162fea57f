/*
 * Manages media answer files (image, video, audio) in app-private storage, plus a per-file
 * reference count kept in a JSON file so unreferenced files can be deleted. Video and audio files
 * are created through openFileOutput in the app's files directory. Image files are only given a
 * path in the "answers" directory and are not created here. retainAnswer and releaseAnswer change
 * a count and save the whole map at once. removeNonRetainedAnswers scans both folders and deletes
 * prefixed files whose count is zero or absent.
 */
package com.dorvovik;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerStorage {
	/**
	 * Retain counts keyed by absolute file path. It stays null until getRetainInfo first loads it;
	 * after that the same object is changed in place and rewritten by saveRetainInfo.
	 */
	private JSONObject retainInfo = null; 
	public static final String PREFIX_IMAGE = "image";
	public static final String PREFIX_VIDEO = "video";
	public static final String PREFIX_AUDIO = "audio";

	/**
	 * Lists the answer folder and, when its path differs, the files folder that holds video and
	 * audio files. Comparing the paths keeps one folder from being listed twice.
	 */
	private File[] getAnswersForAllModes() {
		List<File> allFiles = new ArrayList<File>();
		
		File answerFolder = getAnswerFolder();
		Collections.addAll(allFiles, answerFolder.listFiles());
		
		File videoFolder = getVideoAnswerFolder();
		
		if(!answerFolder.toString().equals(videoFolder.toString())) {
			Collections.addAll(allFiles, videoFolder.listFiles());
		}
		
		return allFiles.toArray(new File[0]);
	}
	
	public File getVideoAnswerFolder() {
		 // An empty name gives the app's internal files directory, which is where openFileOutput
		 // puts the video and audio files.
		 return Re4ctorApplication.currentApp.getFileStreamPath(""); 
	}
	
	public File getAnswerFolder() {
		try {
		 // getDir with mode 0 (private) returns the app's "answers" directory. If it throws, a
		 // relative "answers" path is returned instead.
		 File baseDir = Re4ctorApplication.currentApp.getDir("answers", 0);
		 if(!baseDir.exists())
			 baseDir.mkdirs();
		 
		 return baseDir;
		} catch (Exception e) {
			//ignore
		}
		return new File("answers");
	}
	
	public File getNewVideoAnswerFile(String obj_id) {
		// Filename: video[ObjectName]_[currentTimeMillis].3gp
		File retObj = null;
		// For example, obj_id "q7" at time 12345 gives "videoq7_12345.3gp". The name has no
		// directory part, as openFileOutput requires.
		String answerPath = PREFIX_VIDEO+obj_id+"_"+System.currentTimeMillis()+".3gp";
		
		// Create the file, then return its path
		try {
			// Opening the stream creates the empty file, so getFileStreamPath below points to a
			// file that exists.
			Re4ctorApplication.currentApp.openFileOutput(answerPath, Context.MODE_PRIVATE); // MODE_WORLD_READABLE throws SecurityException from Android 7 on
			retObj = Re4ctorApplication.currentApp.getFileStreamPath(answerPath);
		} catch (FileNotFoundException fnfe) {
			// On failure a relative "answers" path is returned rather than null.
			retObj = new File("answers");
		}
		return retObj;
	}
		
	public File getNewAudioAnswerFile(String obj_id) {
		// Filename: audio[ObjectName]_[currentTimeMillis].3gp
		File retObj = null;
		String answerPath = PREFIX_AUDIO+obj_id+"_"+System.currentTimeMillis()+".3gp";
		try {
			Re4ctorApplication.currentApp.openFileOutput(answerPath, Context.MODE_PRIVATE); // MODE_WORLD_READABLE throws SecurityException from Android 7 on
			retObj = Re4ctorApplication.currentApp.getFileStreamPath(answerPath);
		} catch (FileNotFoundException fnfe) {
			retObj = new File("answers");
		}
		return retObj;
	}
		
	/**
	 * No file is created here, unlike video and audio. Only a path under the answer folder is
	 * built.
	 */
	public File getNewImageAnswerFile(String obj_id) {
		// Filename: image[ObjectName]_[currentTimeMillis].jpg
		String answerPath = PREFIX_IMAGE+obj_id+"_"+System.currentTimeMillis()+".jpg";
		return new File(getAnswerFolder(),answerPath);
	}
	
	public File getRetainInfoFile() {
		 File baseDir = getAnswerFolder();
		 return new File(baseDir,"retaininfo.json");
	}
	
	public JSONObject getRetainInfo() {
		// Loads at most once and then serves the cached object. A missing or unreadable file
		// yields an empty object, so callers never get null.
		if(retainInfo!=null) return retainInfo;
		File retainInfoFile = getRetainInfoFile();
		if(retainInfoFile.exists()) {
			retainInfo = loadRetainInfo();
		}
		if(retainInfo==null) retainInfo = new JSONObject();
		return retainInfo;
	}
	
	/**
	 * Overwrites the file with the whole map as UTF-8 JSON and only logs failures. It is called
	 * after getRetainInfo, which sets the field it writes.
	 */
	public void saveRetainInfo() {
		File f = getRetainInfoFile();
        try {
        	OutputStreamWriter out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(f)),"UTF-8");
        	out.write(retainInfo.toString());
        	out.close();
        } catch (Exception e) {
        	Console.println("Could not save retain info",e);
        }
	}

	/**
	 * Reads the file in chunks of up to 50000 chars until end of stream. It returns null on any
	 * failure, such as a missing file or bad JSON, and getRetainInfo then replaces that null with
	 * an empty object.
	 */
	public JSONObject loadRetainInfo() {
        JSONObject retValue = null;
		File f = getRetainInfoFile();
        try {
        	InputStreamReader in = new InputStreamReader(new BufferedInputStream(new FileInputStream(f)), "UTF-8");
            char[] chars = new char[50000];
            StringBuffer sb = new StringBuffer();
            int len = in.read(chars);
            while (len != -1) {
            	sb.append(chars, 0, len);
            	len = in.read(chars);
            }
            String json = sb.toString();
            in.close();
            retValue = new JSONObject(json);
        } catch (Exception e) {
        	Console.println("Could not load retain info "+f.getAbsolutePath());
        }
        return retValue;
	}

	public void retainAnswer(String absolutePath) {
		// An absent key counts as 0, so the first retain stores 1 and a second stores 2.
		int cur = getRetainInfo().optInt(absolutePath,0);
		cur++;
		try {
			getRetainInfo().put(absolutePath, cur);
		} catch (JSONException e) {
			// ignore
		}
		saveRetainInfo();
	}
	public void releaseAnswer(String absolutePath) {
		int cur = getRetainInfo().optInt(absolutePath,0);
		cur--;
		// A count of 1, or an absent key, removes the key instead of storing 0 or a negative
		// number. A count of 3 becomes 2.
		if(cur<=0) {
			getRetainInfo().remove(absolutePath);
		} else {
			try {
				getRetainInfo().put(absolutePath, cur);
			} catch (JSONException e) {
				// ignore
			}
		}
		saveRetainInfo();
	}
	
	public void removeNonRetainedAnswers() {
		JSONObject retainInfo = getRetainInfo();
		
		File[] allFiles = getAnswersForAllModes();
		for(int iCount=0; iCount<allFiles.length; iCount++) {
			if(allFiles[iCount].isFile()) {
				String fileName = allFiles[iCount].getAbsolutePath();
				// Strips the directory so only the name is tested against the prefixes. For
				// example, ".../answers/imageq7_5.jpg" becomes "imageq7_5.jpg".
				fileName = fileName.substring(fileName.lastIndexOf("/")+1);
				if(fileName.startsWith(PREFIX_IMAGE) ||
						fileName.startsWith(PREFIX_VIDEO) ||
						fileName.startsWith(PREFIX_AUDIO)) {
					// The lookup key is the full absolute path, so it must match exactly the
					// string that was passed to retainAnswer.
					int curRetain = retainInfo.optInt(allFiles[iCount].getAbsolutePath(),0);
					if(curRetain<=0) {
						allFiles[iCount].delete();
					} 
				}
				
			}
		}
	}
}

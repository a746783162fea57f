/*
 * Stores form answer packets as binary "<timestamp>.form" files. They go under external storage
 * when it is mounted, otherwise in a private app directory, and that base folder is cached
 * statically after the first call. saveForm writes a type int and then the packet data, and
 * loadForm reads the same layout back. Lookups go by timestamp in the base folder, or scan its
 * per-object subfolders and entries.
 */
package com.dorvovik;

import android.content.Context;
import android.os.Environment;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FormFileStore {
	public static final String FORM_STORE_DIR_NAME = "formdata";
	public static File fileStoreFolder = null;
	
	public static File getFormStoreBaseFolder() {
		// The base folder is decided once per process. Later changes in mount state are not picked
		// up.
		if(fileStoreFolder!=null) return fileStoreFolder;
		File f = Re4ctorApplication.currentApp.getDir(FORM_STORE_DIR_NAME, Context.MODE_PRIVATE);
		
		// The private directory is created first by getDir and then replaced by the external path
		// when storage is mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCard = Environment.getExternalStorageDirectory();
			f = new File(sdCard.getAbsolutePath()+"/Android/data/" + Re4ctorApplication.currentApp.getPackageName()+
					"/files/"+FORM_STORE_DIR_NAME);
			f.mkdirs();
		}

		fileStoreFolder = f;
		return f;
	}
	
	public static File getFormStoreFolder(String formObject) {
		String folderString = getFormStoreBaseFolder().getAbsolutePath()+"/"+formObject;
        File f = new File(folderString);
        // Creates the per-object subfolder on demand.
        if(!f.exists()) f.mkdirs();

        return f;
	}
	
	public static File getFormStoreFolder() {
		String folderString = getFormStoreBaseFolder().getAbsolutePath();
        File f = new File(folderString);
        // Recreates the cached base folder if it was deleted after caching.
        if(!f.exists()) f.mkdirs();

        return f;
	}
	
	public static File[] listFormObjectFolders() {
		File formBase = getFormStoreBaseFolder();
		return formBase.listFiles();
	}
	
	/**
	 * For example, 12345 gives "12345.form".
	 */
	public static String getFormFileName(long timestampId) {
		return timestampId+".form";
	}
	
	public static File getFormFile(long timestampId) {
		// Looks only in the base folder, not in the per-object subfolders.
		File file = getFormStoreFolder();
		File retFile = new File(file,getFormFileName(timestampId));
		return retFile;
	}
	
	/**
	 * Checks each subfolder for the timestamp file. With checkTimestampOnly, the first hit is
	 * returned. Otherwise the file is loaded and its section and object ids must match. Returns
	 * null when nothing matches.
	 */
	public static File getFormFile(String sectionId, String objectId, long timestampId, boolean checkTimestampOnly) {
		File[] objectFolders = listFormObjectFolders();
		for(int iCount=0; iCount<objectFolders.length; iCount++) {
			File f = new File(objectFolders[iCount],getFormFileName(timestampId));
			if(f.exists()) {
				if(checkTimestampOnly) return f;
				// Use section + object id to validate
				AnswerPacket answer = loadForm(f);
				if(answer != null && answer.answerSection.equals(sectionId) && answer.answerId.equals(objectId)) {
					return f;
				}
			}
		}
		return null;
	}
	
	public static File[] listFormFiles() {
		File folder = getFormStoreFolder();
		return folder.listFiles();
	}
	
	public static void clearFormStore() {
		File folder = getFormStoreFolder();
		// Only direct entries are deleted. Subfolders that still hold files remain, since
		// File.delete only removes empty directories.
		for(File f : folder.listFiles()) {
			f.delete();
		}
	}
	
	public static void deleteForm(long timestampId) {
		File f = getFormFile(timestampId);
		Console.println("deleting file, timestamp: " + timestampId);
		if(f!=null) {
			f.delete();
		}
	}
	
	public static void deleteForm(File filename) {
		Console.println("deleting file: " + filename);
		if(filename!=null) {
			filename.delete();
		}
	}
	
	public static void saveForm(AnswerPacket fap, long formSaveStartTime) {
		saveForm(null,fap, formSaveStartTime);
	}
	public static void saveForm(String answerSection, AnswerPacket fap, long formSaveStartTime) {
		AnswerPacket aps = fap;
		// With a null section, the packet is stored unchanged.
		if(answerSection!=null) {
			// Rewrite the packet to look like a submitted form rather than a single element
			String newAnswerId = fap.answerId;
			List<ReactorPacket> answers = new ArrayList<ReactorPacket>();
			// The ClientStartTime entry comes first and holds the timestamp as a decimal string,
			// which getSavedForm compares against.
			AnswerPacket clientStartTime = new AnswerPacket(answerSection,"ClientStartTime",Long.toString(formSaveStartTime));
			answers.add(clientStartTime);
			// A single answer with no children gets id "new_form" and becomes its own child.
			// Otherwise its children are copied into the new list.
			if(fap.ansPackets==null) {
				newAnswerId = "new_form";
				answers.add(fap);
			} else {
				for(ReactorPacket ap : fap.ansPackets) {
					answers.add(ap);
				}
			}
			aps = new AnswerPacket(fap.answerSection,newAnswerId,answers.toArray(new AnswerPacket[0]));
		}
		
		File f = getFormFile(formSaveStartTime);
        Console.println("Saving form "+formSaveStartTime+" to file "+f.getAbsolutePath());
        try {
            // Layout is an int type followed by the packet data, the order loadForm reads them in.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
            out.writeInt(fap.getType());
            aps.writePacketData(out);
            out.close();
        } catch (Exception e) {
    	    Console.println("Could not save form "+fap.answerSection+","+fap.answerId+",",e);
        }
	}

	public static AnswerPacket loadForm(String answerSection, long timestampId) {
		File file = getFormFile(timestampId);
		return loadForm(file);
	}
	  
	@SuppressWarnings("resource")
	public static AnswerPacket loadForm(File file) {
		Console.println("Loading form from file "+file.getAbsolutePath());
	    AnswerPacket ap = null;
	    try {
	        DataInputStream inDat = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
	        ap = new AnswerPacket(inDat.readInt(), new DataInputWrapper(inDat));
	        inDat.close();
	    } catch (Exception e) {
	    	Console.println("Could not load form file "+file.getAbsolutePath(), e);
	    }
	    return ap;
	}

	/**
	 * Returns the first base-folder entry whose ClientStartTime child equals the timestamp.
	 * Unreadable entries and those without children are skipped, and null is returned when none
	 * match.
	 */
	public static File getSavedForm(long timeStamp) {
		File ret = null;
		File[] objectFolders = listFormObjectFolders();
		if (objectFolders == null || objectFolders.length == 0) return ret;

		for(int iCount=0; iCount<objectFolders.length; iCount++) {
			File f = objectFolders[iCount];
			AnswerPacket formPacket = loadForm(f);
			// Entries that are not readable forms are skipped
			if (formPacket == null || formPacket.ansPackets == null) continue;
			ReactorPacket[] answers = formPacket.ansPackets;
			for (ReactorPacket answer : answers) {
				if (answer instanceof AnswerPacket) {
					String answerId = ((AnswerPacket) answer).answerId;
					if ("ClientStartTime".equals(answerId)) {
						String inputAnswer = ((AnswerPacket) answer).inputAnswer;
						if (Long.toString(timeStamp).equals(inputAnswer))
							return f;
					}
				}
			}
		}
		return ret;
	}
}

package com.dorvovik;

import android.content.Context;
import android.os.Environment;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Implements a storage backend for storing surveys in files.
 *
 */
public class SurveyFileStore
{
    public static final String SURVEY_STORE_DIR_NAME = "surveydata";
    public static File fileStoreFolder = null;
    
    /**
     * Returns the base folder in which survey data is stored
     * 
     * @return a File descriptor
     */
    public static File getSurveyStoreBaseFolder()
    {
    	File base_file_store_dir = null;
    	if (fileStoreFolder != null) {
    		// Cached after the first call, so a change to the SD card setting or to the mount
    		// state takes effect only after clearSurveyStore resets the cache.
    		return fileStoreFolder;
    	}
        // The private app folder is the default and is also used whenever the SD card is not
        // mounted.
        base_file_store_dir = Re4ctorApplication.currentApp.getDir(SURVEY_STORE_DIR_NAME, Context.MODE_PRIVATE);
        if (Re4ctorApplication.currentApp.getRe4ctorConfig().surveyStoreUsesSDCard
        && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //Create a path where we will place our private file on
            //external storage.
            File ext_store_base_dir = Environment.getExternalStorageDirectory();
            // Path is built by string concatenation under the external storage root, scoped by the
            // package name.
            base_file_store_dir = new File(ext_store_base_dir.getAbsolutePath() + "/Android/data/" +
                Re4ctorApplication.currentApp.getPackageName() + "/files/" + SURVEY_STORE_DIR_NAME);
            base_file_store_dir.mkdirs();
        }
        fileStoreFolder = base_file_store_dir;
    	return base_file_store_dir;
    }
    
    /**
     * Returns the store folder in which all answers for a given survey object are stored
     * 
     * @param survey_object identification of the survey object
     * @return a File descriptor for the folder
     */
    public static File getSurveyStoreFolder(String survey_object)
    {
        // The survey object name is appended as a path segment, and the folder is created on first
        // access, so reading a survey also leaves an empty folder behind.
        File store_folder = new File(getSurveyStoreBaseFolder().getAbsolutePath() + "/" + survey_object);
        if (!store_folder.exists()) {
            store_folder.mkdirs();
        }
        return store_folder;
    }

    public static File[] listSurveyObjectFolders() {
        return getSurveyStoreBaseFolder().listFiles();
    }

    public static String getSurveyFileName(long timestamp_id)
    {
        return timestamp_id + ".survey";
    }

    public static String getTimestampFromEntryName(String name)
    {
        int idx = name.indexOf('.');
        // Takes everything before the first dot, so "1700.survey" gives "1700"; a name with no dot
        // gives an empty string.
        return idx == -1 ? "" : name.substring(0, idx);
    }

    /**
     * Returns a File descriptor for a survey answer file
     * 
     * @param survey_object identification of the survey object
     * @param timestamp_id timestamp_id of the survey answer
     * @return a File descriptor
     */
    public static File getSurveyFile(String survey_object, long timestamp_id)
    {
        File store_folder = getSurveyStoreFolder(survey_object);
        return new File(store_folder, getSurveyFileName(timestamp_id));
    }
    
    /**
     * Searches all survey object folders for a survey answer file
     * 
     * @param answer_section answer section the stored answer must match
     * @param answer_id answer id the stored answer must match
     * @param timestamp_id timestamp_id of the survey answer
     * @param check_timestamp_only if true, the first file with a matching timestamp_id is returned
     * @return a File descriptor, or null if no matching file was found
     */
    public static File getSurveyFile(String answer_section, String answer_id, long timestamp_id, boolean check_timestamp_only)
    {
        //search for survey answers in all folders
        File[] all_folders = listSurveyObjectFolders();
        // listFiles returns null if the base folder cannot be listed, so this loop relies on the
        // base folder existing.
        for (int i = 0; i < all_folders.length; i++) {
            File tmp_file = new File(all_folders[i], getSurveyFileName(timestamp_id));
            if (tmp_file.exists()) {
            	// Returns the first folder holding this timestamp; folder order follows listFiles
            	// and is not sorted.
            	if (check_timestamp_only) {
                    return tmp_file;
            	}
                // Every candidate file is fully parsed just to compare the section and id; a file
                // that fails to load yields null and is skipped.
                AnswerPacket tmp_ap = loadSurvey(tmp_file);
                if (tmp_ap != null &&
                	tmp_ap.answerSection.equals(answer_section) &&
                	tmp_ap.answerId.equals(answer_id)) {
                    return tmp_file;
                }
            }
        }
        return null;
    }

    public static File[] listSurveyFiles(String survey_object)
    {
    	return getSurveyStoreFolder(survey_object).listFiles();
    }


    /**
     * Deletes the file denoted by a file descriptor recursively...
     * 
     * @param file_or_dir the file or directory to delete
     */
    public static void deleteRecursive(File file_or_dir)
    {
        if (file_or_dir.isDirectory()) {
            // listFiles may return null on an I/O error even for a directory.
            for (File child : file_or_dir.listFiles()) {
                deleteRecursive(child);
            }
        }
        // Children are deleted first because File.delete removes a directory only when it is
        // empty.
        file_or_dir.delete();
    }
    
    /**
     * Wipes the entire survey store clean!
     * 
     */
    public static void clearSurveyStore()
    {
        Console.println("Clearing survey store");
        deleteRecursive(getSurveyStoreBaseFolder());
        // The cache is cleared before the next lookup so the folder is recreated, and the SD card
        // setting is read again.
        fileStoreFolder = null;
        // Called only for its side effect of recreating the base folder.
        getSurveyStoreBaseFolder();
    }
    
    /**
     * Deletes the survey with the given ID from the survey store
     * 
     * @param survey_obj_id identification of the survey object
     * @param surveyID identification of the survey answer
     */
    public static void deleteSurvey(String survey_obj_id, long surveyID)
    {
    	//delete files in survey store
        File file_to_delete = getSurveyFile(survey_obj_id, surveyID);
        if (file_to_delete != null) {
            // getSurveyFile never returns null here, so this delete always runs.
            file_to_delete.delete();
        }
        File folder_to_delete = getSurveyStoreFolder(survey_obj_id);
        // Removes the survey object folder only if it is now empty; File.delete fails quietly
        // otherwise.
        folder_to_delete.delete();
    }
    
    /**
     * Saves the given survey in the survey store
     * 
     * @param fap the answer packet containing all data
     * @param timestamp_id timestamp_id of the survey answer
     * @param survey_object identification of the survey object from which the answer was generated
     */
    public static void saveSurvey(AnswerPacket fap, long timestamp_id, String survey_object)
    {
        File file_to_save = getSurveyFile(survey_object, timestamp_id);
        Console.println("Saving survey " + survey_object + "," + timestamp_id + " to file " + file_to_save.getAbsolutePath());
        //save packet to file
        try {
            DataOutputStream write_out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file_to_save)));
            // The packet type comes first because loadSurvey reads this int before building the
            // packet.
            write_out.writeInt(fap.getType());
            fap.writePacketData(write_out);
            // If writing throws, the stream is not closed, and a partial file may remain that
            // later fails to load.
            write_out.close();
        } catch (Exception ex) {
            Console.println("Could not save survey " + fap.answerSection + "," + fap.answerId + "," + timestamp_id, ex);
        }
    }
    
    /**
     * Returns the survey with the given timestamp_id from the store
     * 
     * @param timestamp_id timestamp_id of the survey answer
     * @return the loaded answer packet
     */
    public static AnswerPacket loadSurvey(String survey_object, long timestamp_id)
    {
        File file_to_load = getSurveyFile(survey_object, timestamp_id);
        return loadSurvey(file_to_load);
    }

    /**
     * Returns the survey stored in the given file, or null if it could not be loaded
     *
     */
    public static AnswerPacket loadSurvey(File file_to_load)
    {

        //load packet from file
        AnswerPacket fap = null;
        Console.println("Loading survey from file " + file_to_load.getAbsolutePath());
        try {
            DataInputStream read_in = new DataInputStream(new BufferedInputStream(new FileInputStream(file_to_load)));
            // File layout is one int for the type, then the packet data, matching saveSurvey.
            int type = read_in.readInt();
            fap = new AnswerPacket(type, new DataInputWrapper(read_in));
            read_in.close();
        } catch (Exception ex) {
            Console.println("Could not load survey file " + file_to_load.getAbsolutePath(), ex);
        }
        // Stays null on any load error, including a missing file, so callers must check for null.
        return fap;
    }
}

/*
 * Stores client log messages in a local data source, sends them to the connected controller in
 * JSON packets, and keeps one on/off flag for logging in a small JSON file. The singleton
 * constructor loads that file, or writes a default with logging on if loading left nothing, then
 * reads the flag and opens the data source. storeClientLogMessage inserts messages only while the
 * flag is on and runs expired-log cleanup when more than five minutes have passed since the last
 * one. sendClientLogMessages fetches messages for the current section's log level and sends them
 * in batches of 500. File access is guarded by OBJECT_LOCK, while data-source calls are guarded by
 * the instance monitor.
 */
package com.evbevia.reactor.clientloglib;

import android.util.Log;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.net.BinaryPacket;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientLogStore
{
	 /**
	  * Guards clientLogStoreJson and the store file; setEnableLogging and storeEnableLogMessaging
	  * are not synchronized on the instance, so this lock is what serializes their file writes.
	  */
	 private final Object OBJECT_LOCK = new Object();
	 private static final String CLIENT_LOG_STORE_ENABLE_LOG_MESSAGING="enable_log_messaging";
	 private static final String CLIENT_LOG_STORE_FILE_NAME="client_log_store.json";
	 protected static final String CLIENT_LOG_FILE_NAME_TEMP="client_log_store.tmp";
	 private static final String BINARY_TYPE_CLIENT_LOG_MESSAGES="client-log-messages";
	 private static final String TAG = "ClientLogStore";	 
	 private static final String CLIENT_LOG_MESSAGE_LEVEL="level";
	 private static final String CLIENT_LOG_MESSAGE_TAG="tag";
	 private static final String CLIENT_LOG_MESSAGE_MESSAGE="message";
	 private static final String CLIENT_LOG_MESSAGE_LOG_TIMESTAMP="log_timestamp";
	 private static final long DATABASE_CLEANUP_INTERVAL=300000; // 5 minutes.
	 
	 public static final String PROPERTY_CLIENT_LOG_LEVEL="client-log-level";
	 public static final String PROPERTY_CLIENT_LOG_STORAGE_TIME="client-log-storage-time";
	 

 
	 /**
	  * Millisecond timestamps; lastLogCleanup starts at 0, so the first stored message always
	  * triggers a cleanup.
	  */
	 private long lastLogInsert=0;
	 private long lastLogCleanup=0;
	 private JSONObject clientLogStoreJson;
	 /**
	  * Cached copy of the JSON flag; stays false if the flag could not be read in the constructor.
	  */
	 private boolean enableLogging;
	 private ClientLogDataSource clientLogDataSource;


	private ClientLogStore()
	{
		super();
		try
		{
			// A missing or unparsable file leaves clientLogStoreJson null, which is the signal to
			// write the defaults below.
			loadClientLogStoreFile();
			if(clientLogStoreJson==null)
			{
				clientLogStoreJson=new JSONObject();
				clientLogStoreJson.put(CLIENT_LOG_STORE_ENABLE_LOG_MESSAGING, true);
				saveClientLogStoreFileUsingTempFile();
			}
			// getBoolean throws when the key is absent or not a boolean, so an existing file
			// without the flag ends in the catch with logging off.
			enableLogging=clientLogStoreJson.getBoolean(CLIENT_LOG_STORE_ENABLE_LOG_MESSAGING);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Runs even when the JSON handling above failed, so the data source is always opened.
		clientLogDataSource = new ClientLogDataSource(Re4ctorApplication.currentApp.getApplicationContext());
	    clientLogDataSource.open();
	}
	
	 public static ClientLogStore getInstance() 
	 {
		 return ClientLogStoreHolder.INSTANCE;
	 }
	
	private void loadClientLogStoreFile()
	{
		InputStream is=null;
		File file=getClientLogStoreFile();
        // The buffer is sized before opening; for a missing file the length is 0 and the
        // FileInputStream constructor throws, which the catch swallows.
        byte[] buffer = new byte[(int)file.length()];
        int rcount=0;
		try
		{
			synchronized (OBJECT_LOCK)
	        {
				is = new FileInputStream(file);
		        rcount=is.read(buffer,0,buffer.length);
		        //tehdaan siten ett√§ saadaan nimenomaan kaikki file lenghtin verran luettua
		        int total_read_cnt=0;
		        // A single read may return fewer bytes than asked; for a 10-byte file returning 6
		        // then 4, the second call reads 4 bytes at offset 6 and the loop ends at total 10.
		        while (rcount != -1 && total_read_cnt < buffer.length)  
		        {
		            total_read_cnt+=rcount;
		            rcount = is.read(buffer, total_read_cnt, buffer.length-total_read_cnt);
		        }
		        // Fails if fewer bytes arrived than the length measured earlier; the catch then
		        // leaves clientLogStoreJson unchanged.
		        if(total_read_cnt!=file.length())throw new Exception("Could not read file.");
		        String json_string=new String(buffer, "UTF-8");
		        JSONObject json = new JSONObject(json_string);
		        clientLogStoreJson=json;
	        }
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(is!=null)
				try
				{
					is.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
		}
       
	}
	
    private File getClientLogStoreFile()
    {
    	File clientLogFolder=ClientLogLibPlugin.createClientLogFolder();
    	File file=new File(clientLogFolder, CLIENT_LOG_STORE_FILE_NAME);
    	return file;
    }
    
    private File getTempClientLogStoreFile()
    {
    	File clientLogFolder=ClientLogLibPlugin.createClientLogFolder();
    	File tempFile=new File(clientLogFolder, CLIENT_LOG_FILE_NAME_TEMP);
    	return tempFile;
    }
    
    private void saveClientLogStoreFileUsingTempFile()
	{
    	DataOutputStream out = null;
    	synchronized (OBJECT_LOCK)
        {
			try
			{
    		File tempFile=getTempClientLogStoreFile();
    		File file=getClientLogStoreFile();
			// Writing to a temp file and renaming it means the store file is only replaced after
			// the new data has been written.
			out = new DataOutputStream(new FileOutputStream(tempFile));
			byte[] data=clientLogStoreJson.toString().getBytes("UTF-8");
			out.write(data);
			// The length is checked while the stream is still open; DataOutputStream over
			// FileOutputStream does not buffer, so written bytes are already in the file.
			if(tempFile.length()>0)
			{
				boolean renameSucceeded=tempFile.renameTo(file);
				if(!renameSucceeded)
				{
					// A failed rename is only logged; nothing retries it.
					Log.e(TAG, "Could not rename temp file.");
					ClientLog.error(TAG, "Could not rename temp file.");
				}

			}
			else Log.e(TAG, "Temp file length is 0. Not saving file.");
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(out!=null)
					{
						try
						{
							out.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
			}
        }
	}
    
    public synchronized void storeClientLogMessage(int logLevel, String logTag, String logMessage)
	{

   		if(enableLogging)
   		{
	    	long timestamp=System.currentTimeMillis();
			// The id is the millisecond timestamp as text, so messages stored in the same
			// millisecond share an id; when sent, JSONObject.put keeps only the last one per id.
			ClientLogMessage clientLogMessage=new ClientLogMessage(Long.toString(timestamp), logLevel, logTag, logMessage, timestamp);
	 	    clientLogDataSource.insertClientLogMessage(clientLogMessage);
	 	    lastLogInsert=System.currentTimeMillis();
	 	    // Cleanup runs only when more than 300000 ms passed since the last one;
	 	    // deleteExpiredLogs is synchronized on this same instance, which the reentrant monitor
	 	    // allows.
	 	    if(lastLogInsert-lastLogCleanup>DATABASE_CLEANUP_INTERVAL)
	 	    {
	 	    	deleteExpiredLogs();
	 	    	lastLogCleanup=System.currentTimeMillis();
	 	    	Log.d(TAG,"Log database cleanup done. Deleted expired logs.");
	 	    }
   		}
	}
    
    public synchronized void deleteAllClientLogMessages()
    {
 	    clientLogDataSource.deleteAllClientLogMessages();
    }
    
 	public synchronized void deleteClientLogMessages(JSONArray logMessageIds)
	{
 		for(int i=0;i<logMessageIds.length();i++)
 		{
 			// optString turns numeric ids into text and yields an empty string for missing
 			// entries.
 			String logId=logMessageIds.optString(i);
 			clientLogDataSource.deleteClientLogMessage(logId);
 		}
	}
	
	public synchronized void sendClientLogMessages(boolean withDelay)
	{
		ReactorController reactorController=Re4ctorApplication.currentApp.getController();
		// Does nothing while there is no controller or it is not connected; messages stay stored
		// for a later call.
		if(reactorController!=null && reactorController.isConnected())
		{
			String currentLogLevelString=reactorController.getCurrentSection().getPropertyValue(PROPERTY_CLIENT_LOG_LEVEL);
		 	
		 	// The level string is passed unchanged; filtering by level happens in the data source.
		 	List<ClientLogMessage> clientLogMessages=clientLogDataSource.getClientLogMessages(currentLogLevelString);
		 	
		 	if(clientLogMessages.size()==0)
		 		return;
		 	else Log.d(TAG, "Amount of client log messages to send: "+clientLogMessages.size());
		 	long start=System.currentTimeMillis();
		 	JSONObject clientLogMessagesJSON=new JSONObject();
		 	int i=0;
		 	for(ClientLogMessage clientLogMessage : clientLogMessages)
		 	{
		 		JSONObject logMessage=new JSONObject();
				try
				{
					logMessage.put(CLIENT_LOG_MESSAGE_LEVEL,clientLogMessage.getLogLevel() );
					logMessage.put(CLIENT_LOG_MESSAGE_TAG, clientLogMessage.getLogTag());
					logMessage.put(CLIENT_LOG_MESSAGE_MESSAGE, clientLogMessage.getLogMessage());
					logMessage.put(CLIENT_LOG_MESSAGE_LOG_TIMESTAMP, clientLogMessage.getLogTimestamp());
				    clientLogMessagesJSON.put(clientLogMessage.getId(), logMessage);
				} catch (JSONException e)
				{
					Log.w(TAG, "Could not create json for client log message.");
				}
			 	
				// Counts messages whose JSON failed too, so a batch can hold fewer than 500
				// entries.
				i++;
				
				// Send in batches of 500 messages.
				if(i==500)
			 	{
			 		i=0;
			 		if(clientLogMessagesJSON.length()>0)
					{
				 		BinaryPacket logPacket=new BinaryPacket(BINARY_TYPE_CLIENT_LOG_MESSAGES, clientLogMessagesJSON.toString().getBytes());
				 		Re4ctorApplication.currentApp.getController().sendPacket(logPacket);
					}
			 		clientLogMessagesJSON=new JSONObject();
			 		Log.d(TAG, "Batch with 500 client log messages sent.");
			 		if(withDelay)
			 		{
			 			try {
			 				Log.d(TAG, "Waiting 500 ms before next batch.");
							// The sleep holds the instance monitor, so storeClientLogMessage and
							// other synchronized calls wait during each pause.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			 		}
			 		else
			 		{
			 			Log.d(TAG, "Not sending with delay. Stopping.");
			 			break;
			 		}
			 	}
			 	

		 	}
		 	// With exactly 500 messages the last batch already emptied the object, so nothing more
		 	// is sent here.
		 	if(clientLogMessagesJSON.length()>0)
		 	{
		 		BinaryPacket logPacket=new BinaryPacket(BINARY_TYPE_CLIENT_LOG_MESSAGES, clientLogMessagesJSON.toString().getBytes());
		 		Re4ctorApplication.currentApp.getController().sendPacket(logPacket);
		 		Log.d(TAG, "Batch with "+clientLogMessagesJSON.length()+" client log messages sent.");
		 	}
			long stop=System.currentTimeMillis();
		 	Log.d(TAG,"Sent all client log messages in: "+(stop-start)+"ms.");
		}
	}
	
	public void setEnableLogging(boolean enableLogging)
	{
		ClientLog.debug(TAG, "enableLogging = "+enableLogging);
		// The cached flag changes first, then the new value is persisted to the file.
		this.enableLogging=enableLogging;
		storeEnableLogMessaging(enableLogging);
	    
	}

	
 	public void storeEnableLogMessaging(boolean enableLogging)
    {
    	try
		{
    		synchronized (OBJECT_LOCK)
            {
    		clientLogStoreJson.put(CLIENT_LOG_STORE_ENABLE_LOG_MESSAGING, enableLogging);
            }
    		// Called after leaving the synchronized block; the save takes OBJECT_LOCK again for
    		// the file write.
    		saveClientLogStoreFileUsingTempFile();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
    }
 	
 	public synchronized void deleteExpiredLogs()
 	{

	 		ReactorController reactorController=Re4ctorApplication.currentApp.getController();
	 		long storageTime=0;
	 		try
	 		{
	 			// Any failure here, including a missing controller, section or property, leaves
	 			// storageTime at 0, which skips deletion below.
	 			storageTime=Long.parseLong(reactorController.getCurrentSection().getPropertyValue(ClientLogStore.PROPERTY_CLIENT_LOG_STORAGE_TIME));
	 		}
	 		catch (Exception e)
	 		{
	 			Log.d(TAG, "Could not parse int for storage time.");
	 		}
	 		
	        if (storageTime!=0)
	        {
	      	  clientLogDataSource.deleteExpiredLogs(storageTime);
	        }
	        else
	        {
		     	Log.d(TAG, "Invalid storage time.");

	        }
	

 	}

	 // -------------------------------------------------------- Getters ------------------------------------------
    
    public ClientLogDataSource getClientLogDataSource()
    {
      return this.clientLogDataSource;
    }

    // Lazily created singleton instance.
    private static class ClientLogStoreHolder
    {
    	/**
    	 * The holder class is initialized on the first getInstance call, and class initialization
    	 * runs the constructor once.
    	 */
    	public static final ClientLogStore INSTANCE = new ClientLogStore();
    }
}

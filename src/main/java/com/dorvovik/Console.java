/*
 * Keeps a fixed-size ring buffer of log lines, shared through the static currentConsole. Each
 * println also goes to the Android log with tag "Console" and asks the controller to refresh its
 * console view when one exists.
 */
package com.dorvovik;

import android.util.Log;

public class Console {
	public static final int DEFAULT_CONSOLE_HISTORY_LENGTH = 200;
	public static Console currentConsole = new Console(DEFAULT_CONSOLE_HISTORY_LENGTH);
	
	public static void println(String line) {
		Log.v("Console",line);
		currentConsole.printLine(line);
      	// The UI refresh is skipped while the app or its controller is not yet set.
      	if(Re4ctorApplication.currentApp!=null && Re4ctorApplication.currentApp.reactorController!=null) {
      		Re4ctorApplication.currentApp.reactorController.updateConsoleUi();
      	}
	}
	public static void println(String message, Throwable t) {
		println(message+" "+t+": "+t.getMessage());
		t.printStackTrace();
	}
	public static void w(String message) {
		Log.w("Console",message);
	}
	
	
	private int currentPos;
	private String[] consoleHistory;
	
	public Console(int len) {
		consoleHistory = new String[len];
		clearHistory();
	}
	
	/**
	 * Writes at currentPos and then wraps. With length 200, the 201st line overwrites slot 0.
	 */
	public synchronized void printLine(String line) {
		consoleHistory[currentPos++] = line;
		if(currentPos>=consoleHistory.length) currentPos=0;
	}
	
	/**
	 * Returns the live array, not a copy. Slots stay null until the buffer first fills.
	 */
	public String[] getHistory() {
		return consoleHistory;
	}
	public int getCurrentPos() {
		return currentPos;
	}
	
	public void clearHistory() {
		for(int iCount=0; iCount<consoleHistory.length; iCount++) consoleHistory[iCount]=null;
		currentPos=0;		
	}
	
	public String getAllText() {
		StringBuffer sb = new StringBuffer();
		
		// currentPos is the next slot to write, which is the oldest line once the buffer is full.
		// Each slot is visited once and nulls are skipped. For example, with length 3 and lines a,
		// b, c, d, the array is [d, b, c] with pos 1, giving "b\nc\nd\n".
		int pos = currentPos;
		for(int iCount=0; iCount<consoleHistory.length; iCount++) {
			if(pos>=consoleHistory.length) pos=0;
			String line = consoleHistory[pos++];
			if(line!=null) {
				sb.append(line);
				sb.append('\n');
			}
		}
		return sb.toString();
	}
	
}

/*
 * Timer task whose behaviour is chosen by taskType. A loading timeout bumps runCount and reports
 * the section and start object to the controller. A revalidate calls uiAction on a UserInterface
 * taskObject. Every other type is handed back to the controller's performTimerTask along with this
 * task. Any Throwable is logged, so an error does not end the timer's thread.
 */
package com.dorvovik;

import com.dorvovik.ui.UserInterface;

import java.util.TimerTask;

public class ControllerTimeoutTask extends TimerTask implements Runnable {
	public static final int TASK_PING_LOADING_TIMEOUT = 0;
	public static final int TASK_PING_CHECK = 1;
	public static final int TASK_DISCONNECT = 2;
	public static final int TASK_PLAY_AUDIO = 3;
	public static final int TASK_REVALIDATE = 4;
	public static final int TASK_BACKLIGHT_UPDATE = 5;

	private ReactorController reactorController;
	private ReactorSection reactorSection = null;
	/**
	 * Package-private, so code in this package can read the type directly.
	 */
	int taskType;
	public Object taskObject;

	/**
	 * Incremented only on loading-timeout runs.
	 */
	public int runCount = 0;
	
	public ControllerTimeoutTask(ReactorController rc, int type) {
		reactorController = rc;
		taskType = type;
	}
	public ControllerTimeoutTask(ReactorController rc, int type, Object taskObject) {
		reactorController = rc;
		taskType = type;
		this.taskObject = taskObject;
	}
	
	/**
	 * Always builds a loading timeout. The start object name is stored in taskObject and cast back
	 * to String in run.
	 */
	public ControllerTimeoutTask(ReactorController rc, ReactorSection rs, String startObject) {
		reactorController = rc;
		reactorSection = rs;
		taskObject = startObject;
		taskType = TASK_PING_LOADING_TIMEOUT;
	}

	public void run() {
		try {
			switch(taskType) {
				case TASK_PING_LOADING_TIMEOUT:
					runCount++;
					reactorController.updateSectionLoading(this,reactorSection,(String) taskObject);
					break;
				case TASK_REVALIDATE: 
					// Any other object type is ignored without a message.
					if(taskObject instanceof UserInterface) {
						((UserInterface) taskObject).uiAction(TASK_REVALIDATE);
					}
					break;
				default:
					reactorController.performTimerTask(this);
					break;
			}
		} catch (Throwable t) {
			Console.println("Could not perform task "+taskType,t);
		}
		
	}
}

/*
 * Decides when a geofence whose trigger event is "entry" or "exit" triggers a survey. The cases
 * are an immediate trigger, a dwell timer (the user must stay inside longer than the timer time)
 * and a regular timer (a trigger delayed by the timer time after entering or exiting). Delayed
 * triggers are posted to a Handler as SurveyTriggerTimerTask objects, and the timer start time is
 * also saved in LocationStore, so checkTriggerTasks can post them again from the stored start
 * times when no task is pending. A task that runs clears its stored start time and then calls
 * LocationServiceLibPlugin.triggerSurvey, unless the survey is already visited-confirmed.
 */
package com.evbevia.reactor.locationservicelib;

import android.location.Location;
import android.os.Handler;

import com.evbevia.reactor.clientloglib.ClientLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

public class TimerManager
{
	private static final String TAG = "TimerManager";
	
	public static final String TIMER_TYPE_DWELL = "dwell";
	public static final String TIMER_TYPE_REGULAR = "regular";
	
	/**
	 * The class extends TimerTask but is run through Handler posts, where it acts only as a
	 * Runnable.
	 */
	private class SurveyTriggerTimerTask extends TimerTask
	{
		private GeoFence geoFence;
		
		public SurveyTriggerTimerTask(GeoFence geo_fence)
		{
			geoFence = geo_fence;
		}
		
		@Override
		public void run()
		{
			// The task removes itself first, so the list holds only pending tasks;
			// checkTriggerTasks reposts from storage only when this list is empty.
			scheduledSurveyTimerTriggers.remove(this);
			
			LocationStore location_store = LocationStore.getInstance();
			
			//We store start time as 0.
			location_store.storeTimerStart(geoFence.getSurveyId(), geoFence.getGeoFenceId(), 0);
			geoFence.setTimerStart(0);
			
			//Here we complete trigger task
			TimerManager.this.triggerSurvey(geoFence, location_store);
		}
	}
	
	private TimerManager() {}
	
	private List<SurveyTriggerTimerTask> scheduledSurveyTimerTriggers = new ArrayList<SurveyTriggerTimerTask>();
	private boolean isAppActive = false;
	/**
	 * Handler() binds to the Looper of the thread that first calls getInstance, so all posted
	 * tasks run on that thread; it throws if that thread has no Looper.
	 */
	private Handler triggerHandler = new Handler();
	
	private static class TimerManagerHolder
	{
	    public static final TimerManager INSTANCE = new TimerManager();
	}

	public static TimerManager getInstance()
	{
		return TimerManagerHolder.INSTANCE;
	}

	/**
	 * For a fence without timers this returns false when the trigger event is "exit" and true for
	 * any other event, such as "entry"; fences with timers are decided by
	 * handleTimersWhenInsideGeoFence. The trigger event must not be null.
	 */
	public boolean whenInsideGeoFence(GeoFence geo_fence, Location current_best_location)
	{
    	String trigger_event = geo_fence.getTriggerEvent();
    	
		if (!geo_fence.hasTimers() && trigger_event.equals("exit"))
		{
			return false;
		}
		else if (!geo_fence.hasTimers())
		{
			return true;
		}
		else
		{
			return handleTimersWhenInsideGeoFence(geo_fence, current_best_location);	
		}
	}
	
	public void onExitGeoFence(GeoFence geo_fence, Location current_best_location, boolean is_app_active)
	{
    	LocationStore location_store = LocationStore.getInstance();
    	String trigger_event  = geo_fence.getTriggerEvent();

    	// An exit fence without timers triggers at once; the survey is fired and the trigger
    	// information is stored only when the survey is not yet visited-confirmed.
    	if (!geo_fence.hasTimers() && trigger_event.equals("exit"))
    	{
    		geo_fence.setTriggered(true);
    		geo_fence.setTriggerLocation(current_best_location.toString());
    		geo_fence.setTriggerLatitude(current_best_location.getLatitude());
    		geo_fence.setTriggerLongitude(current_best_location.getLongitude());
    		geo_fence.setTriggerAccuracy(current_best_location.getAccuracy());
    		geo_fence.setTriggerTime(current_best_location.getTime());
    		location_store.storeTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);

    		boolean is_visited_confirmed = location_store.isVisitedConfirmed(geo_fence.getSurveyId());
    		if (!is_visited_confirmed)
    		{
	    		LocationServiceLibPlugin.triggerSurvey(geo_fence, is_app_active);
	    		location_store.storeTriggerInformation(geo_fence, current_best_location);
    		}
    		
    		// This runs whether or not the survey was triggered just now.
    		if (is_app_active) LocationServiceLibPlugin.setSurveyVisitedConfirmed(geo_fence.getSurveyId());
    	}
    	
    	// Leaving clears the entry time, so the dwell count starts again from zero on the next
    	// entry.
    	if (geo_fence.getTimerType().equals(TIMER_TYPE_DWELL) && trigger_event.equals("entry"))
    	{
    		geo_fence.setEntryTime(0);
    		location_store.setEntryTime(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), 0);
    	}
    	
    	// A regular exit fence records the trigger now and fires the survey after the timer time;
    	// each exit posts a new task, whatever tasks are already pending.
    	if (geo_fence.getTimerType().equals(TIMER_TYPE_REGULAR) && trigger_event.equals("exit"))
    	{
    		geo_fence.setTriggered(true);
    		geo_fence.setTriggerLocation(current_best_location.toString());
    		geo_fence.setTriggerLatitude(current_best_location.getLatitude());
    		geo_fence.setTriggerLongitude(current_best_location.getLongitude());
    		geo_fence.setTriggerAccuracy(current_best_location.getAccuracy());
    		geo_fence.setTriggerTime(current_best_location.getTime());
    		location_store.storeTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);
    		
    		scheduleTriggerTask(geo_fence);
    	}
	}
	
    /**
     * Returns true only for a dwell "entry" fence whose dwell time has passed; a regular "entry"
     * fence may schedule a delayed task but still returns false, and a regular "exit" fence
     * returns false.
     */
    public boolean handleTimersWhenInsideGeoFence(GeoFence geo_fence, Location current_best_location)
    {
    	boolean timer_starts = false;
    	String trigger_event  = geo_fence.getTriggerEvent();
    	LocationStore location_store = LocationStore.getInstance();

    	String timer_type = geo_fence.getTimerType();
    	long timer_time = geo_fence.getTimerTime();
    	
    	if (timer_type.equals(TIMER_TYPE_DWELL) && trigger_event.equals("entry"))
    	{
    		// An entry time of 0 means no dwell is under way, so the first fix inside saves the
    		// current time in both the fence and LocationStore.
    		if (geo_fence.getEntryTime() == 0)
    		{
    			long entry_time = System.currentTimeMillis();
    			geo_fence.setEntryTime(entry_time);
    			location_store.setEntryTime(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), entry_time);
    		}
    		
    		// With entry at T and timer_time 300000, a fix at T+301000 gives 301000 > 300000, so
    		// the entry time is reset and the method returns true; at exactly T+300000 it waits,
    		// because the test is strict.
    		long time_delta = System.currentTimeMillis() - geo_fence.getEntryTime();
    		if (time_delta > timer_time)
    		{
        		geo_fence.setEntryTime(0);
        		location_store.setEntryTime(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), 0);
    			geo_fence.setEntered(false);
        		
        		timer_starts = true;
        		return timer_starts;
    		}
    	}
    	else if (timer_type.equals(TIMER_TYPE_REGULAR) && trigger_event.equals("entry"))
    	{
    		// The diary-triggered flag is set and stored when the task is scheduled, so later
    		// fixes inside the fence don't schedule it again; nothing in this class clears it.
    		if (geo_fence.isDiaryTriggered())
    		{
        		//We have triggered something already so let's wait for when exiting. We have scheduled an alarm here so no need to care for now.
    		}
    		else
    		{
	    		geo_fence.setTriggered(true);
	    		geo_fence.setTriggerLocation(current_best_location.toString());
	    		geo_fence.setTriggerLatitude(current_best_location.getLatitude());
	    		geo_fence.setTriggerLongitude(current_best_location.getLongitude());
	    		geo_fence.setTriggerAccuracy(current_best_location.getAccuracy());
	    		geo_fence.setTriggerTime(current_best_location.getTime());
	    		location_store.storeTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);
	    		
	    		geo_fence.setDiaryTriggered(true);
	    		location_store.storeDiaryTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);
				
				//Schedule the trigger task of the survey
				scheduleTriggerTask(geo_fence);
    		}
    	}
    	else if (timer_type.equals(TIMER_TYPE_REGULAR) && trigger_event.equals("exit"))
    	{
    		//We only care when exiting.
    		return false;
    	}
    	
   		return timer_starts;
    }
    
    private void storeTriggerLocationInfo(GeoFence geo_fence, Location current_best_location, LocationStore location_store)
    {
		location_store.storeTriggerLocation(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), current_best_location);
		
		boolean is_visited_confirmed = location_store.isVisitedConfirmed(geo_fence.getSurveyId());
		if (!is_visited_confirmed)
		{
			location_store.storeTriggerInformation(geo_fence, current_best_location);
		}
    }
    
	/**
	 * The task is posted with the timer time as its delay, and the current time is saved as the
	 * timer start in both the fence and LocationStore. For example, timer 600000 at start T runs
	 * at about T+600000, which is the time logged.
	 */
	private void scheduleTriggerTask(GeoFence geo_fence) 
	{
		LocationStore store = LocationStore.getInstance();
		
		SurveyTriggerTimerTask trigger_task = new SurveyTriggerTimerTask(geo_fence);
		scheduledSurveyTimerTriggers.add(trigger_task);
		triggerHandler.postDelayed(trigger_task, geo_fence.getTimerTime());
			
		long timer_start_time = System.currentTimeMillis();
		Date schedule_time = new Date(geo_fence.getTimerTime() + timer_start_time);
		ClientLog.info(TAG, "Survey id: " + geo_fence.getSurveyId() + ". Timer scheduled at: " + schedule_time.toString());
		
		geo_fence.setTimerStart(timer_start_time);
		store.storeTimerStart(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), timer_start_time);
	}
	
    /**
     * Removes every pending task from the Handler and empties the list; the start times stored in
     * LocationStore stay, so a later checkTriggerTasks posts those timers again.
     */
    public void stopTimers()
    {
		for (SurveyTriggerTimerTask task : scheduledSurveyTimerTriggers)
		{
			task.cancel();
			triggerHandler.removeCallbacks(task);
		}
		
		scheduledSurveyTimerTriggers.clear();
    }
    
    public void checkTriggerTasks()
    {
    	//Only invoke this method when timer list is empty.
    	if (scheduledSurveyTimerTriggers.size() == 0)
		{
			LocationStore location_store = LocationStore.getInstance();

			// Each fence returned here is marked triggered again and gets a new task, since none
			// is pending.
			for (GeoFence geo_fence : location_store.getFencesWithTimerStartTime())
			{
				long timer_start_time = geo_fence.getTimerStart();
				ClientLog.debug(TAG, "Survey id: " + geo_fence.getSurveyId() + ", geofence id: " + geo_fence.getGeoFenceId() + ". checkTriggerTasks. timer_start_time: " + timer_start_time);
				
				geo_fence.setTriggered(true);
				location_store.storeTriggered(geo_fence.getSurveyId(), geo_fence.getGeoFenceId(), true);
				
				long timer_time = geo_fence.getTimerTime();
				SurveyTriggerTimerTask trigger_task = new SurveyTriggerTimerTask(geo_fence);
				scheduledSurveyTimerTriggers.add(trigger_task);
				
				Date schedule_time = new Date(timer_start_time + timer_time);
				//Schedule reschedule of trigger based on the remaining time
				if ((timer_start_time + timer_time) < System.currentTimeMillis())
				{
					//Trigger immediately
					triggerHandler.post(trigger_task);
					ClientLog.debug(TAG, "Survey id: " + geo_fence.getSurveyId() + ". Reschedule of timer. Trigger immediately!");
				}
				else
				{
					// The delay is the timer time minus the time already elapsed: with start T,
					// timer 600000 and now T+200000, the delay is 400000 ms. A deadline exactly
					// equal to now reaches this branch with a delay of 0.
					long delay = timer_time - (System.currentTimeMillis() - timer_start_time);
					triggerHandler.postDelayed(trigger_task, delay);
					
					ClientLog.debug(TAG, "Survey id: " + geo_fence.getSurveyId() + ". Reschedule of timer at: " + schedule_time.toString() + " Delay: " + (delay/1000) + " seconds.");
				}
			}
		}
    }
    
	private void triggerSurvey(GeoFence geo_fence, LocationStore location_store) 
	{
		boolean is_visited_confirmed = location_store.isVisitedConfirmed(geo_fence.getSurveyId());
		ClientLog.info(TAG, "triggerSurvey: \n" + geo_fence.toString() + " is_visited_confirmed " + is_visited_confirmed);

		if (!is_visited_confirmed)
		{
			// The stored trigger coordinates are used rather than a current fix, since the task
			// may run long after the trigger; only latitude, longitude and accuracy are copied,
			// under an empty provider name.
			if (geo_fence.getTriggerLocation() != null)
			{
				//Store location info
				Location trigger_location = new Location("");
				trigger_location.setLatitude(geo_fence.getTriggerLatitude());
				trigger_location.setLongitude(geo_fence.getTriggerLongitude());
				trigger_location.setAccuracy(geo_fence.getTriggerAccuracy());
				location_store.storeTriggerInformation(geo_fence, trigger_location);
			}

			// isAppActive is the value last passed to setAppActiveFlag, false until then, while
			// onExitGeoFence uses its own parameter instead.
			LocationServiceLibPlugin.triggerSurvey(geo_fence, isAppActive);
		}
	}
	
	public void setAppActiveFlag(boolean is_app_active)
	{
		isAppActive = is_app_active;
	}
}

/*
 * Timer task that moves onto the root activity's UI thread to pass the stored event packet to the
 * controller's trigEvent, logging any error there.
 */
package com.dorvovik;

import com.dorvovik.net.EventPacket;

import java.util.TimerTask;

public class EventTask extends TimerTask {
	private ReactorController reactorController;
	private EventPacket eventPacket;
	public EventTask(ReactorController rc, EventPacket ep) {
		reactorController = rc; 
		eventPacket = ep;
	}
	public void run() {
		reactorController.getRootActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					reactorController.trigEvent(eventPacket);
				} catch (Throwable t) {
					Console.println("Could not trig event",t);
				}
			}
		});
	}
}

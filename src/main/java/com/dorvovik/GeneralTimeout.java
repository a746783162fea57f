/*
 * Timer task that, when it fires, clears its id from the controller's timeout timers, cancels
 * itself so it won't run again, and then invokes the named target on its section.
 */
package com.dorvovik;

import java.util.TimerTask;

public class GeneralTimeout extends TimerTask {
	
	protected String timeoutTarget;
	protected ReactorSection reactorSection;
	protected long timeout;	
	protected String timeoutId;
	
	
	public GeneralTimeout(String packetFailedTarget, long timeout, String timeoutId, ReactorSection reactorSection) {
		this.timeoutTarget = packetFailedTarget;
		this.timeoutId = timeoutId;
		this.reactorSection = reactorSection;
		this.timeout = timeout;
		
		
	}

	public void run() {
		reactorSection.getReactorController().clearTimeoutTimer(timeoutId);
		
		cancel();
		reactorSection.invokeTarget(timeoutTarget);
	}

}

package com.dorvovik;

/**
 * Notified of Reactor events, such as Reactor paused and resumed.
 */
public interface ReactorEventListener {
	public void onReactorEvent(ReactorEventObject event);
}

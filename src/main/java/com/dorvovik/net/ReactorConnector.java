package com.dorvovik.net;

import java.util.Vector;

/**
 * The controller's connection to the gateway: sends the queued packets and reports its state.
 */
public interface ReactorConnector {
	public void startThread();

	/**
	 * Shares the controller's queue, so packets buffered while offline are sent once connected.
	 */
	public void setPacketQueue(Vector<ReactorPacket> queue);

	public void sendPacket(ReactorPacket packet, boolean set_first_in_queue);

	public boolean isConnected();

	public boolean isConnecting();

	public boolean isDisconnecting();

	public void disconnect();

	public boolean isInputInProgress();

	public boolean isWaitingOnSSLAcceptanceInput();

	public ClientInfoPacket getClientInfoPacket();

	public String getCurrentUrl();

	public int getIncomingCount();

	public int getOutgoingCount();

	public int getProtocolOverheadCount();

	public void getNetstat();
}

/*
 * A timer task that fires its target once the controller has gone longer than timeout without
 * incoming activity: it clears its registered timer by id, cancels itself, then invokes the
 * target.
 */
package com.dorvovik;

public class NetworkTimeout extends GeneralTimeout {
   
   public NetworkTimeout(String packet_failed_target, long timeout, String timeout_id, ReactorSection reactor_section) {
      super(packet_failed_target, timeout, timeout_id, reactor_section);
   }


   public boolean isPacketTimeoutReached() {
      return reactorSection.getReactorController().getTimeSinceLastIncomingActivity() > timeout;
   }


   @Override
   public void run() {
      // If the timeout has not been reached, the run does nothing and the task keeps running.
      if (isPacketTimeoutReached()) {
         reactorSection.getReactorController().clearTimeoutTimer(timeoutId);
         this.cancel();
         reactorSection.invokeTarget(timeoutTarget);
      }
   }
}

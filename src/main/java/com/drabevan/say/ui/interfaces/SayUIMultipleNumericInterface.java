/*
 * Adds a subtitle, a sum-to-target flag and a resolved total to the multiple-text contract.
 */
package com.drabevan.say.ui.interfaces;

public interface SayUIMultipleNumericInterface extends SayUIMultipleTextInterface {

	public String getSubtitle();

	public Boolean isSumToTarget();

	public String getResolvedTotal();

}

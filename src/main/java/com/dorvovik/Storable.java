package com.dorvovik;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that writes its state to a stream and reads it back in the same order.
 */
public interface Storable
{
	public void storeObject(DataOutputStream out) throws IOException;
	public void fetchObject(DataInputStream in) throws IOException;
}

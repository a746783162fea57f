/*
 * Decodes a target that lists other targets: a short count followed by that many strings, which
 * getTargets returns as the same array.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class CompositeTarget extends ContentObject {
	
	private String[] compositeTargets;

	public CompositeTarget(DataInputWrapper in) {
		super(in);
		compositeTargets = new String[in.readShort()];
		for (int i = 0; i < compositeTargets.length; i++) {
			compositeTargets[i] = in.readUTF();
		}
	}

	
	public int getObjectType() {
		return ContentObject.TYPE_COMPOSITE_TARGET;
	}

	public String[] getTargets() {
		return compositeTargets;
	}
	
}

package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * Invoking it opens another section at the given entry point.
 */
public class SectionLink extends ContentObject {

	public String linkedSection;
	public String entryPoint;
	public boolean persistentSection;

	// Wire (type 8): UTF id, UTF linkedSection, UTF entryPoint, bool persistent
	public SectionLink(DataInputWrapper in) {
		super(in);
		linkedSection = in.readUTF();
		entryPoint = in.readUTF();
		persistentSection = in.readBoolean();
	}

	@Override
	public int getObjectType() {
		return ContentObject.TYPE_SECTION_LINK;
	}
}

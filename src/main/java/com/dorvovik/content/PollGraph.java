package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * A bar graph of poll results; each bar's share is barValues[i] / valueScale.
 */
public class PollGraph extends DisplayableObject {

	public String[] barLegends;
	public String[] barValueLabels;
	public int[] barValues;
	public int valueScale;

	// Wire (type 28): UTF id, UTF title, CMDS, i16 n, n x (UTF legend, UTF valueLabel, i32 value),
	// i32 valueScale, UTF style, UTF defaultCommand, PROPS(safe)
	public PollGraph(DataInputWrapper in) {
		super(in);
		objectTitle = in.readUTF();
		readCommands(in);
		int n = in.readShort();
		barLegends = new String[n];
		barValueLabels = new String[n];
		barValues = new int[n];
		for (int i = 0; i < n; i++) {
			barLegends[i] = in.readUTF();
			barValueLabels[i] = in.readUTF();
			barValues[i] = in.readInt();
		}
		valueScale = in.readInt();
		setStyle(in.readUTF());
		defaultCommand = in.readUTF();
		readPropertiesSafe(in);
	}

	@Override
	public int getObjectType() {
		return ContentObject.TYPE_POLL_GRAPH;
	}
}

package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * A grid of text cells, tableData[row][column].
 */
public class Table extends DisplayableObject {

	public String[][] tableData;
	public boolean firstRowIsHeader;
	public boolean firstColumnIsHeader;
	public String headerStyle;
	public String alternativeRowStyle;

	// Wire (type 30): UTF id, UTF title, CMDS, i16 rows, i16 columns, rows x columns UTF (row by
	// row), bool firstRowIsHeader, bool firstColumnIsHeader, UTF headerStyle,
	// UTF alternativeRowStyle, UTF style, UTF defaultCommand, PROPS(safe)
	public Table(DataInputWrapper in) {
		super(in);
		objectTitle = in.readUTF();
		readCommands(in);
		int rows = in.readShort();
		int columns = in.readShort();
		tableData = new String[rows][columns];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				tableData[i][j] = in.readUTF();
			}
		}
		firstRowIsHeader = in.readBoolean();
		firstColumnIsHeader = in.readBoolean();
		headerStyle = in.readUTF();
		alternativeRowStyle = in.readUTF();
		setStyle(in.readUTF());
		defaultCommand = in.readUTF();
		readPropertiesSafe(in);
	}

	@Override
	public int getObjectType() {
		return ContentObject.TYPE_TABLE;
	}

	public int getRowCount() {
		return tableData.length;
	}

	public int getColumnCount() {
		return tableData.length == 0 ? 0 : tableData[0].length;
	}
}

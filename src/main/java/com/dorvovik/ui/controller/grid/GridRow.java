/*
 * Holds one grid row's name, id, optional if and deny clause strings and a header flag; the code
 * here only stores and returns them.
 */
package com.dorvovik.ui.controller.grid;

public class GridRow {
	/**
	 * Clause strings stay null until their setters are called.
	 */
	private String denyClause;
	private String ifClause;
	private boolean isHeader;
	private String name;
	private String id;

	public GridRow(String name, String id)
	{
		this.name = name;
		this.id = id;
	}
	
	public String getIf_clause() {
		return ifClause;
	}

	public void setIfClause(String if_clause) {
		this.ifClause = if_clause;
	}

	public String getDenyClause() {
		return denyClause;
	}

	public void setDenyClause(String deny_if) {
		this.denyClause = deny_if;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public boolean isHeader() {
		return isHeader;
	}

	public void setAsHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}	
}

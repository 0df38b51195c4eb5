/*
 * Lists list operations. allValues returns a copy of the constants, and fromName resolves an exact
 * name, throwing on unknown names.
 */
package org.jeecg.modules.extbpm.process.adapter.types;

public enum ListOperation {
	//表格操作
	table,
	//insert操作
	plus,
	//查询操作
	search,
	getMore;

	public static ListOperation[] allValues() {
		return(ListOperation[])values().clone();
	}
	public static ListOperation fromName(String name) {
		return Enum.valueOf(ListOperation.class, name);
	}	
}

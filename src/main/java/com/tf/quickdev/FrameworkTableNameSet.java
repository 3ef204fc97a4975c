/*
 * Holds the names of four framework tables as bean properties. Each name has a default until its
 * setter replaces it, and each getter returns the current value.
 */
package com.tf.quickdev;

/**
 * The names of the framework's own tables; the Spring config may change them.
 */
public class FrameworkTableNameSet {

	/**
	 * The test support deletes rows from these default names written out literally, so renaming a
	 * table here does not move what those tests clean.
	 */
	private String poolTableName = "FW_STABILITY_DATA_POOL";

	private String sequenceInfonTableName = "fw_sequence_info";

	private String sqlOptTableName = "fw_sql_option";

	private String menuItem = "fw_menu_item";

	public String getPoolTableName() {
		return poolTableName;
	}

	public void setPoolTableName(String poolTableName) {
		this.poolTableName = poolTableName;
	}

	public String getSequenceInfonTableName() {
		return sequenceInfonTableName;
	}

	public void setSequenceInfonTableName(String sequenceInfonTableName) {
		this.sequenceInfonTableName = sequenceInfonTableName;
	}

	public String getSqlOptTableName() {
		return sqlOptTableName;
	}

	public void setSqlOptTableName(String sqlOptTableName) {
		this.sqlOptTableName = sqlOptTableName;
	}

	public String getMenuItem() {
		return menuItem;
	}

	public void setMenuItem(String menuItem) {
		this.menuItem = menuItem;
	}
}

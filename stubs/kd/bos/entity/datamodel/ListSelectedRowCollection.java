// Stand-in of the host platform (kd.bos), written for this project: the rows selected in a list, by their bills' ids.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {
	private final Object[] primaryKeyValues;

	public ListSelectedRowCollection(Object... primaryKeyValues) {
		this.primaryKeyValues = primaryKeyValues;
	}

	public int size() {
		return primaryKeyValues.length;
	}

	public Object[] getPrimaryKeyValues() {
		return primaryKeyValues;
	}
}

// Stand-in of the host platform (kd.bos), written for this project: the entity that a linked table belongs to.
package kd.bos.entity.botp.runtime;

public class TableDefine {
	private final String entityNumber;

	public TableDefine(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityNumber() {
		return entityNumber;
	}
}

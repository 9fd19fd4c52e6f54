// Stand-in of the host platform (kd.bos), written for this project: the base of data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
	public abstract Object getPkValue();
}

// Stand-in of the host platform (kd.bos), written for this project: the type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
	public BillEntityType(String name) {
		super(name);
	}
}

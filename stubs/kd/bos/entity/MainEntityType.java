// Stand-in of the host platform (kd.bos), written for this project: the type of a bill or base data.
package kd.bos.entity;

public class MainEntityType extends EntityType {
	public MainEntityType(String name) {
		super(name);
	}
}

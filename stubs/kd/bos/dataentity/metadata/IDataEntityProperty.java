// Stand-in of the host platform (kd.bos), written for this project: a property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();
}

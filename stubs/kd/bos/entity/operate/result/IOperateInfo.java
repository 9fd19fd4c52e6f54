// Stand-in of the host platform (kd.bos), written for this project: a message of an operation about one bill.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
	Object getPkValue();

	String getMessage();
}

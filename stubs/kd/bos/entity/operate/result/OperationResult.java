// Stand-in of the host platform (kd.bos), written for this project: what an operation did: the ids that succeeded,
// its errors, and the message of a cancel or a failure.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> errors = new ArrayList<>();
	private String message;

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errors;
	}

	public void addErrorInfo(OperateErrorInfo error) {
		errors.add(error);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}

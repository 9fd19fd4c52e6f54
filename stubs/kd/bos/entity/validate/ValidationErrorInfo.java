// Stand-in of the host platform (kd.bos), written for this project: a validation error of one bill.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
	public ValidationErrorInfo(String groupId, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
			String title, String message, ErrorLevel level) {
		// This stub keeps only pkValue and message; the platform's class also keeps the level,
		// title and error code.
		super(pkValue, message);
	}
}

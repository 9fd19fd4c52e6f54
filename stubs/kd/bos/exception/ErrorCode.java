// Stand-in of the host platform (kd.bos), written for this project: a coded error message.
package kd.bos.exception;

public class ErrorCode {
	private final String message;

	/**
	 * This stub drops the code, unlike the platform's ErrorCode, which keeps it.
	 */
	public ErrorCode(String code, String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}

// Stand-in of the host platform (kd.bos), written for this project: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(ErrorCode errorCode, Object... args) {
		super(errorCode.getMessage());
	}
}

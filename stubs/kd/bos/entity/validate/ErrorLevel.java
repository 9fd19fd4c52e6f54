// Stand-in of the host platform (kd.bos), written for this project: how grave a validation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Error
}

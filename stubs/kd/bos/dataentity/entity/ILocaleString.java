// Stand-in of the host platform (kd.bos), written for this project: a text in the user's language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
	String getLocaleValue();
}

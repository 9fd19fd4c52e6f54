/*
 * Returns true for a null or zero-length array.
 */
package kd.scmc.pm.utils;

/**
 * Description: 公共工具
 */
public class CommonUtils {
	/**
	 * 数组为空或没有元素
	 */
	public static boolean isNull(Object[] objs) {
		return objs == null || objs.length == 0;
	}
}

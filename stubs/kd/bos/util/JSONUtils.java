// Stand-in of the host platform (kd.bos), written for this project: JSON text to a value of a class, by fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
	/** With no class, the text itself. */
	@SuppressWarnings("unchecked")
	public static <T> T cast(String json, Class<T> type) throws IOException {
		if (type == null) {
			return (T) json;
		}
		try {
			return JSON.parseObject(json, type);
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
	}
}

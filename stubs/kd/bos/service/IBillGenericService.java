// Stand-in of another part of the platform, written for this project: the supplier collaboration's bill service (scm/pur): unaudits and
// deletes its bills; fails naming the ids it does not hold.
package kd.bos.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.Store;

public class IBillGenericService {
	public static Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) {
		String entity = (String) param.get("entityName");
		List<?> missing = ((List<?>) param.get("ids")).stream().filter(id -> !Store.delete(entity, id))
				.collect(Collectors.toList());
		Map<String, Object> result = new HashMap<>();
		result.put("success", missing.isEmpty());
		result.put("message", missing.isEmpty() ? "" : "单据不存在：" + missing);
		return result;
	}
}

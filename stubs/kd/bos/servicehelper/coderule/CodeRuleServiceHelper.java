// Stand-in of the host platform (kd.bos), written for this project: bill numbers from the code rule of an entity,
// a bos_coderule in the store (billobject, prefix, serial); none without a rule.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleServiceHelper {
	public static List<String> getNumbers(String entity, List<DynamicObject> bills) {
		List<String> numbers = new ArrayList<>();
		DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache("bos_coderule",
				new QFilter("billobject", "=", entity).toArray());
		if (rule == null) {
			return numbers;
		}
		long serial = rule.getLong("serial");
		for (int i = 0; i < bills.size(); i++) {
			numbers.add(rule.getString("prefix") + String.format("%06d", ++serial));
		}
		rule.set("serial", serial);
		Store.save(rule);
		return numbers;
	}
}

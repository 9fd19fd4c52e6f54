// Stand-in of the host platform (kd.bos), written for this project: the current user, the bos_user marked iscurrent.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
	public static long getCurrentUserId() {
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
				new QFilter("iscurrent", "=", Boolean.TRUE).toArray());
		return user == null ? 0L : user.getLong("id");
	}
}

// Stand-in of the host platform (kd.bos), written for this project: the base data an org may use, here what it created.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
	public static QFilter getBaseDataFilter(String entity, Long orgId) {
		return new QFilter("createorg", "=", orgId);
	}
}

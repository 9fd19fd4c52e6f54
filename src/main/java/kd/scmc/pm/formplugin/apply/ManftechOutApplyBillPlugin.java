/*
 * Adjusts the department lookup on the process outsourcing application form. A before-F7 listener
 * on the dept field removes any "id in" filter whose list value is empty from the lookup's list
 * filters before the list opens, so that filter no longer limits the departments shown.
 */
package kd.scmc.pm.formplugin.apply;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Description:工艺委外申请单表单插件
 * 
 */
public class ManftechOutApplyBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	@Override
	public void registerListener(EventObject evt) {
		BasedataEdit dept = (BasedataEdit) getView().getControl("dept");
		if (dept != null) {
			dept.addBeforeF7SelectListener(this);
		}
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// Only dept is handled, and it is the only field the listener is registered on.
		switch (fieldKey) {
			case "dept":
				this.removeQfilter(showParameter);
				break;
			default:
				break;
		}
	}
	private void removeQfilter(ListShowParameter showParameter) {
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		Iterator<QFilter> iterator = qFilters.iterator();
		while (iterator.hasNext()) {
			QFilter qFilter = iterator.next();
			// Only filters on property id with operator in are inspected; a filter whose value is
			// not a List, or whose list is non-empty, is kept.
			if ("id".equals(qFilter.getProperty()) && "in".equals(qFilter.getCP())) {
				Object value = qFilter.getValue();
				if (value instanceof List) {
					List<Object> ids = new ArrayList<>();
					ids.addAll((Collection<?>) value);
					if (ids.isEmpty()) {
						// Removing through the iterator avoids a ConcurrentModificationException
						// while walking the filter list.
						iterator.remove();
					}
				}
			}
		}
	}

}

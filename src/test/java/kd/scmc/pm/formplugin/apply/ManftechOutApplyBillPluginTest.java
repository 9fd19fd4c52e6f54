/*
 * Checks the before-F7 filter handling that ManftechOutApplyBillPlugin registers for the dept
 * field. The helper seeds a list with three filters: an id-in with an empty list, an id-in of 7
 * and status = C. It passes that list to a listener and returns the filters left.
 */
package kd.scmc.pm.formplugin.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.HostTestSupport;

/**
 * The department list of the process-outsourcing apply form.
 */
class ManftechOutApplyBillPluginTest extends HostTestSupport {

	@Test
	void deptListDropsOnlyAnEmptyIdInFilter() {
		ManftechOutApplyBillPlugin plugin = new ManftechOutApplyBillPlugin();
		BasedataEdit dept = new BasedataEdit("dept");
		form(plugin, null, dept);
		// Registering listeners attaches the plug-in's F7 listener to the dept control, which is
		// then read back as the control's first listener.
		plugin.registerListener(new EventObject(plugin));
		List<QFilter> filters = f7((BeforeF7SelectListener) dept.listeners.get(0), dept, "dept");
		// For dept, only the id-in filter with the empty list is removed; the non-empty id-in and
		// the status filter stay.
		assertEquals(List.of("id in [7]", "status = C"), filters.stream().map(QFilter::toString).toList());
		// When the plug-in is called directly for key org, all three seeded filters remain.
		assertEquals(3, f7(plugin, dept, "org").size());
	}

	private static List<QFilter> f7(BeforeF7SelectListener listener, BasedataEdit control, String key) {
		ListShowParameter list = new ListShowParameter();
		list.getListFilterParameter().getQFilters().addAll(List.of(new QFilter("id", "in", new ArrayList<>()),
				new QFilter("id", "in", List.of(7L)), new QFilter("status", "=", "C")));
		listener.beforeF7Select(new BeforeF7SelectEvent(control, new DynamicProperty(key), list));
		return list.getListFilterParameter().getQFilters();
	}
}

/*
 * Drives WXPurOrderEdit on a form over a seeded outsourcing order, covering the BOM name field,
 * material changes, the configured-code list, batch numbers and lot generation. open builds the
 * form with the entry grid and the configuredcode, bomname and batchno controls, then registers
 * listeners so that click and f7 can call the first listener each control received. change
 * imitates a user edit by setting the model value and then firing propertyChanged, and current
 * sets the entry row that clicks and lists act on. Results are read back from the order rows, from
 * the store, and from the view's tips, errors, messages and shown forms.
 */
package kd.scmc.pm.formplugin.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.HostTestSupport;
import kd.scmc.pm.example.OutsourcingOrderExample;
import kd.scmc.pm.example.Seed;

/**
 * The order form's BOM, material, configured code and lot number fields (WXPurOrderEdit).
 */
class WXPurOrderEditTest extends HostTestSupport {
	/**
	 * There is one plug-in and one set of controls per test instance; open must run before any
	 * helper that uses order or view.
	 */
	private final WXPurOrderEdit plugin = new WXPurOrderEdit();
	private final Control bomname = new Control("bomname");
	private final Control batchno = new Control("batchno");
	private final BasedataEdit code = new BasedataEdit("configuredcode");
	private DynamicObject order;
	private FormView view;

	/** The form of the seeded order, saved first when asked. */
	private void open(boolean saved) {
		// Each call seeds a fresh order and builds a new form, replacing the previous ones.
		order = OutsourcingOrderExample.seedOrder();
		if (saved) {
			Store.save(order);
		}
		view = form(plugin, order, new EntryGrid("billentry"), code, bomname, batchno);
		// Listeners are registered after the view is bound, so the plug-in attaches them to these
		// controls.
		plugin.registerListener(new EventObject(plugin));
	}

	private DynamicObject row(int i) {
		return order.getDynamicObjectCollection("billentry").get(i);
	}

	private List<Object> values(int i, String... keys) {
		// Stream.toList keeps nulls, so values that are not set compare as null.
		return Arrays.stream(keys).map(row(i)::get).toList();
	}

	/** The user sets the field of the row. */
	private void change(String key, int row, Object value) {
		// The value is written before the event is fired, so the plug-in reads the new value while
		// handling the change.
		view.getModel().setValue(key, value, row);
		plugin.propertyChanged(new PropertyChangedArgs(new DynamicProperty(key), new ChangeData(row, value)));
	}

	/**
	 * Row-scoped actions such as clicks, the F7 and lot picking use the entry's current row.
	 */
	private void current(int row) {
		((DataModel) view.getModel()).setEntryCurrentRowIndex("billentry", row);
	}

	/**
	 * The plug-in's click listener is the first one on the control.
	 */
	private static void click(Control control) {
		((ClickListener) control.listeners.get(0)).click(new EventObject(control));
	}

	private BeforeF7SelectEvent f7(ListShowParameter list) {
		// Fires the configuredcode F7 with the given list and returns the event, so its cancel
		// flag can be checked.
		BeforeF7SelectEvent event = new BeforeF7SelectEvent(code, new DynamicProperty("configuredcode"), list);
		((BeforeF7SelectListener) code.listeners.get(0)).beforeF7Select(event);
		return event;
	}

	private void genLotNum() {
		// Imitates the end of a genlotnum operation, which is where the plug-in generates the
		// numbers.
		plugin.afterDoOperation(new AfterDoOperationEventArgs("genlotnum"));
	}

	private void setFeedType(String feedType) {
		// The feed type lives on the order's transaction type record, so it is changed in the
		// store, where the plug-in loads it.
		DynamicObject transType = load("mpdm_transactout", order.get("transactiontype"));
		transType.set("feedtype", feedType);
		Store.save(transType);
	}

	private DynamicObject bom(String number, Object type, String status, Object configuredCode) {
		// New BOMs share the material of row 0's current BOM, so only type, status and configured
		// code tell them apart in the list filter.
		return Seed.save("pdm_mftbom", "number", number, "material", load("pdm_mftbom", row(0).get("bomid")).get("material"),
				"type", type, "status", status, "enable", "1", "configuredcode", configuredCode, "version",
				Seed.save("pdm_bomversion", "name", "V-" + number));
	}

	private static List<Object> ids(String entity, List<QFilter> filters) {
		// Runs a list's filters against the store to get the ids that list would show.
		return Store.select(entity, filters.toArray(new QFilter[0])).stream().map(DynamicObject::getPkValue).toList();
	}

	/** A material's purchase info; its inventory info manages lots or not, by a strategy, assigned to the org. */
	private static DynamicObject material(boolean lot, String strategy, Object orgId) {
		// The material number is "M-" followed by the strategy, which later error texts show.
		DynamicObject master = Seed.save("bd_material", "number", "M-" + strategy);
		DynamicObject inv = Seed.save("bd_materialinventoryinfo", "masterid", master, "status", "C", "enablelot", lot,
				"ctrlstrategy", strategy);
		if (orgId != null) {
			// This row ties the inventory info to the org; a null orgId seeds no such row.
			DB.execute(DBRoute.of("sys"), "insert into t_bd_materialinvinfo_u values (" + orgId + "," + inv.getPkValue() + ")");
		}
		// Rows take the purchase info, whose masterid leads to the inventory and production info.
		return Seed.save("bd_materialpurchaseinfo", "masterid", master, "status", "C");
	}

	@Test
	void bomListOpensForRowAndChosenOrTypedBomFillsRow() {
		open(false);
		DynamicObject configuredCode = Seed.save("bd_configuredcode");
		Object type = load("pdm_mftbom", row(0).get("bomid")).get("type");
		// Only BOM-2 matches row 0's BOM type, status C and the row's configured code; BOM-3
		// differs in type and BOM-4 in status.
		DynamicObject bom = bom("BOM-2", type, "C", configuredCode);
		bom("BOM-3", Seed.save("pdm_bomtype"), "C", configuredCode);
		bom("BOM-4", type, "A", configuredCode);
		row(1).set("configuredcode", configuredCode);
		current(1);
		// With row 1 current, the click opens the BOM list for that row.
		click(bomname);
		ListShowParameter list = (ListShowParameter) view.shownForms.get(0);
		assertEquals(List.of(bom.getPkValue()), ids(list.getBillFormId(), list.getListFilterParameter().getQFilters()));
		// The list returns through a close callback with the action id bomname.
		assertEquals("bomname", list.getCloseCallBack().getActionId());
		plugin.closedCallBack(new ClosedCallBackEvent("bomname", new ListSelectedRowCollection(bom.getPkValue())));
		// Picking a BOM fills the row's BOM id, number and version name.
		assertEquals(List.of(bom.getPkValue(), "BOM-2", "V-BOM-2"), values(1, "bomid", "bomname", "bomversionname"));
		// Typing the number in row 0 looks the BOM up and gives the same id and version as picking
		// it.
		change("bomname", 0, "BOM-2");
		assertEquals(values(1, "bomid", "bomversion"), values(0, "bomid", "bomversion"));
	}

	@Test
	void materialGetsItsValidBom() {
		open(false);
		// Row 0's BOM is cleared first, so the material change, not the seed, is what fills it.
		row(0).set("bomid", null);
		row(0).set("bomname", null);
		change("material", 0, row(1).get("material"));
		// Row 1's material brings row 1's BOM onto row 0.
		assertEquals(values(1, "bomid", "bomname"), values(0, "bomid", "bomname"));
	}

	@Test
	void configuredCodeListIsOfRowMaterialAndChangingItClearsBom() {
		open(false);
		// One code belongs to row 1's material master and the other to an unrelated material.
		DynamicObject mine = Seed.save("bd_configuredcode", "material", row(1).get("material.masterid"));
		Seed.save("bd_configuredcode", "material", Seed.save("bd_material"));
		current(1);
		ListShowParameter list = new ListShowParameter();
		f7(list);
		// The list shows only the code of the current row's material.
		assertEquals(List.of(mine.getPkValue()), ids("bd_configuredcode", list.getListFilterParameter().getQFilters()));
		change("configuredcode", 1, mine);
		// Changing the code clears that row's BOM, while row 0 keeps BOM-M-100.
		assertEquals(Arrays.asList(null, null), values(1, "bomid", "bomname"));
		assertEquals("BOM-M-100", row(0).get("bomname"));
	}

	@Test
	void batchNumberTypedOrPickedFromLotMasterFiles() {
		open(false);
		// Leading and trailing full-width and half-width spaces are trimmed while the inner space
		// is kept, and a typed number leaves lot empty.
		change("batchno", 0, "　L 1　 ");
		assertEquals(Arrays.asList("L 1", null), values(0, "batchno", "lot"));
		// With parameter INV0003 enabled but no lot main file config for the order, the click
		// opens nothing.
		Seed.save("sbs_scmcapplevelparam", "number", "INV0003", "enable", "1");
		click(batchno);
		assertTrue(view.shownForms.isEmpty());
		Seed.save("bd_lotmainfilecfg", "billtype", "pm_om_purorderbill", "lotnumfield", "billentry.batchno", "lotidfield",
				"billentry.lot");
		current(1);
		// Once the config exists, the click on row 1 opens the lot picker, passing the config's
		// lot id field.
		click(batchno);
		FormShowParameter picker = view.shownForms.get(0);
		assertEquals(List.of("pm_om_selectlot", "billentry.lot", "pm_om_selectlot"), List.of(picker.getFormId(),
				picker.getCustomParam("lotidfield"), picker.getCloseCallBack().getActionId()));
		// The picker returns a map whose lot number and lot id go to the current row.
		plugin.closedCallBack(new ClosedCallBackEvent("pm_om_selectlot", Map.of("lotnumber", "L9", "lotid", 77L)));
		assertEquals(List.of("L9", 77L), values(1, "batchno", "lot"));
	}

	@Test
	void genLotNumGivesSavedOrderLotNumbersAndLots() {
		open(true);
		// Prefix LOT with serial 0 gives four-digit numbers starting at 1; row 1 draws the next
		// number after row 0.
		Seed.save("bd_lotcoderule", "material", row(0).get("material.masterid"), "prefix", "LOT", "serial", 0L);
		genLotNum();
		assertEquals(List.of("LOT0001", "LOT0002"), List.of(row(0).get("batchno"), row(1).get("batchno")));
		// Each generated number also gets a bd_lot record, and that record's id goes to the row's
		// lot.
		assertEquals(Store.select("bd_lot", new QFilter("number", "=", "LOT0002")).get(0).getLong("id"), row(1).getLong("lot"));
		assertTrue(view.messages.isEmpty());
	}

	@Test
	void unknownBomNumberClearsAndBomNameLockFollowsFeedType() {
		open(false);
		// An unknown number shows a tip and clears row 0's BOM.
		change("bomname", 0, "NOPE");
		assertEquals(List.of("BOM编码“NOPE”未找到。"), view.tips);
		// An empty number clears row 1's BOM without a second tip.
		change("bomname", 1, "");
		assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(row(0).get("bomid"), row(0).get("bomname"),
				row(1).get("bomid"), row(1).get("bomname")));
		assertEquals(1, view.tips.size());
		Seed.row(order, "billentry");
		// A new row is enabled while the feed type is not C.
		plugin.afterAddRow(new AfterAddRowEventArgs(new DynamicProperty("billentry"), new RowDataEntity(2)));
		assertTrue(view.isEnabled("bomname", 2));
		// With feed type C, binding data locks bomname on the existing rows and on each row added
		// later.
		setFeedType("C");
		plugin.afterBindData(new EventObject(plugin));
		assertFalse(view.isEnabled("bomname", 0));
		plugin.afterAddRow(new AfterAddRowEventArgs(new DynamicProperty("billentry"), new RowDataEntity(2)));
		assertFalse(view.isEnabled("bomname", 2));
	}

	@Test
	void materialWithoutProductionInfoBomOrByBomTransactionType() {
		open(false);
		DynamicObject pur = material(true, "2", null);
		// A purchase material with no production info gives an error naming its number and leaves
		// the row's BOM as it was.
		change("material", 0, pur);
		assertEquals(List.of("物料M-2未匹配到物料生产信息。"), view.errors);
		assertEquals("BOM-M-100", row(0).get("bomname"));
		// Production info for the order's org lets the change go through, and because the material
		// has no BOM the row's BOM is cleared.
		Seed.save("bd_materialmftinfo", "masterid", pur.get("masterid"), "createorg", order.get("org"), "status", "C",
				"enable", "1");
		change("material", 0, pur);
		assertEquals(Arrays.asList(null, null), values(0, "bomid", "bomname"));
		// Under feed type C, the change on row 1 does not replace its BOM.
		setFeedType("C");
		change("material", 1, pur);
		// Without a transaction type the change gives a tip and still leaves BOM-M-100.
		order.set("transactiontype", null);
		change("material", 1, pur);
		assertEquals(List.of("请填写“委外事务类型”。"), view.tips);
		assertEquals("BOM-M-100", row(1).get("bomname"));
	}

	@Test
	void batchNoEnabledWhereMaterialManagesLotsForReceivingOrg() {
		open(false);
		Object orgId = order.getDynamicObject("org").getPkValue();
		// Row 0 manages lots under strategy 2 and is assigned to the order's org; row 1 manages
		// lots under strategy 5 with no assignment; row 2 has no lots and already has a typed
		// batch number.
		row(0).set("material", material(true, "2", orgId));
		row(1).set("material", material(true, "5", null));
		Seed.row(order, "billentry", "material", material(false, "5", null), "entryrecorg", order.get("org"), "batchno", "X");
		plugin.afterBindData(new EventObject(plugin));
		// Rows whose material manages lots for the receiving org keep batchno enabled; row 2's
		// field is disabled and its batch number cleared.
		assertEquals(List.of(true, true, false), List.of(view.isEnabled("batchno", 0), view.isEnabled("batchno", 1),
				view.isEnabled("batchno", 2)));
		assertNull(row(2).get("batchno"));
		DynamicObject otherOrg = Seed.save("bos_org", "number", "1002");
		// Row 0's strategy 2 relies on the assignment, so a receiving org without one disables
		// batchno when the row is bound again.
		row(0).set("entryrecorg", otherOrg);
		plugin.entryGridBindData(new EntryGridBindDataEvent(List.of(new RowDataEntity(0))));
		assertFalse(view.isEnabled("batchno", 0));
		// Setting the receiving org back re-enables the field at once through propertyChanged.
		change("entryrecorg", 0, order.get("org"));
		assertTrue(view.isEnabled("batchno", 0));
	}

	@Test
	void tipsWithoutMaterialSavedOrderOrLotMasterFiles() {
		open(false);
		// On the unsaved order without a config, and then without a material, each of the four
		// steps adds one tip in the asserted order and opens nothing.
		genLotNum();
		click(batchno);
		row(0).set("material", null);
		click(bomname);
		// The configured-code F7 is cancelled when the row has no material.
		assertTrue(f7(new ListShowParameter()).isCancel());
		assertEquals(List.of("当前单据未保存，无法生成批号。", "未启用批号主档。", "请录入物料编码。", "请录入物料编码。"), view.tips);
		assertTrue(view.shownForms.isEmpty());
	}

	@Test
	void genLotNumErrorsShownAsOneMessage() {
		open(true);
		genLotNum();
		// Rows without a lot rule are collected into one message, one line each with a trailing
		// newline, and no lot is created.
		assertEquals(List.of("生成批号异常\n第1行物料没有批号规则。\n第2行物料没有批号规则。\n"), view.messages);
		assertTrue(Store.all("bd_lot").isEmpty());
		view.messages.clear();
		Seed.save("bd_lotcoderule", "material", row(0).get("material.masterid"), "prefix", "LOT", "serial", 0L);
		// LOT0001 already belongs to another material, so the number generated for row 0 is
		// refused.
		Seed.save("bd_lot", "number", "LOT0001", "material", Seed.save("bd_material"));
		genLotNum();
		assertEquals(List.of("“批号主档”生成异常。\n第1行批号LOT0001已是其他物料的批号。\n"), view.messages);
		// Row 0 is left with an empty batch number while row 1 keeps LOT0002, so an error on one
		// row does not stop the others.
		assertEquals(List.of("", "LOT0002"), List.of(row(0).get("batchno"), row(1).get("batchno")));
	}
}

/*
 * Adds two behaviours to the outsourcing order list. The list control is refreshed after every
 * operation. A copy of a single selected order is cancelled when any of its entries uses a BOM
 * whose enable value is "0": the order's entry BOM ids are loaded, the BOMs are fetched in one
 * cached query, and one error notification is shown for each disabled BOM found.
 */
package kd.scmc.pm.formplugin.om;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Description: 委外订单列表插件
 * 
 */
public class PurOrderList extends AbstractListPlugin {

	private static final String BILLLISTAP = "billlistap";
	private static final String KEY_BILLENTRY = "billentry";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		if ("viewstock".equals(key)) {

		}

		// The refresh runs for every operation key, not only for viewstock.
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		billList.refresh();
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("copy".equals(operateKey)) {
			BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
			ListSelectedRowCollection selects = billList.getSelectedRows();
			// 选择多个进行复制直接跳过
			int size = selects.size();
			// When several orders are selected, the BOM check is skipped and the copy goes ahead;
			// with none selected, the query below matches nothing, so nothing is checked.
			if (size > 1) {
				return;
			}
			Object[] entryPrimaryKeyValues = selects.getPrimaryKeyValues();
			QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);
			// Only billentry.bomid is loaded, since that is all the check reads.
			DynamicObject[] load = BusinessDataServiceHelper.load("pm_om_purorderbill", "billentry.bomid",
					new QFilter[] { qFilter });
			Set<Long> bomIds = Arrays.stream(load).map(t -> t.getDynamicObjectCollection(KEY_BILLENTRY))
					.flatMap(Collection::stream).map(t -> t.getLong("bomid")).filter(Objects::nonNull)
					.collect(Collectors.toSet());

			QFilter qf = new QFilter("id", "in", bomIds);
			Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", "enable,number",
					qf.toArray());

			for (DynamicObject order : load) {
				DynamicObjectCollection entry = order.getDynamicObjectCollection(KEY_BILLENTRY);
				for (DynamicObject entryrow : entry) {
					long bomid = entryrow.getLong("bomid");
					// Entries whose BOM is not found among the loaded BOMs are skipped and do not
					// block the copy.
					DynamicObject bom = boms.get(bomid);
					if(bom ==null) {
						continue;
					}
					String enable = bom.getString("enable");
					if ("0".equals(enable)) {
						this.getView()
								.showErrorNotification(String
										.format(ResManager.loadKDString("BOM“%s”已禁用，不允许复制。", "PurOrderList_0",
												"scmc-mm-om"), bom.getString("number")));
						// Cancelling does not stop the loops, so every disabled BOM on the order
						// gets its own notification.
						args.setCancel(true);
					}
				}

			}

		}
	}
}

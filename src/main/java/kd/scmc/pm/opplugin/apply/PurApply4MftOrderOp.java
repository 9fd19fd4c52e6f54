/*
 * Runs as an operation plug-in on purchase requisitions. It adds the header and entry fields the
 * checks read to the load list, then registers one validator that branches on the operation key.
 * Save and submit check that entries of certain business types carry a bomtime, and look for
 * purchase orders already generated downstream of the same source order entry. Audit and unaudit
 * check the source order entries each row references through a helper query. Both order checks run
 * only on bills that ignore() does not skip.
 */
package kd.scmc.pm.opplugin.apply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.business.helper.OutPurHelper;
import kd.scmc.pm.common.om.botp.BotpTrackerHelper;

/**
 * 采购申请单-委外生产订单操作插件
 */
public class PurApply4MftOrderOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(PurApply4MftOrderOp.class);

	public static final String OP_SAVE = "save";
	public static final String OP_DELETE = "delete";
	public static final String OP_SUBMIT = "submit";
	public static final String OP_UNSUBMIT = "unsubmit";
	public static final String OP_AUDIT = "audit";
	public static final String OP_UNAUDIT = "unaudit";


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The validator reads biztype, the billentry rows, their source fields, bomtime and seq
		// from the loaded bill, so these keys must stay in this list.
		List<String> keys = e.getFieldKeys();
		// 基本信息
		keys.add("billno");
		keys.add("org");
		keys.add("biztype");
		// 分录
		keys.add("billentry");
		keys.add("billentry.seq");
		keys.add("billentry.supplier");
		keys.add("billentry.material");
		keys.add("billentry.entryreqorg");
		keys.add("srcbillid");
		keys.add("srcbillentity");
		keys.add("srcbillentryid");
		keys.add("mftorderid");
		keys.add("mftorderentryid");
		keys.add("entryreqdept");
		keys.add("ecostcenter");
		keys.add("isredordermate");
		keys.add("bomtime");
		keys.add("deliverdate");
		keys.add("linetype");
		keys.add("linetype.storage");
		keys.add("qty");
		keys.add("baseunit");
		keys.add("unit");
		keys.add("baseqty");
		keys.add("auxunit");
		keys.add("auxpty");
		keys.add("auxqty");
		keys.add("applyqty");
		keys.add("material");
		keys.add("materialmasterid");
		keys.add("entryreqorg");
		keys.add("reqdate");
		keys.add("configuredcode");
		keys.add("tracknumber");
		keys.add("project");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		e.addValidator(new OutPurApplyValidator());
	}

	/**
	 * 校验器
	 */
	private static class OutPurApplyValidator extends AbstractValidator {
		@Override
		public void validate() {
			// Operation keys other than save, submit, audit and unaudit match neither branch and
			// add no message.
			String operateKey = getOperateKey();
			if (!OP_SAVE.equals(operateKey) && !OP_SUBMIT.equals(operateKey)) {
				if (OP_AUDIT.equals(operateKey) || OP_UNAUDIT.equals(operateKey)) {
					// 审核、反审核：校验源头生产订单分录状态
					validateMftOrderStatus(operateKey);

				}
			} else {
				// 保存、提交：校验展开时间及源单是否已生成下游单据
				checkBOMTime();
				validatePushed();
			}
		}

		/**
		 * 校验-展开时间是否为空
		 */
		private void checkBOMTime() {
			// Only bills whose business type number is WX110 or 4011 are checked, and a bill with
			// no business type is skipped. Each entry row with a null bomtime adds one error
			// naming the row's seq, so a bill with three empty rows gets three messages.
			for (ExtendedDataEntity extend : dataEntities) {
				DynamicObject entity = extend.getDataEntity();
				DynamicObject bizType = entity.getDynamicObject("biztype");
				if (bizType == null) {
					continue;
				}
				String biztypeNumber = bizType.getString("number");
				if (StringUtils.equals("WX110", biztypeNumber) || StringUtils.equals("4011", biztypeNumber)) {
					DynamicObjectCollection billEntrys = entity.getDynamicObjectCollection("billentry");
					if (billEntrys != null) {
						for (DynamicObject billentry : billEntrys) {
							Object bomtime = billentry.get("bomtime");
							if (bomtime == null) {
								// 请填写分录第%1$s行“展开时间”。
								addMessage(extend,
										String.format(
												ResManager.loadKDString("请填写分录第%1$s行“展开时间”。",
														"PurApply4MftOrderOp_0", "scmc-mm-om"),
												billentry.get("seq")),
										ErrorLevel.Error);
							}
						}
					}
				}
			}
		}

		/**
		 * 校验-源单是否已生成下游单据
		 */
		private void validatePushed() {
			// The map key joins source entity and source entry id; for example, om_mftorder and
			// entry 501 give om_mftorder_501. The value records which bill and row produced the
			// key. The two lists stay parallel, with one bill id per entry id, and are passed
			// together to trackDown.
			Map<String, OutPurApplyValidatorData> srcBillEntryIdMap = new HashMap<>(16);
			List<Long> srcEntryIdList = new ArrayList<>();
			List<Long> srcBillIdList = new ArrayList<>();
			// 收集源头生产订单单据体id
			for (ExtendedDataEntity extend : dataEntities) {
				DynamicObject entity = extend.getDataEntity();

				if (ignore(entity)) {
					continue;
				}

				DynamicObjectCollection dynamicObjectCollection = entity.getDynamicObjectCollection("billentry");
				if (dynamicObjectCollection != null) {
					// 收集源单id
					for (DynamicObject row : dynamicObjectCollection) {
						String srcBillEntity = row.getString("srcbillentity");
						long srcBillEntryId = row.getLong("srcbillentryid");
						// Rows with a zero source entry id have nothing to track and are skipped.
						if (0 == srcBillEntryId) {
							continue;
						}

						if ("om_mftorder".equals(srcBillEntity)) {// 源单是生产订单时才校验
							// If two rows share a source entry, the later row replaces the earlier
							// one in the map, so only that row's bill can be reported.
							srcBillEntryIdMap.put(srcBillEntity + '_' + srcBillEntryId,
									new OutPurApplyValidatorData(extend, row.getPkValue()));
							srcEntryIdList.add(srcBillEntryId);
							long srcBillId = row.getLong("srcbillid");
							srcBillIdList.add(srcBillId);
						}
					}
				}
			}
			if (srcBillEntryIdMap.size() == 0) {
				return;
			}
			// 取生产订单下游的采购申请或采购订单
			Set<Object> applyBillIds = new HashSet<>(16);
			Set<Object> purBillIds = new HashSet<>(16);
			if (!srcEntryIdList.isEmpty()) {
				List<String> applyEntitys = new ArrayList<>(1);
				applyEntitys.add("pm_purapplybill");
				// Only the sets of downstream bill ids are kept, merged into one set. The source
				// entry behind each match is recovered later from the queried bills' own source
				// fields.
				Long[] mftEntryIds = srcEntryIdList.toArray(new Long[0]);
				Long[] mftBillIds = srcBillIdList.toArray(new Long[0]);

				// 查询下游采购申请id
				Map<Object, Set<Object>> mftEntryId_applyBillidsMap = BotpTrackerHelper.trackDown(
						"om_mftorder", "treeentryentity", applyEntitys,
						mftBillIds, mftEntryIds);
				if (!mftEntryId_applyBillidsMap.isEmpty()) {
					mftEntryId_applyBillidsMap.values().forEach(applyBillIds::addAll);
				}

				// 查询下游 采购订单id
				List<String> purEntitys = new ArrayList<>(1);
				purEntitys.add("pm_purorderbill");
				Map<Object, Set<Object>> mftEntryId_purBillidsMap = BotpTrackerHelper.trackDown(
						"om_mftorder", "treeentryentity", purEntitys, mftBillIds,
						mftEntryIds);
				if (!mftEntryId_purBillidsMap.isEmpty()) {
					mftEntryId_purBillidsMap.values().forEach(purBillIds::addAll);
				}
			}

			// 校验-是否已存在下游采购订单
			if (!purBillIds.isEmpty()) {
				// The query is limited to the tracked bill ids and to entries sourced from
				// om_mftorder, so checkPushed can match each returned entry against the map.
				QFilter qFilter = new QFilter("billentry.srcbillentity", "=", "om_mftorder")
						.and("id", "in", purBillIds);
				checkPushed(srcBillEntryIdMap, "pm_purorderbill", qFilter.toArray());
			}

			// 校验-是否已存在下游采购申请
			if (!applyBillIds.isEmpty()) {
				QFilter qFilter = new QFilter("billentry.srcbillentity", "=", "om_mftorder")
						.and("id", "in", applyBillIds);
				checkPushed(srcBillEntryIdMap, "pm_purapplybill", qFilter.toArray());
			}
		}

		/**
		 * Pairs the bill being validated with the primary key of its row that referenced a source
		 * entry. Only the bill is read back when a message is added.
		 */
		private static class OutPurApplyValidatorData {
			private final ExtendedDataEntity extendedDataEntity;
			private final Object entryId;

			ExtendedDataEntity getExtendedDataEntity() {
				return extendedDataEntity;
			}

			Object getEntryId() {
				return entryId;
			}

			OutPurApplyValidatorData(ExtendedDataEntity extendedDataEntity, Object entryId) {
				this.extendedDataEntity = extendedDataEntity;
				this.entryId = entryId;
			}
		}

		/**
		 * 校验-源头制造工单状态
		 *
		 * @param operateKey 操作标识
		 */
		private void validateMftOrderStatus(String operateKey) {
			// 收集源头生产订单单据体id
			Map<Long, List<ExtendedDataEntity>> mftOrderEntryIdMap = new HashMap<>(16);
			// Groups bills by the mftorderentryid of each qualifying row, so one queried entry can
			// flag every bill that refers to it. A bill is added once per referring row, so two
			// such rows in one bill add the message twice.
			for (ExtendedDataEntity extend : dataEntities) {
				DynamicObject entity = extend.getDataEntity();

				if (ignore(entity)) {
					continue;
				}

				DynamicObjectCollection dynamicObjectCollection = entity.getDynamicObjectCollection("billentry");
				if (dynamicObjectCollection != null) {
					for (DynamicObject row : dynamicObjectCollection) {
						String srcBillEntity = row.getString("srcbillentity");
						// 源头制造工单
						if (!"om_mftorder".equals(srcBillEntity)) {
							continue;
						}
						// 源头制造工单分录id
						long mftOrderEntryId = row.getLong("mftorderentryid");
						if (0 == mftOrderEntryId) {
							continue;
						}
						List<ExtendedDataEntity> extendedDataEntityList = mftOrderEntryIdMap.get(mftOrderEntryId);
						if (extendedDataEntityList == null) {
							extendedDataEntityList = new ArrayList<>();
						}
						extendedDataEntityList.add(extend);
						mftOrderEntryIdMap.put(mftOrderEntryId, extendedDataEntityList);
					}
				}
			}
			// 查询关联单据分录状态
			if (mftOrderEntryIdMap.size() > 0) {
				// Every row the helper returns is treated as failing: its id is looked up in the
				// map, and each bill listed under it gets the operation-specific message. A null
				// result adds no messages.
				DynamicObjectCollection dynamicObjectCollection = OutPurHelper
						.queryMftOrderEntry(mftOrderEntryIdMap.keySet());
				if (dynamicObjectCollection == null) {
					return;
				}
				String message = OutPurHelper.getMftOrderStatusValidMessage(operateKey);
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					long queryMftOrderEntryId = dynamicObject.getLong("id");
					List<ExtendedDataEntity> extendedDataEntities = mftOrderEntryIdMap.get(queryMftOrderEntryId);
					if (extendedDataEntities != null) {
						for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
							addMessage(extendedDataEntity, message, ErrorLevel.Error);
						}
					}
				}
			}
		}

		/**
		 * 是否忽略校验
		 *
		 * @param entity 单据实体
		 * @return true-忽略；false-不忽略
		 */
		private boolean ignore(DynamicObject entity) {
			DynamicObject bizType = entity.getDynamicObject("biztype");
			// Validation applies only when the business type's primary key equals this fixed id
			// and the bill's entity is pm_purapplybill. Any other bill, including one with no
			// business type, is ignored. The cast unboxes the key, so it must be a Long.
			if (bizType != null && 1002795213917594624L == (long) bizType.getPkValue()
					&& "pm_purapplybill".equals(entity.getDataEntityType().getName())) {
				return false;
			}
			return true;
		}

		/**
		 * 校验-是否存在下游单据
		 *
		 * @param srcBillEntryIdMap 源单分录标识与校验数据映射
		 * @param entityName        实体名称
		 * @param qFilters          过滤条件
		 */
		private void checkPushed(Map<String, OutPurApplyValidatorData> srcBillEntryIdMap, String entityName,
				QFilter[] qFilters) {
			// 已生成下游
			DynamicObjectCollection dynamicObjects = OutPurHelper.query(entityName, qFilters);
			if (dynamicObjects == null) {
				return;
			}
			String srcBillEntryIdKey;
			String srcBillEntityKey;
			if ("pm_purapplybill".equals(entityName)) {
				srcBillEntryIdKey = "billentry.srcbillentryid";
				srcBillEntityKey = "billentry.srcbillentity";
			} else {
				srcBillEntryIdKey = "billentry.srcbillentryid";
				srcBillEntityKey = "billentry.srcbillentity";
			}

			for (DynamicObject dynamicObject : dynamicObjects) {
				// Each returned row is one downstream entry. Its own source entity and entry id
				// rebuild the key used in validatePushed, so only entries tracing back to the same
				// source entry as a row being saved will match.
				long srcBillEntryId = dynamicObject.getLong(srcBillEntryIdKey);
				OutPurApplyValidatorData validatorData = srcBillEntryIdMap
						.get(dynamicObject.getString(srcBillEntityKey) + '_' + srcBillEntryId);
				if (validatorData == null) {
					continue;
				}
				// 已关联生成采购订单。
				if ("pm_purorderbill".equals(entityName)) {
					addMessage(validatorData.getExtendedDataEntity(),
							ResManager.loadKDString("已关联生成采购订单。", "PurApply4MftOrderOp_1", "scmc-mm-om"),
							ErrorLevel.Error);
				}
			}
		}

	}

}

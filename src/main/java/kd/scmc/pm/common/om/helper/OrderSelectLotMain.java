/*
 * Supports lot main-file handling on order bills in two ways: it opens a modal lot selection form
 * for the current entry row, and after an operation it writes matched lot ids back onto bill
 * entries. matchBillLotId asks the remote LotMainFileService for matches. It keeps only entries
 * that queryBatchEnable marks as lot-controlled, which it works out from two lookups (material
 * inventory info and org-to-material assignments). It then writes ids through setEntryLotidByMatch
 * and collects failing rows with assembErrMap. showMatchErrmsg turns those rows into one thrown
 * exception. checkDirtyFlag decides whether the service works from the in-memory bill or from
 * saved ids, using the static sets of watched field names.
 */
package kd.scmc.pm.common.om.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 调相应批号主档的取值服务
 */
public class OrderSelectLotMain {
	
	private static final Log logger = LogFactory.getLog(OrderSelectLotMain.class);
	/**
	 * Parameter number looked up in sbs_scmcapplevelparam by isUseLotMainFile.
	 */
	private static final String ENABLE_LOT_MAIN_FILE = "INV0003";
	/**
	 * @Description:触发显示批号主档
	 * @param form
	 * @param view
	 * @param model
	 * @param entityNum
	 */
	public static void showPageLotMainfileList(IFormPlugin form, IFormView view, IDataModel model, String entityNum) {
		// When the parameter is off, only a tip is shown and no form opens.
		if(isUseLotMainFile()) {
			DynamicObject bill = model.getDataEntity();
			int rowIndex = model.getEntryCurrentRowIndex(entityNum);
			DynamicObject selectEntry = model.getEntryRowEntity(entityNum, rowIndex);
			// Entry key plus ".batchno", e.g. "billentry.batchno". The same path goes to both
			// service calls and to the opened form.
			String lotnumField = entityNum + ".batchno";
			String billtype = bill.getDataEntityType().getName();
			// The service returns the lot main-file configurations for this bill type and entry
			// type. A null or empty result means no form is configured, so the method returns
			// silently.
			Set<DynamicObject> cfgDynamicObject = (Set<DynamicObject>)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService","getLotMainFileBillConfigByBillAndLotNum",  
					new Object[] {billtype, selectEntry.getDataEntityType().getName(),bill,lotnumField});
			if(Objects.isNull(cfgDynamicObject) || cfgDynamicObject.size() == 0) {//没有配置批号主档弹出页面
				return;
			}
			// Only the first configuration in the set's iteration order supplies the lot id field
			// passed to the form.
			String lotidfield = new ArrayList<DynamicObject>(cfgDynamicObject).get(0).getString("lotidfield");
			QFilter filter = (QFilter) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService","getLotMainfFileFilterByLotnum",  //批号主档过滤条件
					new Object[] {bill, selectEntry, lotnumField});
			Map<String, Object> paramMap = new HashMap<String, Object>(3);
			paramMap.put("formId", "pm_om_selectlot");
			paramMap.put("lotidfield", lotidfield);
			paramMap.put("lotnumField", lotnumField);
			// The filter travels as its serialized string form in the parameter map. A null filter
			// is passed as null.
			paramMap.put("filter",Objects.isNull(filter) ? null : filter.toSerializedString() );
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
			showParameter.getOpenStyle().setShowType(ShowType.Modal );
			// The close callback uses action id "pm_om_selectlot", so the plugin's closed callback
			// can tell this form's return apart from others.
			showParameter.setCloseCallBack(new CloseCallBack(form, "pm_om_selectlot" ));
			view.showForm(showParameter); 
		}else {
			view.showTipNotification(ResManager.loadKDString("未启用批号主档。","OrderSelectLotMain_0","scmc-mm-om",new Object[0]));
		}
	}
	
	/**
	 * 是否启用批号主档
	 * 
	 * @return
	 */
	public static boolean isUseLotMainFile() {
		// Reads the parameter record from cache. A missing record counts as disabled.
		DynamicObject systemCallParam = BusinessDataServiceHelper.loadSingleFromCache(
				"sbs_scmcapplevelparam", "enable", new QFilter("number", "=", ENABLE_LOT_MAIN_FILE).toArray());
		return !Objects.isNull(systemCallParam) && systemCallParam.getBoolean("enable");
	}
	
	/**
	 * <ol>
	 * <li>根据匹配到的批号主档设置分录的【批号id】，匹配出错时报错。
	 * </ol>
	 * 
	 * @param bills
	 * @param operate
	 * @param entityName
	 */
	public static void matchBillLotId(DynamicObject[] bills, String operate, String entityName) {
		// Null or empty input matches nothing and raises nothing.
		if(bills==null || bills.length==0){
			return;
		}
		
		String billtype = null;
		
		int billsize = bills.length;
		List<Long> billids = new ArrayList<>(billsize);
		boolean dirtyflag = false;
		DynamicObject billSingle = null;
		for (DynamicObject bill : bills) {
			// Only the first bill fixes billtype and billSingle and sets the dirty flag. It is
			// dirty if it was not loaded from the database or, when it is the only bill, if
			// checkDirtyFlag sees a watched change. Later bills only contribute their ids.
			if (billtype == null) {
				// 非从数据库加载的单据视为脏数据。
				billtype = bill.getDynamicObjectType().getName();
				boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
				billSingle = bill;
				if (!isFromDataBase) {
					dirtyflag = true;
				}

				// 若当前单据有关注的字段变化,仍视为脏数据。
				if (billsize == 1) {
					if (checkDirtyFlag(bill)) {
						dirtyflag = true;
					}
				}
			}

			Long billid = (Long) bill.getPkValue();
			billids.add(billid);
		}
		
		// 获取匹配的批号主档
		// <billno,<billentryKey,<lotidfield,Long>>>
		Map<String, Map<String, Map<String, Long>>> allLotMatchMap;
		// A dirty bill is sent as the in-memory object, because its unsaved values matter; only
		// billSingle is sent. Otherwise the service receives the ids of all bills.
		if (dirtyflag) {
			allLotMatchMap = (Map<String, Map<String, Map<String, Long>>>) DispatchServiceHelper.invokeBizService(
					"mpscmm", "mscommon", "LotMainFileService", "genLotBySingleOperate",
					new Object[] { billtype, operate, billSingle });
		} else {
			allLotMatchMap = (Map<String, Map<String, Map<String, Long>>>) DispatchServiceHelper.invokeBizService(
					"mpscmm", "mscommon", "LotMainFileService", "genLotByOperate",
					new Object[] { billtype, operate, billids });
		}
		// An empty match map leaves every entry untouched and raises no error.
		if (!allLotMatchMap.isEmpty()) {

			Map<String, Map<String, List<String>>> errBillsMap = new HashMap<>();
			// Lot-control status is computed once for all bills' entries, keyed by entry primary
			// key.
			Map<Object, Boolean> resMap = queryBatchEnable(bills, entityName);
			
			for (DynamicObject bill : bills) {
				String billno = bill.getString("billno");
				Map<String, Map<String, Long>> billMatchMap = allLotMatchMap.get(billno);
				if (billMatchMap != null) {
					
					DynamicObjectCollection billentries = bill.getDynamicObjectCollection(entityName);
					for (DynamicObject billentry : billentries) {
						
						// Key such as "billentry.1001". It must match the inner key format the
						// service uses in its result.
						String billentrykey = new StringBuilder(entityName).append('.').append(billentry.getPkValue())
								.toString();
						
						DynamicObject material = billentry.getDynamicObject("material");
						DynamicObject entryRecOrg = billentry.getDynamicObject("entryrecorg");
						// Same skip rule as queryBatchEnable, where such entries are recorded as
						// false.
						if (Objects.isNull(material) || Objects.isNull(entryRecOrg)) continue;

						// An entry with no recorded status is treated as not lot-controlled.
						Boolean res = resMap.get(billentry.getPkValue()) == null ? Boolean.FALSE
								: resMap.get(billentry.getPkValue());
						if (!res) {
							continue;
						}
							
						//分录批号不为空时，才开始填充匹配主档的批次号
						if(StringUtils.isBlank(billentry.getString("batchno"))) {
							continue;
						}

						// Writes the positive matched ids and returns the lot id fields whose
						// match came back negative.
						Set<String> errCols = setEntryLotidByMatch(billentry, billMatchMap, billentrykey);

						if (!errCols.isEmpty()) {

							// 组装错误报错信息
							assembErrMap(errBillsMap, billno, billentry, null);
						}

					}

				}
			}

			// Every bill is processed before anything is thrown. The lot ids already set on
			// entries stay set, then a single exception lists all failing rows.
			if (!errBillsMap.isEmpty()) {
				showMatchErrmsg(errBillsMap, billtype);

			}

		}

	}
	// 增加数据查询后，判断是否启用批号。
	private static Map<Object, Boolean> queryBatchEnable(DynamicObject[] bills, String entityName) {
    	// Maps each entry primary key to whether its material is lot-controlled for the entry's
    	// receiving org.
    	Map<Object, Boolean> res = new HashMap<>();
    	// 物料ID
    	Set<Object> materialIds = new HashSet<>();
    	// 组织ID
    	Set<String> orgIds = new HashSet<>();
    	
    	for (DynamicObject bill : bills) {
    		
    		DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entityName);
    		for (DynamicObject entry : entrys) {
    			
    			DynamicObject material = entry.getDynamicObject("material");
				DynamicObject entryRecOrg = entry.getDynamicObject("entryrecorg");
				if (Objects.isNull(material) || Objects.isNull(entryRecOrg)) continue;
				
    			// Org ids are kept as strings so queryOrgMaterialMap can join them into SQL.
    			materialIds.add(material.getDynamicObject("masterid").getPkValue());
    			orgIds.add(String.valueOf(entryRecOrg.getPkValue()));
    		}
    	}
    	
    	// Contains only materials whose inventory info has enablelot true. Its values look like
    	// "inventoryInfoId@ctrlstrategy".
    	Map<Long, String> masterIdMap = queryMaterialMap(materialIds);
    	// 组装 org->material数据
    	Map<Long, List<Long>> orgMaterialMap = queryOrgMaterialMap(orgIds);
    	
    	for (DynamicObject bill : bills) {
    		
    		DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entityName);
    		for (DynamicObject entry : entrys) {
    			DynamicObject material = entry.getDynamicObject("material");
				DynamicObject entryRecOrg = entry.getDynamicObject("entryrecorg");
				
				Boolean flag = Boolean.FALSE;
				
				if (Objects.nonNull(material) && Objects.nonNull(entryRecOrg)) {
					 
					Object orgId = entryRecOrg.getPkValue();
					Object masterid = material.getDynamicObject("masterid").getPkValue();
					if (masterIdMap.containsKey(masterid)) {
						
						String strategyInfo = masterIdMap.get(masterid);
						if (strategyInfo.contains("@")) {
							
							List<Long> ids = orgMaterialMap.get(orgId);
							String[] split = strategyInfo.split("@");
							// A control strategy of "5" enables the entry for any org. Otherwise
							// the inventory info id must be assigned to the entry's org. Example:
							// masterIdMap {200 → "300@2"} and orgMaterialMap {100 → [300]} give
							// true for org 100 and false for org 101.
							if (Objects.equals(split[1], "5")) {
								
								flag = Boolean.TRUE;
							} else {
								
								if (Objects.nonNull(ids) && ids.contains(Long.valueOf(split[0]))) {
									
									flag = Boolean.TRUE;
								}
							}
						}
					}
				}
    			
    			// Every entry gets a value, with false as the default, including entries lacking
    			// material or org.
    			res.put(entry.getPkValue(), flag);
    		}
    	}
    	
    	return res;
    }

	/**
	 * Groups the inventory info ids (fdataid) assigned to each using org (fuseorgid).
	 */
	private static Map<Long, List<Long>> queryOrgMaterialMap(Set<String> orgIds) {
    	Map<Long, List<Long>> res = new HashMap<>();
    	
		// An empty id set returns an empty map without running the query, so no empty IN list is
		// built.
		if (Objects.isNull(orgIds) || orgIds.isEmpty()) {
			
			return res;
		}
		
		// {"100","101"} becomes "100,101", giving "fuseorgid in (100,101)".
		String join = orgIds.stream().collect(Collectors.joining(","));
		String sql = "select fuseorgid,fdataid from t_bd_materialinvinfo_u where fuseorgid in (" + join + ")";
		try (DataSet dataSet = DB.queryDataSet("setBatchNoEnable259", DBRoute.of("sys"),  sql);) {
			
			while (dataSet.hasNext()) {
				
				Row next = dataSet.next();
				Long fuseorgid = next.getLong("fuseorgid");
				Long fdataid = next.getLong("fdataid");
				
				if (res.containsKey(fuseorgid)) {
					
					res.get(fuseorgid).add(fdataid);
				} else {
					
					List<Long> dataIds = new ArrayList<>();
					dataIds.add(fdataid);
					res.put(fuseorgid, dataIds);
				}
			}
		}
		
		return res;
	}

	/**
	 * Keeps only materials whose inventory info has enablelot true, keyed by master id.
	 */
	private static Map<Long, String> queryMaterialMap(Set<Object> materials) {
		QFilter qFilter = new QFilter("masterId", "in", materials);
		qFilter.and(new QFilter("enablelot", "=", Boolean.TRUE));
		Map<Long, String> masterIdMap = new HashMap<>();
		
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryMaterialMap284", 
				"bd_materialinventoryinfo", "id,masterId,ctrlstrategy", qFilter.toArray(), null);) {
			
			while (dataSet.hasNext()) {
				
				Row next = dataSet.next();
				Long masterId = next.getLong("masterId");
				Long id = next.getLong("id");
				Object ctrlstrategy = next.get("ctrlstrategy");
				// If one master id has several rows, the last row read overwrites the earlier
				// ones.
				masterIdMap.put(masterId, id + "@" + ctrlstrategy);
			}
		}
		
		return masterIdMap;
	}
	
	/**
	 * Builds one message with each bill number followed by a segment per entry type. Each segment
	 * holds the entry's display name and its list of row numbers, e.g. "PO001" then the name with
	 * "[1, 3]" from the list's toString. It always ends by throwing.
	 */
	private static void showMatchErrmsg(Map<String, Map<String, List<String>>> errBillsMap, String billtype) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billtype);
		Map<String, EntityType> entrytypes = mainEntityType.getAllEntities();
		StringBuilder errEntryMsgBuilder = new StringBuilder();
		for (Entry<String, Map<String, List<String>>> errBillsEntry : errBillsMap.entrySet()) {
			String billno = errBillsEntry.getKey();
			errEntryMsgBuilder.append(billno);
			Map<String, List<String>> errEntriesMap = errBillsEntry.getValue();
			for (Entry<String, List<String>> errEntry : errEntriesMap.entrySet()) {
				String entrytype = errEntry.getKey();
				String entryname = entrytypes.get(entrytype).getDisplayName().getLocaleValue();
				errEntryMsgBuilder.append(String.format(ResManager.loadKDString("[%1$s]第[%2$s]行。","OrderSelectLotMain_1","scmc-mm-om",new Object[0]), entryname, errEntry.getValue()));
			}
		}
		throw new KDBizException(String.format(ResManager.loadKDString("以下单据分录的批号已存在,但物料不一致，请修改“%s”。","OrderSelectLotMain_2","scmc-mm-om",new Object[0]), errEntryMsgBuilder.toString()));
	}

	/**
	 * Nests bill number → entry type → row numbers. Containers are created on first use and stored
	 * only when absent. A parentSeq of "2" and seq "1" gives "2-1"; without a parentSeq the plain
	 * seq is added.
	 */
	private static void assembErrMap(Map<String, Map<String, List<String>>> errBillsMap, String billno,
			DynamicObject billentry, String parentSeq) {
		String seq = String.valueOf(billentry.getInt("seq"));
		String entrytype = billentry.getDataEntityType().getName();
		// getOrDefault returns a fresh map that is not yet stored; the containsKey checks below
		// store it once.
		Map<String, List<String>> errEntriesMap = errBillsMap.getOrDefault(billno, new HashMap<>());
		List<String> errEntries = errEntriesMap.getOrDefault(entrytype, new ArrayList<>());
		if (parentSeq != null) {
			errEntries.add(new StringBuilder(parentSeq).append('-').append(seq).toString());
		} else {
			errEntries.add(seq);
		}
		if (!errEntriesMap.containsKey(entrytype)) {
			errEntriesMap.put(entrytype, errEntries);
		}
		if (!errBillsMap.containsKey(billno)) {
			errBillsMap.put(billno, errEntriesMap);
		}
	}

	/**
	 * Only entries that appear in the match map are touched. A missing entry returns an empty set.
	 */
	private static Set<String> setEntryLotidByMatch(DynamicObject billentry,
			Map<String, Map<String, Long>> billMatchMap, String billentrykey) {
		Map<String, Long> billentryMatchMap = billMatchMap.get(billentrykey);
		if (billentryMatchMap != null) {
			Set<String> errCols = new HashSet<>();
			for (Entry<String, Long> billentryMatchEntry : billentryMatchMap.entrySet()) {
				String lotidcol = billentryMatchEntry.getKey();
				Long lotid = billentryMatchEntry.getValue();
				// A positive id is written, a negative id marks the field as failed, and zero is
				// ignored.
				if (lotid > 0) {
					billentry.set(lotidcol, lotid);
				} else if (lotid < 0) {
					// 匹配失败的批号id字段
					errCols.add(lotidcol);
				}
			}
			return errCols;
		}
		return Collections.emptySet();
	}
	// 单据关注的字段列表,脏数据标识判断会用到
	private static Set<String> entryColumns = Sets.newHashSet("material", "material_id", "batchno", "lot", "lot_id",
			"entryrecorg", "entryrecorg_id");
	/**
	 * Head field names whose change makes a bill dirty; entryColumns plays the same role for
	 * entries.
	 */
	private static Set<String> headColumns = Sets.newHashSet("org", "org_id");

	/**
	 * Returns true as soon as any watched head property changed or the bill has removed items.
	 * Otherwise it scans the "billentry" collection and returns true for the first entry with a
	 * watched change or removed items.
	 */
	private static boolean checkDirtyFlag(DynamicObject bill) {
		DataEntityState state = bill.getDataEntityState();
		long dirtySize = StreamSupport.stream(state.getBizChangedProperties().spliterator(), false).filter(dirtyProp -> {
			if (headColumns.contains(dirtyProp.getName())) {
				return true;
			}
			return false;
		}).count();
		if (dirtySize <= 0 && !state.getRemovedItems()) {
			// 分录关注的字段有变化，表示数据为脏数据。
			DynamicObjectCollection billentries = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject billentry : billentries) {
				state = billentry.getDataEntityState();
				dirtySize = StreamSupport.stream(state.getBizChangedProperties().spliterator(), false)
						.filter(dirtyProp -> {
							if (entryColumns.contains(dirtyProp.getName())) {
								return true;
							}
							return false;
						}).count();
				if (dirtySize > 0 || state.getRemovedItems()) {
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

}

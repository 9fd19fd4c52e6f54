/*
 * Fills in organisation, transaction type and BOM fields on simple outsourcing orders produced by
 * converting purchase requests, then passes the finished bills to a purchase-order service for
 * default values. afterFieldMapping first resolves, in one batch, the inventory organisation for
 * every target bill's org through getInwareOrgId and loads those organisations. It then walks each
 * bill through setRecordOrg, setTransaction and setBOM in that order. setBOM reads the transaction
 * type id that setTransaction has just written, so those two calls cannot be swapped. afterConvert
 * runs later and replaces the target entity set with the objects returned by the remote
 * batchSetPODefValue service.
 */
package kd.scmc.pm.opplugin.om;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 采购申请转简单委外订单
 */
public class OMPurApplyToSimpOrderBotpPlugin extends AbstractConvertPlugIn {

    /**
     * Field name of the material master reference, so BOMs are matched on the master material
     * rather than on the exact material record.
     */
    private static final String MASTERID = "masterid";

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = this.getTgtMainType().toString();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		// Bills without an org, or whose org key is not a Long, drop out here. The set collapses
		// bills that share an inventory org, so each organisation is loaded once. The 0L that
		// getInwareOrgId returns when nothing is found also enters the set.
		Set<Long> orgIds = Arrays.stream(entitys)
				.filter(Objects::nonNull)
				.map(ExtendedDataEntity::getDataEntity)
				.map(x -> x.getDynamicObject("org"))
				.filter(Objects::nonNull)
				.map(DataEntityBase::getPkValue)
				.map(t -> t instanceof Long ? (Long) t : null)
				.filter(Objects::nonNull)
				.map(t -> this.getInwareOrgId(t))
				.collect(Collectors.toSet());
		QFilter qFilter = new QFilter("id", "in", orgIds);
		// Keyed by org primary key. setRecordOrg resolves the same id again for each bill instead
		// of carrying it over from the stream.
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", qFilter.toArray());
		for (int i = 0; i < entitys.length; i++) {
			ExtendedDataEntity entity = entitys[i];
			if (entity != null) {
				DynamicObject obj = entity.getDataEntity();
				this.setRecordOrg(obj, orgs);
				this.setTransaction(obj);
				this.setBOM(obj);
			}
		}
	}

	/**
	 * Copies the inventory organisation resolved for the bill's org onto every entry as
	 * entryrecorg, and leaves a bill without an org untouched. If the resolved id is not in orgs
	 * (for example 0L when no inventory org exists), Map.get returns null and the entries are set
	 * to null.
	 */
	private void setRecordOrg(DynamicObject obj, Map<Object, DynamicObject> orgs) {
		DynamicObject org = obj.getDynamicObject("org");
		if(null != org) {
			DynamicObjectCollection colls = obj.getDynamicObjectCollection("billentry");
			DynamicObject entryrecorg = orgs.get(this.getInwareOrgId((Long) org.getPkValue()));
			for (DynamicObject dyn : colls) {
				dyn.set("entryrecorg", entryrecorg);
			}
		}
	}

	/**
	 * Picks a transaction type in two passes. The first pass looks for a type that is visible to
	 * the org, has status "C" and enable "1", and also has isfault set. Only when none exists does
	 * the second pass take any such type without the isfault condition. Both the id and the number
	 * are written to the bill. If neither pass finds a type, a KDBizException aborts the
	 * conversion.
	 */
	private void setTransaction(DynamicObject obj) {
		DynamicObject org = obj.getDynamicObject("org");
		QFilter qfilter = getTransQFilter(org);
		qfilter.and(new QFilter("isfault", "=", true));
		if(QueryServiceHelper.exists("mpdm_transactout", new QFilter[] { qfilter })) {
			DynamicObject transactiontype = BusinessDataServiceHelper.loadSingleFromCache("mpdm_transactout",
					new QFilter[] { qfilter });
			obj.set("transactiontype", transactiontype.getPkValue());
			obj.set("transouttypeid", transactiontype.get("number"));
		}else {
			// A fresh filter is built here because qfilter above already carries the isfault
			// condition.
			QFilter fallbackFilter = getTransQFilter(org);
			if(!QueryServiceHelper.exists("mpdm_transactout", new QFilter[] { fallbackFilter })) {
				ErrorCode ec = new ErrorCode("OMTRANSINFO", String.format(ResManager
						.loadKDString("不存在有效的简单委外事务类型。", "OMPurApplyToSimpOrderBotpPlugin_0", "scmc-mm-om", new Object[0])));
				throw new KDBizException(ec, new Object[0]);
			}else {
				DynamicObject transactiontype = BusinessDataServiceHelper.loadSingleFromCache("mpdm_transactout",
						new QFilter[] { fallbackFilter });
				obj.set("transactiontype", transactiontype.getPkValue());
				obj.set("transouttypeid", transactiontype.get("number"));
			}
		}
	}
	

	/**
	 * Starts from the base-data filter that BaseDataServiceHelper builds for the org, then narrows
	 * it to status "C" and enable "1". setTransaction and getBomIds use the same two status
	 * conditions.
	 */
	private QFilter getTransQFilter(DynamicObject org) {
		QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_transactout",org.getLong("id"));
		qfilter.and(new QFilter("status", "=", "C"));
		qfilter.and(new QFilter("enable", "=", "1"));
		return qfilter;
	}

	/**
	 * Fills BOM fields only for entries whose bomname is still empty, so a BOM already mapped from
	 * the source is kept. For each remaining entry, the first id from getBomIds is loaded and its
	 * version, ECN, replace number, id and number are copied onto the entry. If no BOM matches,
	 * the entry is left as it is.
	 */
	private void setBOM(DynamicObject obj) {
		DynamicObjectCollection colls = obj.getDynamicObjectCollection("billentry");
		// This is the transaction type id that setTransaction stored on the bill just before.
		Object transId = obj.getLong("transactiontype");
		List<Long> ids = new ArrayList<>();
		for (DynamicObject dyn : colls) {
			if (StringUtils.isNotEmpty(dyn.getString("bomname"))) {
				continue;
			} else {
				ids = getBomIds(dyn, transId);
				if(ids.size() > 0) {
					DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(ids.get(0), "pdm_mftbom");
					DynamicObject bomversion = bom.getDynamicObject("version");
					if(null != bomversion) {
						dyn.set("bomversionname", bomversion.get("name"));
						dyn.set("bomversion", bomversion.getPkValue());
					}
					DynamicObject ecn = bom.getDynamicObject("ecn");
					if(null != ecn) {
						dyn.set("ecnversionname", ecn.get("number"));
						dyn.set("ecnversion", ecn.getPkValue());
					}
					DynamicObject replaceno = bom.getDynamicObject("replaceno");
					if(null != replaceno) {
						dyn.set("bomreplacenoname", replaceno.get("name"));
						dyn.set("bomreplaceno", replaceno.getPkValue());
					}
					dyn.set("bomid", bom.getPkValue());
					dyn.set("bomname", bom.get("number"));
				}
			}
		}
	}

	/**
	 * Builds two BOM queries on the same base filter and concatenates their ids. The base filter
	 * covers master material, optional BOM types, status "C", enable "1" and an optional
	 * configured code. The first query adds a version validity window when expendbomtime is set.
	 * The second keeps only BOMs whose version is 0. Ids from the first query come first, so
	 * setBOM prefers them, and the same id can appear in both lists.
	 */
	private List<Long> getBomIds(DynamicObject obj, Object transId) {
		List<QFilter> filtersWithDate = new ArrayList<>();
		List<QFilter> filtersWithVersion = new ArrayList<>();
		List<Long> ids = new ArrayList<>();
		DynamicObject mftmaterial = obj.getDynamicObject("material");
		QFilter qfilter = new QFilter("material.masterid", "=", mftmaterial.getDynamicObject(MASTERID).getPkValue());
		DynamicObject transactionType = BusinessDataServiceHelper.loadSingle(transId, "mpdm_transactout");
		if (null != transactionType) {
			String feedtype = transactionType.getString("feedtype");
			// BOM types are restricted only when feedtype equals "A" and the transaction type's
			// bomtypes list is non-empty. Otherwise BOMs of any type match.
			if ("A".equals(feedtype)) {
				List<Long> pkValues = new ArrayList<>(16);
				DynamicObjectCollection transBomTypes = transactionType.getDynamicObjectCollection("bomtypes");
				for (DynamicObject mulData : transBomTypes) {
					pkValues.add(mulData.getLong("fbasedataid_id"));
				}
				if (CollectionUtils.isNotEmpty(pkValues)) {
					qfilter.and(new QFilter("type", "in", pkValues));
				}
			}
		}

		qfilter.and(new QFilter("status", "=", "C"));
		qfilter.and(new QFilter("enable", "=", "1"));
		DynamicObject configuredcode = obj.getDynamicObject("configuredcode");
		if (null != configuredcode) {
			qfilter.and(new QFilter("configuredcode", "=", configuredcode.getPkValue()));
		}

		filtersWithDate.add(qfilter);
		filtersWithVersion.add(qfilter);



		Date expendbomtime = obj.getDate("expendbomtime");
		if (expendbomtime != null) {
			// A version counts as effective when effectdate <= expendbomtime < invaliddate. A time
			// equal to effectdate is therefore included, and one equal to invaliddate is excluded.
			QFilter effectFilter = (new QFilter("version.effectdate", "<=", expendbomtime)).and(new QFilter("version.invaliddate", ">", expendbomtime));
			filtersWithDate.add(effectFilter);
		}

		filtersWithVersion.add(new QFilter("version", "=", 0L));


		// Without expendbomtime this query carries only the base filter, so it returns every
		// matching BOM whatever its version.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("query-pdm_mftbom", "pdm_mftbom", "id", filtersWithDate.toArray(new QFilter[0]), null)) {
			while(dataSet.hasNext()) {
				Row next = dataSet.next();
				Long id = (Long)next.get("id");
				ids.add(id);
			}
		}

		try (DataSet versionDataSet = QueryServiceHelper.queryDataSet("query-pdm_mftbom", "pdm_mftbom", "id", filtersWithVersion.toArray(new QFilter[0]), null)) {
			while(versionDataSet.hasNext()) {
				Row next = versionDataSet.next();
				Long id = (Long)next.get("id");
				ids.add(id);
			}
		}

		return ids;
	}

    /**
     * Returns the inventory org for a purchase org, or 0L when none is found. The reverse lookup
     * runs only when the downward lookup is empty. filterList holds at most one candidate, so the
     * result is that candidate. For example, purOrg 100 with no downward orgs and reverse orgs
     * [200, 300] gives 200.
     */
    private Long getInwareOrgId(Long purOrg){
        List<Long> filterList = new ArrayList<>();
        Long inOrgID = 0L;
        List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("02","05",purOrg);
        //1、根据采购组织获得库存组织ID：02采购，05库存
        if (allToOrg.isEmpty()){
            //1.1、没有查到下级库存组织时，反查委托方
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("05", purOrg, "02");
            if (!fromOrgs.isEmpty()) {
                filterList.add(fromOrgs.get(0));
            }
        }
        else{
            //1.2、查到库存组织时取第一个
            filterList.add(allToOrg.get(0));
        }
        //2. 采购组织本身也是库存组织时优先取采购组织，否则取第一个
        if (!filterList.isEmpty()){
            if (filterList.contains(purOrg)){
                inOrgID = purOrg;
            }
            else{
                inOrgID = filterList.get(0);
            }
        }

        return inOrgID;
    }


    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // Bills are collected in entity-set order and sent in one remote call. The returned
        // objects are parsed back into the same set using the first bill's main type, which
        // assumes every bill in the batch shares that type.
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        List<DynamicObject> bills = new ArrayList<>(entitys.length);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            bills.add(dataEntity);
        }
        if (!bills.isEmpty()) {
            List<DynamicObject> dynamicObjects = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService", "batchSetPODefValue", new Object[]{bills});
            MainEntityType mainType = (MainEntityType) bills.get(0).getDataEntityType();
            entitySet.Parse(dynamicObjects.toArray(new DynamicObject[0]), mainType);
            e.setTargetExtDataEntitySet(entitySet);
        }
    }

}

/*
 * After field mapping, fills each target bill's transactiontype from mpdm_transactproduct records
 * created by the bill's org. It then hands all the bills to the bd/mpdm OrderAutoFullData
 * autoFillData service. Records are loaded in two passes: first records flagged isfault for all
 * the orgs, then any record meeting the same base conditions, only for orgs that had no flagged
 * record. A bill whose org has no record from either pass makes the conversion throw
 * KDBizException.
 */
package kd.scmc.pm.opplugin.om;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OMPurApplyToOrderBotpPlugin extends AbstractConvertPlugIn {
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		// Org ids are collected into a set, so bills that share an org need one lookup. Bills with
		// no org add nothing here.
		Set<Object> orgIds =  Arrays.stream(entitys).map(ExtendedDataEntity::getDataEntity).map(t->t.getDynamicObject("org")).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
		QFilter qf =buildFilter(orgIds);
		qf.and(new QFilter("isfault", "=", Boolean.TRUE));
		Map<Object, DynamicObject> mpdm_transactproduct = BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct", qf.toArray());
		Map<Object ,Set<DynamicObject>> defaultMap =new HashMap<>();
		// Records are grouped by their createorg primary key. For example, two flagged records
		// from org 10 and one from org 20 give {10: two records, 20: one record}.
		for (Map.Entry<Object, DynamicObject> entry : mpdm_transactproduct.entrySet()) {
			DynamicObject value = entry.getValue();
			DynamicObject createorg = value.getDynamicObject("createorg");
			Object pkValue = createorg.getPkValue();
			if(defaultMap.containsKey(pkValue)){
				defaultMap.get(pkValue).add(value);
			}else{
				Set<DynamicObject> transTypes =new HashSet<>();
				transTypes.add(value);
				defaultMap.put(pkValue,transTypes);
			}
		}
		// Orgs that already have a flagged record are removed, so the second query covers only
		// orgs still lacking one. If every org had one, the second query does not run.
		orgIds.removeAll(defaultMap.keySet());

		Map<Object ,Set<DynamicObject>> noDefaultMap =new HashMap<>();
		if(!orgIds.isEmpty()){
			QFilter qf1 =buildFilter(orgIds);
			Map<Object, DynamicObject> nodefault = BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct", qf1.toArray());
			for (Map.Entry<Object, DynamicObject> entry : nodefault.entrySet()) {
				DynamicObject value = entry.getValue();
				DynamicObject createorg = value.getDynamicObject("createorg");
				Object pkValue = createorg.getPkValue();
				if(noDefaultMap.containsKey(pkValue)){
					noDefaultMap.get(pkValue).add(value);
				}else{
					Set<DynamicObject> transTypes =new HashSet<>();
					transTypes.add(value);
					noDefaultMap.put(pkValue,transTypes);
				}
			}
		}




		// bills keeps the same positions as entitys, so the service receives all target bills in
		// one array.
		DynamicObject[] bills =new DynamicObject[entitys.length];
		for(int i=0;i<entitys.length;i++){
			ExtendedDataEntity entity=entitys[i];
			if(entity !=null){
				DynamicObject obj = entity.getDataEntity();
				setTransaction(obj,defaultMap,noDefaultMap);
				bills[i]=obj;
			}
		}

		// An empty target array skips the service call.
		if(bills.length>0){
			DispatchServiceHelper.invokeBizService("bd", "mpdm",
					"OrderAutoFullData",
					"autoFillData",
					new Object[] { bills,""});
		}

	}

	/**
	 * Base conditions shared by both passes: the record was created by one of the orgs, status is
	 * C, enable is 1 and the transaction type domain is 5. Callers add the isfault condition
	 * themselves.
	 */
	private QFilter buildFilter(Set<Object> orgIds){
		QFilter qf =new QFilter("createorg","in",orgIds);
		qf.and(new QFilter("status", "=", "C"));
		qf.and(new QFilter("enable", "=", "1"));
		qf.and(new QFilter("transactiontype.domain", "=", "5"));
		return qf;
	}

	private void setTransaction(DynamicObject obj){
		DynamicObject org = obj.getDynamicObject("org");
		QFilter qf =getTransQfilter(org);
		qf.and(new QFilter("isfault", "=", Boolean.TRUE));
		if(QueryServiceHelper.exists("mpdm_transactproduct", new QFilter[]{qf})){
			obj.set("transactiontype",BusinessDataServiceHelper.loadSingleFromCache("mpdm_transactproduct", new QFilter[]{qf}));
		}else{
			QFilter qf1 =getTransQfilter(org);
			if(QueryServiceHelper.exists("mpdm_transactproduct", new QFilter[]{qf1})){
				obj.set("transactiontype",BusinessDataServiceHelper.loadSingleFromCache("mpdm_transactproduct", new QFilter[]{qf1}));
			}else{
				ErrorCode ec = new ErrorCode("OMTRANSINFO", String.format(ResManager.loadKDString("生产事务类型无效。", "OMPurApplyToOrderBotpPlugin_0", "scmc-mm-om",new Object[0])));
				throw new KDBizException(ec, new Object[0]);
			}
		}
	}

	private void setTransaction(DynamicObject obj,Map<Object ,Set<DynamicObject>> defaultMap,Map<Object ,Set<DynamicObject>> noDefaultMap){
		DynamicObject org = obj.getDynamicObject("org");
		if(defaultMap.containsKey(org.getPkValue())){
			// A flagged record always takes priority, because defaultMap is checked first.
			// iterator().next() takes whichever record the HashSet yields first, so when an org
			// has several candidates this code does not fix which one is chosen.
			obj.set("transactiontype",defaultMap.get(org.getPkValue()).iterator().next());

		}else {
			if(noDefaultMap.containsKey(org.getPkValue())){
				obj.set("transactiontype",noDefaultMap.get(org.getPkValue()).iterator().next());
			}else{
				ErrorCode ec = new ErrorCode("OMTRANSINFO", String.format(ResManager.loadKDString("生产事务类型无效。", "OMPurApplyToOrderBotpPlugin_0", "scmc-mm-om",new Object[0])));
				throw new KDBizException(ec, new Object[0]);
			}
		}
	}

	/**
	 * Same conditions as buildFilter, narrowed to a single org.
	 */
	private QFilter getTransQfilter(DynamicObject org){
		QFilter qf =  new QFilter("createorg", "=", org.getPkValue() );
		qf.and(new QFilter("status", "=", "C"));
		qf.and(new QFilter("enable", "=", "1"));
		qf.and(new QFilter("transactiontype.domain", "=", "5"));
		return qf;
	}
}

/*
 * Traces source bill entries down to the bills generated from them and keeps only the targets
 * whose entity is in the requested list. The result is keyed by source entry id.
 */
package kd.scmc.pm.common.om.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Description: 单据关联查询
 */
public class BotpTrackerHelper {
	/**
	 * 向下查询源单分录关联生成的目标单
	 *
	 * @param srcEntity 源单
	 * @param srcEntryKey 源单分录标识
	 * @param targetEntities 目标单
	 * @param billIds 源单id
	 * @param entryIds 源单分录id
	 * @return 源单分录id与其目标单id
	 */
	public static Map<Object, Set<Object>> trackDown(String srcEntity, String srcEntryKey, List<String> targetEntities,
			Long[] billIds, Long[] entryIds) {
		Map<Object, Set<Object>> targetBillIds = new HashMap<>(16);
		List<Long> srcEntryIds = Arrays.asList(entryIds);
		// Link nodes are loaded for whole source bills, so nodes of entries outside entryIds are
		// dropped here.
		for (BFRowLinkDownNode node : BFTrackerServiceHelper.loadLinkDownNodes(srcEntity, billIds,
				OperateOption.create())) {
			Long srcEntryId = node.getRowId().getEntryId();
			// The check is a linear List.contains per node; an entry id absent from entryIds is
			// never a key of the result.
			if (!srcEntryIds.contains(srcEntryId)) {
				continue;
			}
			for (BFRowId target : node.getTNodes().keySet()) {
				// The target's entity number is resolved from its main table id through the
				// metadata cache.
				String targetEntity = EntityMetadataCache.loadTableDefine(target.getMainTableId()).getEntityNumber();
				if (targetEntities.contains(targetEntity)) {
					// A source entry gets a set only once a matching target appears, so entries
					// without matching targets are absent rather than mapped to empty sets.
					targetBillIds.computeIfAbsent(srcEntryId, key -> new HashSet<>()).add(target.getBillId());
				}
			}
		}
		return targetBillIds;
	}
}

// Stand-in of the host platform (kd.bos), written for this project: links between bills, from the store: a row that
// names srcbillentity, srcbillid and srcbillentryid was made from that bill and row.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.orm.Store;

/**
 * Each query rebuilds every link by scanning the entry rows of all stored bills for a nonempty
 * srcbillentity, so results follow the row fields as stored now, with no separate link record
 * kept. findTargetBills and findSourceBills filter those links by source or target bill and group
 * bill ids per entity, while loadLinkDownNodes keeps one node per source entry id, in scan order,
 * and ignores its option.
 */
public class BFTrackerServiceHelper {

	public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
		Map<String, HashSet<Long>> targets = new HashMap<>();
		for (Link link : links()) {
			if (link.srcEntity.equals(entity) && Arrays.asList(billIds).contains(link.srcBillId)) {
				targets.computeIfAbsent(link.tgtEntity, key -> new HashSet<>()).add(link.tgtBillId);
			}
		}
		return targets;
	}

	public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
		Map<String, HashSet<Long>> sources = new HashMap<>();
		for (Link link : links()) {
			if (link.tgtEntity.equals(entity) && Arrays.asList(billIds).contains(link.tgtBillId)) {
				sources.computeIfAbsent(link.srcEntity, key -> new HashSet<>()).add(link.srcBillId);
			}
		}
		return sources;
	}

	/** A node per source row that rows were made from, with those rows. */
	public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, Long[] billIds, OperateOption option) {
		Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
		for (Link link : links()) {
			if (link.srcEntity.equals(entity) && Arrays.asList(billIds).contains(link.srcBillId)) {
				BFRowId target = new BFRowId(EntityMetadataCache.getTableId(link.tgtEntity), link.tgtEntryId, link.tgtBillId);
				nodes.computeIfAbsent(link.srcEntryId, key -> new BFRowLinkDownNode(
						new BFRowId(EntityMetadataCache.getTableId(entity), link.srcEntryId, link.srcBillId)))
						.getTNodes().put(target, new BFRowLinkDownNode(target));
			}
		}
		return new ArrayList<>(nodes.values());
	}

	private static List<Link> links() {
		List<Link> links = new ArrayList<>();
		for (String entity : Store.entities()) {
			for (DynamicObject bill : Store.all(entity)) {
				for (EntityType entry : bill.getDataEntityType().getAllEntities().values()) {
					if (entry == bill.getDataEntityType()) {
						continue;
					}
					for (DynamicObject row : bill.getDynamicObjectCollection(entry.getName())) {
						String srcEntity = row.getString("srcbillentity");
						if (srcEntity != null && !srcEntity.isEmpty()) {
							links.add(new Link(srcEntity, row.getLong("srcbillid"), row.getLong("srcbillentryid"), entity,
									bill.getLong("id"), row.getLong("id")));
						}
					}
				}
			}
		}
		return links;
	}

	private static final class Link {
		final String srcEntity;
		final Long srcBillId;
		final Long srcEntryId;
		final String tgtEntity;
		final Long tgtBillId;
		final Long tgtEntryId;

		Link(String srcEntity, Long srcBillId, Long srcEntryId, String tgtEntity, Long tgtBillId, Long tgtEntryId) {
			this.srcEntity = srcEntity;
			this.srcBillId = srcBillId;
			this.srcEntryId = srcEntryId;
			this.tgtEntity = tgtEntity;
			this.tgtBillId = tgtBillId;
			this.tgtEntryId = tgtEntryId;
		}
	}
}

/*
 * Runs save, submit, audit and unaudit of a purchase apply through the operation service with
 * PurApply4MftOrderOp attached. Each apply has a single row that points at the one row of a
 * production order. That row's bizstatus and the apply's biz type decide what is refused, and a
 * refusal is read as an empty success list plus the exact messages. setPlugins runs after the base
 * class has reset the host, since JUnit calls a superclass's @BeforeEach methods first.
 */
package kd.scmc.pm.opplugin.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.HostTestSupport;
import kd.scmc.pm.example.Seed;

/**
 * Save/submit/audit/unaudit of the purchase apply made from a production order (PurApply4MftOrderOp).
 */
class PurApply4MftOrderOpTest extends HostTestSupport {
	private static final String APPLY = "pm_purapplybill";
	private static final String MFT = "om_mftorder";
	/**
	 * A biz-type id given to the applies as a fixed value; in these tests, pushed purchase orders
	 * and the source row's status are checked under it.
	 */
	private static final long OUT_BIZ = 1002795213917594624L;

	@BeforeEach
	void setPlugins() {
		for (String operateKey : new String[] {"save", "submit", "audit", "unaudit"}) {
			OperationServiceHelper.setPlugins(APPLY, operateKey, PurApply4MftOrderOp.class);
		}
	}

	private static DynamicObject mftRow(DynamicObject mft) {
		return mft.getDynamicObjectCollection("treeentryentity").get(0);
	}

	private static void setStatus(DynamicObject mft, String bizStatus) {
		mftRow(mft).set("bizstatus", bizStatus);
		Store.save(mft);
	}

	/** A production order of one row and an apply of the biz type made from that row. */
	private static DynamicObject apply(DynamicObject mft, long bizTypeId, String bizTypeNumber) {
		// The production order is saved with its row at status B first, so each test starts from a
		// row that lets operations pass.
		Seed.row(mft, "treeentryentity", "bizstatus", "B");
		Store.save(mft);
		DynamicObject apply = Seed.of(APPLY, "billno", "PA-1", "biztype",
				Seed.save("bd_biztype", "id", bizTypeId, "number", bizTypeNumber));
		// The srcbill fields and mftorderentryid all point at the production row, and bomtime is
		// filled so that submit passes by default.
		Seed.row(apply, "billentry", "srcbillentity", MFT, "srcbillid", mft.getPkValue(), "srcbillentryid",
				mftRow(mft).getPkValue(), "mftorderentryid", mftRow(mft).getPkValue(), "bomtime", new Date());
		return apply;
	}

	private static void assertRefused(OperationResult result, String message) {
		assertTrue(result.getSuccessPkIds().isEmpty());
		// Nothing may succeed, and the message plus the error infos must be exactly the one given
		// message.
		assertEquals(List.of(message), messages(result));
	}

	@Test
	void applyPassesUntilSourceRowFinishedThenUnauditRefused() {
		DynamicObject mft = Seed.of(MFT, "billno", "MO-1");
		DynamicObject apply = apply(mft, OUT_BIZ, "WX110");
		// Under OUT_BIZ with the row at status B, save, submit and audit each go through.
		assertEquals(1, run("save", APPLY, apply).getSuccessPkIds().size());
		run("submit", APPLY, apply.getPkValue());
		assertEquals(1, run("audit", APPLY, apply.getPkValue()).getSuccessPkIds().size());
		setStatus(mft, "C");
		// Status C refuses the unaudit, and the apply stays audited at C.
		assertRefused(run("unaudit", APPLY, apply.getPkValue()), "源头生产订单分录已完工或结案，不能反审核。");
		assertEquals("C", load(APPLY, apply.getPkValue()).getString("billstatus"));
	}

	@Test
	void bomTimeByBizTypeNumberPushedCheckAndAuditByBizTypeId() {
		DynamicObject mft = Seed.of(MFT, "billno", "MO-1");
		// Biz-type number 4011, under an id other than OUT_BIZ.
		DynamicObject apply = apply(mft, 42L, "4011");
		DynamicObject purOrder = Seed.of("pm_purorderbill", "billno", "PO-1");
		// A purchase order pushed from the same production row.
		Seed.row(purOrder, "billentry", "srcbillentity", MFT, "srcbillid", mft.getPkValue(), "srcbillentryid",
				mftRow(mft).getPkValue());
		Store.save(purOrder);
		// Status D is set before the save, and the save still succeeds.
		setStatus(mft, "D");
		assertEquals(1, run("save", APPLY, apply).getSuccessPkIds().size());
		// Under number 4011, an empty bomtime refuses the submit with a message naming row 1.
		apply.getDynamicObjectCollection("billentry").get(0).set("bomtime", null);
		assertRefused(run("submit", APPLY, apply), "请填写分录第1行“展开时间”。");
		// After switching to OUT_BIZ, the pushed purchase order refuses the submit, and the empty
		// bomtime is no longer reported.
		apply.set("biztype", Seed.save("bd_biztype", "id", OUT_BIZ, "number", "WX120"));
		assertRefused(run("submit", APPLY, apply), "已关联生成采购订单。");
		Store.delete("pm_purorderbill", purOrder.getPkValue());
		// With the purchase order deleted, the submit passes.
		assertEquals(1, run("submit", APPLY, apply).getSuccessPkIds().size());
		// Status D refuses the audit under OUT_BIZ.
		assertRefused(run("audit", APPLY, apply.getPkValue()), "源头生产订单分录已完工或结案，不能审核。");
	}
}

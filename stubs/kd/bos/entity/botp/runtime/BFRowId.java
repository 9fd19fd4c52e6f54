// Stand-in of the host platform (kd.bos), written for this project: one linked bill row.
package kd.bos.entity.botp.runtime;

public class BFRowId {
	private final Long mainTableId;
	private final Long entryId;
	private final Long billId;

	public BFRowId(Long mainTableId, Long entryId, Long billId) {
		this.mainTableId = mainTableId;
		this.entryId = entryId;
		this.billId = billId;
	}

	public Long getMainTableId() {
		return mainTableId;
	}

	public Long getEntryId() {
		return entryId;
	}

	public Long getBillId() {
		return billId;
	}
}

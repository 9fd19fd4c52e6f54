// Stand-in of the host platform (kd.bos), written for this project: the rows an entry grid shows.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent {
	private final List<RowDataEntity> rows;

	public EntryGridBindDataEvent(List<RowDataEntity> rows) {
		this.rows = rows;
	}

	public List<RowDataEntity> getRows() {
		return rows;
	}
}

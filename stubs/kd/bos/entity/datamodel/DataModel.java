// Stand-in of the host platform (kd.bos), written for this project: the plain model that the host builds for a bill form. A field that
// is not the bill's is its entry's (billentry), at the current row when no row is given. It fires no events.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataModel implements IDataModel {
	private static final String ENTRY = "billentry";
	private final DynamicObject bill;
	private final Map<String, Integer> currentRows = new HashMap<>();

	public DataModel(DynamicObject bill) {
		this.bill = bill;
	}

	@Override
	public DynamicObject getDataEntity() {
		return bill;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return bill;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entry) {
		return bill.getDynamicObjectCollection(entry);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entry, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	@Override
	public int getEntryCurrentRowIndex(String entry) {
		return currentRows.getOrDefault(entry, 0);
	}

	public void setEntryCurrentRowIndex(String entry, int rowIndex) {
		currentRows.put(entry, rowIndex);
	}

	private DynamicObject owner(String key, Integer rowIndex) {
		if (rowIndex == null && bill.getDataEntityType().getProperty(key) != null) {
			return bill;
		}
		return getEntryRowEntity(ENTRY, rowIndex == null ? getEntryCurrentRowIndex(ENTRY) : rowIndex);
	}

	@Override
	public Object getValue(String key) {
		DynamicObject owner = owner(key, null);
		return owner == null ? null : owner.get(key);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		DynamicObject owner = owner(key, rowIndex);
		return owner == null ? null : owner.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		owner(key, null).set(key, value);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		owner(key, rowIndex).set(key, value);
	}

	@Override
	public void setItemValueByID(String key, Object id, int rowIndex) {
		setValue(key, id, rowIndex);
	}

	@Override
	public void beginInit() {
	}

	@Override
	public void endInit() {
	}
}

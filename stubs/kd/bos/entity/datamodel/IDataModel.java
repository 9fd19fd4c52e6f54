// Stand-in of the host platform (kd.bos), written for this project: the model of a form: its bill and the bill's entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	DynamicObjectCollection getEntryEntity(String entry);

	DynamicObject getEntryRowEntity(String entry, int rowIndex);

	int getEntryCurrentRowIndex(String entry);

	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	void setItemValueByID(String key, Object id, int rowIndex);

	void beginInit();

	void endInit();
}

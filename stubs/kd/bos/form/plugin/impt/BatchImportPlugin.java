// Stand-in of the host platform (kd.bos), written for this project: the base of import plug-ins.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
	protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
	}
}

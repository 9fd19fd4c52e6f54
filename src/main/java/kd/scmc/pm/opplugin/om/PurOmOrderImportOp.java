/*
 * Before an import batch is saved, turns the transaction type names and BOM numbers typed into the
 * rows into ids. getResMap collects every distinct transouttypeid in the batch and every distinct
 * entry bomname, and runs one query for each group. It returns a single map whose keys carry a
 * "mpdm_transactout_" or "pdm_mftbom_" prefix, so values from the two lookups cannot collide.
 * cacheData then writes transactiontype on each row and bomid on each entry from that map.
 */
package kd.scmc.pm.opplugin.om;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurOmOrderImportOp extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeSave(rowdatas, logger);
        cacheData(rowdatas);
    }

    /**
     * A value with no match is still written, as null, because Map.get returns null for an absent
     * key. Rows with an empty transouttypeid and entries with an empty bomname are left unchanged.
     */
    private void cacheData(List<ImportBillData> rowdatas) {
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        Map<String, Object> res = getResMap(rowdatas);
        while (iterator.hasNext()) {
            ImportBillData rowData = iterator.next();
            JSONObject data = rowData.getData();
            Object tranTypeName = data.get("transouttypeid");
            if (tranTypeName != null && StringUtils.isNotEmpty(tranTypeName.toString())) {
                // The key is built the same way getResMap builds it, so the typed text must equal
                // the stored name exactly.
                String key = "mpdm_transactout_" + tranTypeName;
                Object value = res.get(key);
                data.put("transactiontype", value);
            }
            List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
            for (Map<String, Object> entry : listData) {
                Object bomName = entry.get("bomname");
                if (bomName != null && StringUtils.isNotEmpty(bomName.toString())) {
                    String key = "pdm_mftbom_" + bomName;
                    Object value = res.get(key);
                    entry.put("bomid", value);
                }
            }
        }
    }

    private Map<String, Object> getResMap(List<ImportBillData> rowdatas) {
        Map<String, Object> map = new HashMap<>(16);
        List<JSONObject> datas = rowdatas.stream().map(ImportBillData::getData).collect(Collectors.toList());
        Set<Object> transNames = datas.stream().map(x -> x.get("transouttypeid"))
                .filter(x -> x != null && StringUtils.isNotEmpty(x.toString())).collect(Collectors.toSet());
        // transouttypeid is matched against the transaction type name, not its number. If two
        // types share a name, the one read last overwrites the other in the map.
        QFilter qf = new QFilter("name", "in", transNames);
        DataSet ds = QueryServiceHelper.queryDataSet("querytransouttype", "mpdm_transactout", "id,name", qf.toArray(), null);
        try {
            while (ds.hasNext()) {
                Row next = ds.next();
                Object id = next.get("id");
                Object name = next.get("name");
                map.put("mpdm_transactout_" + name, id);
            }
        } finally {
            ds.close();
        }
        Set<Object> bomNames = new HashSet<>();
        for (JSONObject data : datas) {
            // BOM names are gathered from the entries of every row, so one query covers the whole
            // batch.
            List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
            Set<Object> entryBomNames = listData.stream().map(x -> x.get("bomname"))
                    .filter(x -> x != null && StringUtils.isNotEmpty(x.toString())).collect(Collectors.toSet());
            bomNames.addAll(entryBomNames);
        }
        // bomname is matched against the BOM number; the name column is selected but not used.
        QFilter qf1 = new QFilter("number", "in", bomNames);
        DataSet dataSet = QueryServiceHelper.queryDataSet("querybom", "pdm_mftbom", "id,name,number", qf1.toArray(), null);
        try {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Object id = next.get("id");
                Object number = next.get("number");
                map.put("pdm_mftbom_" + number, id);
            }
        } finally {
            dataSet.close();
        }
        return map;
    }

}

/*
 * Keeps the BOM and batch-number fields of each row in the "billentry" grid of an outsourced
 * purchase order form consistent with the row's material, organisations and the order's
 * transaction type. It reacts to field clicks, F7 selection, property changes, row adds and grid
 * binding. BOM and lot pickers send their results back through closedCallBack. Batch-number
 * editability is worked out in bulk: material master ids and receiving orgs are collected, two
 * lookups are run, and the result map is then applied per row. After the "genlotnum" operation on
 * a saved bill, remote services fill in lot numbers and then lot main file ids.
 */
package kd.scmc.pm.formplugin.om;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.common.om.enums.FeedTypeEnum;
import kd.scmc.pm.common.om.helper.OrderSelectLotMain;
import kd.scmc.pm.common.om.helper.WXPurOrderHelper;

/**
 * Description: 委外采购订单编辑页面插件.
 *
 */
public class WXPurOrderEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
        BeforeF7SelectListener, EntryGridBindDataListener {
    /**
     * Used only to log how long the remote lot-code call takes.
     */
    private static final Log logger = LogFactory.getLog(WXPurOrderEdit.class);

    /**
     * Registers listeners for the two clickable fields, the configured-code F7 and the entry
     * grid's data binding, so that entryGridBindData recomputes batch editability each time grid
     * rows are bound.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // bom名称编码点击事件监听。
        this.addClickListeners(new String[] {"bomname"});
        // 配置代码add listener
        BasedataEdit configuredcode = this.getView().getControl("configuredcode");
        // The configuredcode control may not be on the form, so its F7 listener is only added when
        // the control exists.
        if (configuredcode != null) {
            configuredcode.addBeforeF7SelectListener(this);
        }
        this.addClickListeners(new String[] {"batchno"});
        EntryGrid entryGrid = this.getView().getControl("billentry");
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void click(final EventObject evt) {
        // Both pickers opened here return through closedCallBack, which handles the action ids
        // "bomname" and "pm_om_selectlot".
        Control sourceField = (Control) evt.getSource();
        String key = sourceField.getKey();

        switch (key) {
            case "bomname":
                WXPurOrderHelper.showBomList(this, this.getView(), this.getModel(), "bomname");
                break;
            case "batchno":
                OrderSelectLotMain.showPageLotMainfileList(this, this.getView(), this.getModel(), "billentry");
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // Only the first ChangeData is read, so when one event covers several rows, only the first
        // row's index is acted on.
        String propertyName = e.getProperty().getName();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Read once before the switch because the material, entryrecorg and configuredcode cases
        // all need the changed row index.
        ChangeData cd = e.getChangeSet()[0];

        switch (propertyName) {
            case "bomname":
                bomNameChanged(e, view, model);
                // The lock state is refreshed after the entry data has been refilled or cleared by
                // bomNameChanged.
                WXPurOrderHelper.setBomNameLock(view, model);
                break;
            case "material":
                materialChanged(e, view, model);
                WXPurOrderHelper.setBomNameLock(view, model);
                // The single changed row is wrapped in a list so that the bulk routine can be
                // reused; setBatchEnable then enables the field or disables and clears batchno for
                // that row.
                Map<Integer, Boolean> rowBatchEnable = setBatchNoEnable(new ArrayList<Integer>() {
                    {
                        add(cd.getRowIndex());
                    }
                });

                setBatchEnable(rowBatchEnable);
                break;
            case "batchno":
                batchNoChanged(e, view, model);
                break;
            case "entryrecorg":
                // The receiving org is part of the editability rule, because the org usage lookup
                // is keyed by org id.
                Map<Integer, Boolean> recOrgRowBatchEnable = setBatchNoEnable(new ArrayList<Integer>() {
                    {
                        add(cd.getRowIndex());
                    }
                });

                setBatchEnable(recOrgRowBatchEnable);
                break;
            case "configuredcode":
                propChangeConfiguredCode(cd);
                break;
            default:
        }
    }

    private void propChangeConfiguredCode(ChangeData cd) {
        // A negative index means the change is not tied to an entry row, so nothing is cleared.
        int rowIndex = cd.getRowIndex();
        if (rowIndex < 0) {
            return;
        }
        // A new configured code invalidates the row's derived data, so the helper clears it and
        // the row is redrawn.
        WXPurOrderHelper.cleanEntryData(this.getView(), this.getModel(), rowIndex);
        this.getView().updateView("billentry", rowIndex);
    }

    private void batchNoChanged(final PropertyChangedArgs e, final IFormView view, final IDataModel model) {
        ChangeData cd = e.getChangeSet()[0];
        // Normalises a typed batch number and drops any lot picked earlier, because a hand-typed
        // number is no longer tied to that lot record.
        int rowIndex = cd.getRowIndex();
        DynamicObject dynamicObject = model.getEntryRowEntity("billentry", rowIndex);
        String lotnumber = dynamicObject.getString("batchno");
        if (lotnumber != null) {
            lotnumber = lotnumber.replaceAll("　", "").trim();
            model.setValue("batchno", lotnumber, rowIndex);
        }
        // The lot is cleared even when the batch number is null.
        model.setValue("lot", null, rowIndex);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control)evt.getSource();
        String source = con.getKey();
        // Only the configured-code field gets extra filtering; other F7 sources open unchanged.
        if ("configuredcode".equals(source)) {
            this.configuredCodeBeforeF7Select(evt);
        }
    }

    // 配置代码BfF7事件
    private void configuredCodeBeforeF7Select(BeforeF7SelectEvent e) {
        // The material is read without a row index. Without one, the F7 is cancelled with a tip
        // instead of opening an unfiltered list.
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        if (material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入物料编码。", "WXPurOrderEdit_3", "scmc-mm-om",
                    new Object[0]));
            e.setCancel(true);
            return;
        }
        // The filter uses the material's master id, so the list shows only configured codes whose
        // material.id equals that master id.
        Long materialId = material.getDynamicObject("masterid").getLong("id");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", materialId));
    }

    /**
     * 物料发生改变，更新BOM名称、编码
     *
     * @param e e
     * @param view v
     * @param model m
     */
    private void materialChanged(final PropertyChangedArgs e, final IFormView view, final IDataModel model) {
        // Defaults the row's BOM from the material, but only when the transaction type's feed type
        // is ZBOM. If the new value is not a DynamicObject (the material was cleared), the BOM
        // fields are left untouched. If no transaction type is set, a tip is shown and nothing
        // changes.
        ChangeData cd = e.getChangeSet()[0];
        Object newValue = cd.getNewValue();
        int rowIndex = cd.getRowIndex();
        if (!(newValue instanceof DynamicObject)) {
            return;
        }
        Object transTypeId = model.getValue("transactiontype");
        if (Objects.isNull(transTypeId)) {
            view.showTipNotification(ResManager.loadKDString("请填写“委外事务类型”。", "WXPurOrderEdit_4", "scmc-mm-om",
                    new Object[0]));
            return;
        }

        // The helper's map of the transaction type supplies feedtype, which decides whether BOM
        // defaulting applies.
        Map<String, Object> transMap = WXPurOrderHelper.queryTransactOut(transTypeId);
        Object feedType = transMap.get("feedtype");

        if (!FeedTypeEnum.ZBOM.getCode().equals(feedType)) {
            return;
        }

        DynamicObject material = (DynamicObject) newValue;
        Object entryReqOrg = model.getValue("entryreqorg", rowIndex);
        // Stays 0 when the row has no requirement org, and the production-info org filter is then
        // built for id 0.
        Long entryReqOrgId = 0L;
        if (entryReqOrg instanceof DynamicObject) {
            entryReqOrgId = ((DynamicObject) entryReqOrg).getLong("id");
        }

        // 物料采购信息
        Map<String, Object> materialPurMap = WXPurOrderHelper.queryMaterialPurchaseInfo(material.get("id"));

        // The master id comes from purchase info. The queried material map is only used for its
        // number in the error message below.
        Object masterId = materialPurMap.get("masterid");

        Map<String, Object> materialMap = WXPurOrderHelper.queryMaterial(masterId);

        // 物料生产信息
        // 过滤条件，物料组织范围、使用组织、状态(已审核)、有效
        QFilter filter = new QFilter("masterId", "=", masterId);
        // Restricts production info to records the row's requirement org may use.
        filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", entryReqOrgId));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // 物料生产信息
        Map<String, Object> materialMftMap = WXPurOrderHelper.queryMaterialMftInfo(filter);

        // Without production info the error is shown and the row's current bomname and bomid stay
        // as they were.
        if (materialMftMap.isEmpty()) {
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("物料%s未匹配到物料生产信息。", "WXPurOrderEdit_5", "scmc-mm-om",
                            new Object[0]), materialMap.get("number")));
            return;
        }

        List<QFilter> qFilters = WXPurOrderHelper.getQFilters(view, model, "pdm_mftbom", rowIndex, masterId);
        // A null filter list from the helper ends processing, again leaving the BOM fields as they
        // were.
        if (qFilters == null) {
            return;
        }
        // 查物料清单表和明细的BOM名称和编码两个字段
        Map<String, Object> mftBOMMap = WXPurOrderHelper.queryMftBOM(qFilters);

        // A match writes the BOM's number into bomname and its id into bomid. No match clears
        // both, so a stale BOM from the previous material is not kept.
        if (!mftBOMMap.isEmpty()) {
            model.setValue("bomname", mftBOMMap.get("number"), rowIndex);
            model.setValue("bomid", mftBOMMap.get("id"), rowIndex);
        } else {
            model.setValue("bomname", null, rowIndex);
            model.setValue("bomid", null, rowIndex);
        }
    }

    /**
     * BOM编码发生改变，更新物料对应数据
     *
     * @param e e
     * @param view IFormView
     * @param model IDataModel
     */
    private static void bomNameChanged(final PropertyChangedArgs e, final IFormView view, final IDataModel model) {
        // A null or blank BOM number clears the row's entry data without a row refresh. An unknown
        // number clears the data and shows a tip. A known number fills the row from the BOM
        // record. The latter two cases redraw the row.
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        int selectEntryRowIndex = changeSet.getRowIndex();
        if (Objects.isNull(newValue) || StringUtils.isEmpty(newValue.toString())) {
            WXPurOrderHelper.cleanEntryData(view, model, selectEntryRowIndex);
            return;
        }
        Map<String, Object> mftbomData = WXPurOrderHelper.queryMftbomData(newValue);
        if (mftbomData.isEmpty()) {
            WXPurOrderHelper.cleanEntryData(view, model, selectEntryRowIndex);
            view.showTipNotification(String.format(
                    ResManager.loadKDString("BOM编码“%1$s”未找到。", "WXPurOrderEdit_0", "scmc-mm-om", new Object[0]),
                    newValue));
        } else {
            WXPurOrderHelper.setEntryData(view, model, mftbomData, selectEntryRowIndex);
        }
        view.updateView("billentry", selectEntryRowIndex);
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Runs once the whole bill is bound: the BOM lock is refreshed, then batch editability is
        // computed for every row in one bulk pass.
        WXPurOrderHelper.setBomNameLock(view, model);

        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("billentry");
        // 16 is only an initial capacity; the list grows to the number of rows.
        List<Integer> rowIndexs = new ArrayList<>(16);
        for (int i = 0; i < entryCol.size(); i++) {
            rowIndexs.add(i);
        }

        Map<Integer, Boolean> rowBatchEnable = this.setBatchNoEnable(rowIndexs);
        setBatchEnable(rowBatchEnable);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Only the rows being bound are recomputed, which keeps the lookups to the visible batch
        // of rows.
        List<RowDataEntity> rows = e.getRows();
        List<Integer> rowIndexs = new ArrayList<>(16);
        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();// 实际存储的行索引
            rowIndexs.add(rowIndex);
        }
        Map<Integer, Boolean> rowBatchEnable = setBatchNoEnable(rowIndexs);

        setBatchEnable(rowBatchEnable);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();
        Object returnData = e.getReturnData();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The action id tells which picker closed. A null or unexpected return value leaves the
        // form unchanged.
        switch (actionKey) {
            case "bomname":
                // 点击了BOM名称或者编码
                if (Objects.nonNull(returnData)) {
                    // The target row comes from the helper when the callback arrives, not from
                    // when the picker opened.
                    int selectEntryRowIndex = WXPurOrderHelper.getSelectEntryRowIndex(this.getView());
                    // 设置分录所选中的数据
                    Map<String, Object> selectData = WXPurOrderHelper.getSelectData(this.getView(),
                            this.getModel(), returnData);
                    // Fills the row from the chosen BOM, then refreshes the lock and redraws the
                    // row.
                    WXPurOrderHelper.setEntryData(view, model, selectData, selectEntryRowIndex);
                    WXPurOrderHelper.setBomNameLock(view, model);
                    view.updateView("billentry", selectEntryRowIndex);
                }
                break;
            case "pm_om_selectlot":// 批号选择回调
                // The picker returns a Map with "lotnumber" and "lotid". They are written to the
                // grid's current row, so that row must still be the one that opened the picker.
                if (returnData instanceof Map) {
                    int rowIndex = model.getEntryCurrentRowIndex("billentry");
                    Map<String, Object> lotAttr = (Map<String, Object>) returnData;
                    // batchno is written before lot. batchNoChanged clears lot whenever batchno
                    // changes, so writing them in the reverse order could leave lot empty.
                    model.setValue("batchno", lotAttr.get("lotnumber"), rowIndex);
                    model.setItemValueByID("lot", lotAttr.get("lotid"), rowIndex);
                }
                break;
            default:
        }
    }

    // 新增行
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Adds to other entry grids are ignored.
        if (Objects.equals(entryName, "billentry")) {
            RowDataEntity[] rows = e.getRowDataEntities();
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            Object transTypeId = model.getValue("transactiontype");
            // bomname is editable on new rows only when the transaction type's feed type equals
            // the ZBOM code. Both branches below set that same flag.
            Map<String, Object> transMap = WXPurOrderHelper.queryTransactOut(transTypeId);
            Object feedType = transMap.get("feedtype");
            Boolean flag = Boolean.FALSE;
            if (FeedTypeEnum.ZBOM.getCode().equals(feedType)) {
                flag = Boolean.TRUE;
            }

            // The whole grid is redrawn first, then each new row's bomname editability is set from
            // flag.
            view.updateView("billentry");
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                if (flag) {
                    view.setEnable(Boolean.TRUE, rowIndex, "bomname");
                } else {
                    view.setEnable(flag, rowIndex, "bomname");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();

        // Only the "genlotnum" operation is followed up, and only for a bill that is already
        // saved.
        if (StringUtils.equals("genlotnum", operateKey)) {
            if (this.isSaveBill()) {
                this.afterDoGenLotNum();
            }
        }

    }

    private boolean isSaveBill() {

        // A bill counts as saved when its primary key is not null, not 0L (the default), and its
        // entity state says it was loaded from the database. Otherwise a tip is shown and false is
        // returned.
        DynamicObject bill = this.getView().getModel().getDataEntity(true);
        boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
        Object pkValue = bill.getPkValue();

        // 默认值为 0
        if (pkValue != null && !pkValue.equals(0L) && isFromDataBase) {
            return true;
        }

        this.getView().showTipNotification(ResManager.loadKDString("当前单据未保存，无法生成批号。", "WXPurOrderEdit_6",
                "scmc-mm-om", new Object[0]));
        return false;

    }

    private void afterDoGenLotNum() {
        DynamicObject bill = this.getView().getModel().getDataEntity(true);
        // Tells the lot-code service which entry, material field and lot-number field to use.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("entryfield", "billentry");
        paramMap.put("material", "material");
        paramMap.put("lotmap", "batchno");
        long begin = System.currentTimeMillis();
        // The returned map's keys are treated as 1-based row sequence numbers; for example key 3
        // writes to row index 2. A value starting with "ERROR" is an error message, not a lot
        // number.
        Map<Integer, String> map = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("bd", "sbd",
                "LotCodeRuleService", "getLotCode", new Object[] {bill, paramMap});

        long end = System.currentTimeMillis();
        logger.info("获取批号总时间：" + (end - begin) + "ms");

        String lotKey = paramMap.get("lotmap");

        StringBuilder sb = new StringBuilder();
        // The lot numbers are written between beginInit and endInit. Each written cell is then
        // redrawn through the collected indexes.
        this.getView().getModel().beginInit();
        List<Integer> index = new ArrayList<>(12);
        for (Entry<Integer, String> entry : map.entrySet()) {
            Integer seq = entry.getKey();
            String value = entry.getValue();

            // The "ERROR" prefix is removed; for example "ERRORno rule" adds the line "no rule" to
            // the message.
            if (value.startsWith("ERROR")) {
                sb.append(value.substring("ERROR".length()));
                sb.append('\n');
            } else {
                this.getView().getModel().setValue(lotKey, value, seq - 1);
                index.add(seq - 1);
            }
        }
        this.getView().getModel().endInit();
        index.forEach(p -> this.getView().updateView(lotKey, p));

        // Any error is shown in one message, and the lot main file step is then skipped for the
        // whole bill. It runs only when every row got a lot number.
        if (sb.length() > 0) {
            this.getView().showMessage(
                    ResManager.loadKDString("生成批号异常", "WXPurOrderEdit_7", "scmc-mm-om", new Object[0]), sb.toString(),
                    MessageTypes.Commit);
        } else {
            handleLotMainFile();
        }
    }

    private void handleLotMainFile() {
        // 生成后处理批号主档数据
        DynamicObject bill = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("billentry");
        String lotidField = "billentry.lot";
        String lotnumber = "batchno";
        Map<Integer, String> result;
        result = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                "LotMainFileService", "saveLotMainFileByBillOperate",
                new Object[] {"genlotnum", bill, entryEntity, lotidField});
        StringBuilder sb = new StringBuilder();
        Set<Entry<Integer, String>> entrySet = result.entrySet();
        String lotIDKey;
        // Takes the last segment of the path: "billentry.lot" gives "lot". A path without a dot is
        // used as it is.
        String[] paramNodes = lotidField.split("\\.");
        if (paramNodes.length > 1) {
            lotIDKey = paramNodes[paramNodes.length - 1];
        } else {
            lotIDKey = lotidField;
        }
        for (Entry<Integer, String> entry : entrySet) {
            Integer seq = entry.getKey();
            String msg = entry.getValue();
            // The longer prefix is checked inside the "ERROR" branch because it also starts with
            // "ERROR". Only that case also blanks the row's batch number.
            if (msg.startsWith("ERROR")) {
                if (msg.startsWith("ERRORLOTNUMBERCLEAR")) {
                    sb.append(msg.substring("ERRORLOTNUMBERCLEAR".length())).append('\n');
                    this.getView().getModel().setValue(lotnumber, "", seq - 1);
                } else {
                    sb.append(msg.substring("ERROR".length())).append('\n');
                }
            } else {
                this.getView().getModel().setValue(lotIDKey, msg, seq - 1);
            }
        }
        this.getView().getModel().endInit();
        // Redraws the whole entry grid, using the entry type's name as the grid key.
        this.getView().updateView(entryEntity.getDynamicObjectType().getName());
        if (sb.length() > 0) {
            this.getView().showMessage(
                    ResManager.loadKDString("“批号主档”生成异常。", "WXPurOrderEdit_8", "scmc-mm-om", new Object[0]),
                    sb.toString(), MessageTypes.Commit);
        }
    }

    // 批量计算批号可录入性。
    // 返回值表示每行需要设置的可录入性，key为行索引，value为可录入性
    private Map<Integer, Boolean> setBatchNoEnable(List<Integer> rowIndexs) {

        // Works in two passes. The first pass collects receiving org ids as strings, and material
        // master ids, from rows that have both values. After two bulk lookups, the second pass
        // decides each row. A row is editable only if its master has audited, lot-enabled
        // inventory info, its org has usage rows, and either the strategy is "5" or the org's list
        // contains that inventory info id.
        Map<Integer, Boolean> res = new HashMap<>(16);
        Set<String> orgIds = new HashSet<>();// 获取收货组织
        Set<Object> materials = new HashSet<>();// 获取物料信息
        for (Integer rowIndex : rowIndexs) {
            Object materialObj = this.getModel().getValue("material", rowIndex);
            Object entryRecOrg = this.getModel().getValue("entryrecorg", rowIndex);

            if (Objects.nonNull(entryRecOrg) && Objects.nonNull(materialObj)) {
                if (entryRecOrg instanceof DynamicObject) {
                    entryRecOrg = ((DynamicObject)entryRecOrg).getPkValue();
                }
                orgIds.add(String.valueOf(entryRecOrg));

                if (materialObj instanceof DynamicObject) {
                    // Only DynamicObject materials add a master id. The org id is still collected
                    // for such rows.
                    materialObj = ((DynamicObject)materialObj).getDynamicObject("masterId").getPkValue();
                    materials.add(materialObj);
                }
            }
        }

        // 批量获取物料信息
        Map<Long, String> masterIdMap = this.queryMaterialMap(materials);

        // 按组织一次性查询组织物料控制信息
        Map<Long, List<Long>> orgMaterialMap = this.queryOrgMaterialMap(orgIds);

        for (Integer rowIndex : rowIndexs) {
            Object materialObj = this.getModel().getValue("material", rowIndex);
            Object entryRecOrg = this.getModel().getValue("entryrecorg", rowIndex);

            Boolean flag = Boolean.FALSE;
            if (Objects.nonNull(materialObj) && Objects.nonNull(entryRecOrg)) {
                if (materialObj instanceof DynamicObject) {
                    materialObj = ((DynamicObject)materialObj).getDynamicObject("masterId").getPkValue();
                }
                // Rows whose master has no audited, lot-enabled inventory info stay false.
                if (masterIdMap.containsKey(materialObj)) {
                    // 使用上面一次性查好的组织物料控制信息
                    if (entryRecOrg instanceof DynamicObject) {
                        entryRecOrg = ((DynamicObject)entryRecOrg).getPkValue();
                    }
                    if (orgMaterialMap.containsKey(entryRecOrg)) {
                        List<Long> ids = orgMaterialMap.get(entryRecOrg);
                        String strategyInfo = masterIdMap.get(materialObj);
                        // strategyInfo has the form "id@ctrlstrategy". For example, "1001@5"
                        // enables the row whatever the org's list holds, while "1001@2" enables it
                        // only if the org's list contains 1001.
                        if (strategyInfo.contains("@")) {
                            String[] split = strategyInfo.split("@");
                            if (Objects.equals(split[1], "5") || ids.contains(Long.valueOf(split[0]))) {
                                flag = Boolean.TRUE;
                            }
                        }
                    }
                }
            }

            // Every requested row gets an entry, so setBatchEnable disables and clears batchno on
            // each row that ends up false.
            res.put(rowIndex, flag);
        }
        return res;
    }

    private Map<Long, String> queryMaterialMap(Set<Object> materials) {
        // Selects audited (status C), lot-enabled inventory info for the given masters. Each is
        // mapped to "id@ctrlstrategy". If a master has several rows, the last one read wins.
        QFilter qFilter = new QFilter("masterId", "in", materials);
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enablelot", "=", true));
        Map<Long, String> masterIdMap = new HashMap<>();
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#setBatchNoEnable478",
                "bd_materialinventoryinfo", "id,masterId,ctrlstrategy", qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                final Row next = dataSet.next();
                Long masterId = next.getLong("masterId");
                Long id = next.getLong("id");
                final Object ctrlstrategy = next.get("ctrlstrategy");
                masterIdMap.put(masterId, id + "@" + ctrlstrategy);
            }
        }
        return masterIdMap;
    }

    // 根据组织范围查询组织物料控制信息，生成组织到物料的查询Map
    private Map<Long, List<Long>> queryOrgMaterialMap(Set<String> orgIds) {
        Map<Long, List<Long>> res = new HashMap<>();
        // An empty org set returns an empty map without querying, so every row then stays false.
        if (Objects.isNull(orgIds) || orgIds.isEmpty()) {
            return res;
        }

        // 拼接组织范围
        String join = orgIds.stream().collect(Collectors.joining(","));
        String sql =
            "select fuseorgid,fdataid from t_bd_materialinvinfo_u where fuseorgid in (" + join + ")";
        try (final DataSet dataSet =
            DB.queryDataSet(this.getClass().getName() + "setBatchNoEnable", DBRoute.of("sys"), sql)) {
            // Groups the usage table's fdataid values by fuseorgid, giving each org the list of
            // inventory info ids it may use.
            while (dataSet.hasNext()) {
                final Row next = dataSet.next();
                Long fuseorgid = next.getLong("fuseorgid");
                Long fdataid = next.getLong("fdataid");
                if (res.containsKey(fuseorgid)) {
                    res.get(fuseorgid).add(fdataid);
                } else {
                    List<Long> dataIds = new ArrayList<>();
                    dataIds.add(fdataid);
                    res.put(fuseorgid, dataIds);
                }
            }
        }
        return res;
    }

    // 单行设置批号可录入性
    private void setBatchNoEnable(int rowIndex) {

        // Single-row version of the editability rule. It loads the org-visible, audited inventory
        // info from cache. A missing material, missing org or missing info record disables and
        // clears batchno. Otherwise editability follows enablelot, without clearing the number.
        Object materialObj = this.getModel().getValue("material", rowIndex);
        Object entryRecOrg = this.getModel().getValue("entryrecorg", rowIndex);
        if (materialObj == null || entryRecOrg == null) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "batchno");
            this.getModel().setValue("batchno", null, rowIndex);
        } else {
            DynamicObject material = (DynamicObject)materialObj;
            DynamicObject recOrg = (DynamicObject)entryRecOrg;
            DynamicObject masterId = material.getDynamicObject("masterId");
            QFilter masterQf = new QFilter("masterId", "=", masterId.getPkValue());
            QFilter statusQf = new QFilter("status", "=", "C");
            QFilter orgQf = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", recOrg.getLong("id"));
            // The org filter is ANDed onto the status filter, and the two array elements are
            // combined as well, so all three conditions must hold.
            statusQf.and(orgQf);
            QFilter[] filters = {masterQf, statusQf};
            DynamicObject materialInvInfo =
                BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo", "id,enablelot", filters);
            if (materialInvInfo == null) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "batchno");
                this.getModel().setValue("batchno", null, rowIndex);
            } else {
                boolean flag = materialInvInfo.getBoolean("enablelot");
                this.getView().setEnable(flag, rowIndex, "batchno");
            }
        }
    }

    private void setBatchEnable(Map<Integer, Boolean> rowBatchEnable) {
        // A null value leaves the row alone. True enables batchno. False disables it and also
        // clears the batch number, so no value stays in a field the user cannot edit.
        for (Entry<Integer, Boolean> entry : rowBatchEnable.entrySet()) {
            Integer key = entry.getKey(); // 实际存储的行索引
            Boolean value = entry.getValue(); // 需要设置的可录入性

            if (Objects.isNull(value)) {
                continue;
            }

            if (Boolean.TRUE.equals(value)) {
                this.getView().setEnable(Boolean.TRUE, key, "batchno");
            } else {
                this.getView().setEnable(Boolean.FALSE, key, "batchno");
                this.getModel().setValue("batchno", null, key);
            }
        }
    }

}

/*
 * Builds a report print template from an online form definition fetched over HTTP, and stores it
 * with its datasets. generateTemplateByOnline is the only entry point. It reads the form head and
 * its fields, and any sub-tables, through requestChecked. It then builds the grid layout in
 * buildTemplate, writes the report and its dataset, field and parameter rows through the DAOs, and
 * writes the print URL back to the form. Reports are matched to forms by table name, which is used
 * as the report code. The isCovered flag decides whether an existing layout and its datasets are
 * rebuilt or only their field lists are refreshed.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.service.IJmOnlineTemplateGenerateService;
import org.jeecg.modules.jmreport.desreport.util.HttpRequestUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 根据Online表单页面返回的值，生成对应预览模板
 */
@Service
public class OnlineTemplateGenerator implements IJmOnlineTemplateGenerateService {

    /**
     * DAOs for the dataset, dataset parameter, report and dataset field tables; every write in
     * this class goes through them.
     */
    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDbParamDao dbParamDao;
    @Autowired
    private JimuReportDao reportDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;

    /**
     * Supplies the access token sent on each HTTP call and the username recorded as creator or
     * updater.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Override
    public Map<String, Object> generateTemplateByOnline(String onlineId, String baseUrl, Boolean isCovered) {
        // One header map carries the token for every fetch in this call; updatePrintUrl builds its
        // own.
        Map<String, String> headers = buildHeaderMap();
        JSONObject cgForm = fetchObject(baseUrl + "/online/cgform/head/queryById?id=" + onlineId,
				headers, "Online表单不存在");
		String tableName = cgForm.getString("tableName");
        if (OkConvertUtils.isEmpty(tableName)) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.genTplNoTable", "生成模板失败，Online表单未配置数据库表名"));
        }
		JSONArray fields = fetchArray(baseUrl + "/online/cgform/field/listByHeadId?headId=" + onlineId,
				headers);
        // Key columns and non-persisted fields are removed before the emptiness check, so a form
        // holding only its key column fails here.
        fields = filterPersistedFields(fields);
        if (fields.isEmpty()) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.genTplNoField", "生成模板失败，Online表单没有可打印字段"));
        }
        JSONArray subTables = loadSubTables(cgForm.getString("subTableStr"), baseUrl, headers);

        // Fresh ids are drawn every time; reportId is replaced below when a report with this code
        // already exists, and dbId goes unused on the refresh-only path.
        String reportId = String.valueOf(SnowflakeIdWorker.generateId());
        String dbId = String.valueOf(SnowflakeIdWorker.generateId());
        // The main dataset code is the table name plus "main", made safe for a leading digit;
        // updating later relies on finding the dataset again by this same code.
        String dbCode = toSafeDbCode(tableName + "main");
        JimuReport report = reportDbDao.getReportByCode(tableName);
        if (report != null) {
            reportId = report.getId();
            if (Boolean.TRUE.equals(isCovered)) {
                // Covering removes every dataset of the report, the approval dataset included, so
                // the insert branch below can recreate them all without duplicates.
                deleteReportDbs(reportId);
            }
        }

        Map<String, Object> template = new HashMap<>();
        // A full layout is built only for a new report or when covering. Otherwise the stored
        // layout is kept, and the returned map holds only excelConfigId.
        if (report == null || Boolean.TRUE.equals(isCovered)) {
            template = buildTemplate(fields, subTables, cgForm.getString("tableTxt"), dbId, dbCode, reportId);
            // Only ${tableName} is filled in now; ${id} and ${token} stay in the URL and match the
            // "id" and "token" parameters that insertFormDb creates.
            insertFormDb(dbId, reportId, dbCode, baseUrl + "/online/cgform/api/data/${tableName}/queryByIdForJmReport?id=${id}&token=${token}&mock=true".replace("${tableName}", tableName), fields);
            insertSubTableDbs(reportId, subTables, baseUrl);
        } else {
            // Refresh-only path: the main dataset must already exist under dbCode, or
            // replaceDbFields throws.
            replaceDbFields(reportId, dbCode, fields);
            updateSubTableDbs(reportId, subTables, baseUrl);
            template.put("excelConfigId", reportId);
        }
        if (report == null) {
            insertReport(reportId, tableName, cgForm.getString("tableTxt"), template);
        } else {
            // On the refresh-only path the template passed here is not written, because
            // updateReport stores JSON only when isCovered is true.
            updateReport(reportId, template, isCovered);
        }
        updatePrintUrl(reportId, onlineId, baseUrl);
        // Runs on every path. The existence check inside keeps it from adding a second approval
        // dataset to a report that was not covered.
        insertApprovalDataset(reportId, baseUrl);
        return template;
    }

    /**
     * Builds a spreadsheet-style template keyed by row and column index strings. Row 0 is the
     * title. Main fields follow two per row, as label and value pairs in columns 1-2 and 3-4. Each
     * sub-table then adds a title row, a header row and a data row. Style numbers are indexes into
     * buildStyles.
     */
    private Map<String, Object> buildTemplate(JSONArray fields, JSONArray subTables, String title, String dbId, String dbCode, String reportId) {
        Map<String, Object> template = new HashMap<>();
        Map<String, Object> rows = new LinkedHashMap<>();
        Map<String, Object> cols = new HashMap<>();
        List<String> merges = new ArrayList<>();
        int rowIndex = 0;

        // The merge spans 0 rows down and 3 columns right, covering columns 1 to 4. The merges
        // entry states the same range as a column-name range on row 1.
        int[] titleMerge = new int[]{0, 3};
        merges.add(new ExcelColumn().getColumnName(1) + "1:" + new ExcelColumn().getColumnName(4) + "1");
        Map<String, Object> mainTitle = newRow(57);
        Map<String, Object> titleCell = newCell(title, 1);
        titleCell.put("merge", titleMerge);
        getCells(mainTitle).put("1", titleCell);
        rows.put(String.valueOf(rowIndex++), mainTitle);
        // Column 0 is a narrow blank margin; newRow puts an empty cell there in every row.
        cols.put("0", newColumn(40));

        // Fields are paired per row. For example, 5 fields make rows 1, 2 and 3, and row 3 holds
        // only the fifth field in columns 1-2.
        for (int i = 0; i < fields.size(); i += 2) {
            Map<String, Object> row = newRow(40);
            JSONObject first = fields.getJSONObject(i);
            fillFieldRow(row, first, 1, dbCode);
            if (i + 1 < fields.size()) {
                JSONObject second = fields.getJSONObject(i + 1);
                fillFieldRow(row, second, 3, dbCode);
            }
            rows.put(String.valueOf(rowIndex++), row);
        }

        for (int i = 1; i <= 4; i++) {
            cols.put(String.valueOf(i), newColumn(120));
        }
        for (int tableIndex = 0; tableIndex < subTables.size(); tableIndex++) {
            JSONObject cgForm = subTables.getJSONObject(tableIndex);
            JSONArray subFields = cgForm.getJSONArray("fields");
            // At least one column is used so the merge span never goes negative; a sub-table only
            // reaches here with fields, because loadSubTables skips empty ones.
            int subColumns = Math.max(1, subFields.size());
            Map<String, Object> subTitle = newRow(40);
            Map<String, Object> subTitleCell = newCell(cgForm.getString("tableTxt"), 1);
            subTitleCell.put("merge", new int[]{0, subColumns - 1});
            getCells(subTitle).put("1", subTitleCell);
            rows.put(String.valueOf(rowIndex++), subTitle);
            // rowIndex has already been incremented, so it is the 1-based row number of the title
            // row just added. With 5 main fields the sub-table title sits at key "4", and the
            // merge names row 5.
            merges.add(new ExcelColumn().getColumnName(1) + (rowIndex) + ":" + new ExcelColumn().getColumnName(subColumns) + (rowIndex));
            Map<String, Object> header = newRow(32);
            Map<String, Object> data = newRow(32);
            String subDbCode = cgForm.getString("dbCode");
            for (int i = 0; i < subFields.size(); i++) {
                JSONObject subField = subFields.getJSONObject(i);
                int col = i + 1;
                getCells(header).put(String.valueOf(col), newCell(subField.getString("dbFieldTxt"), 4));
                // Sub-table cells use #{...} bindings, while main-form cells use ${...}; the
                // sub-table datasets are created as lists.
                Map<String, Object> cell = newCell("#{" + subDbCode + "." + subField.getString("dbFieldName") + "}", 0);
                if ("image".equals(subField.getString("fieldShowType"))) {
                    cell.put("display", "img");
                }
                getCells(data).put(String.valueOf(col), cell);
                // Widths are set again for each sub-table column, so columns past 4 also get width
                // 120.
                cols.put(String.valueOf(col), newColumn(120));
            }
            rows.put(String.valueOf(rowIndex++), header);
            rows.put(String.valueOf(rowIndex++), data);
        }

        template.put("rows", rows);
        template.put("styles", buildStyles());
        template.put("cols", cols);
        template.put("merges", merges);
        template.put("printConfig", buildPrintConfig());
        template.put("excelConfigId", reportId);
        return template;
    }

    /**
     * Writes a label (style 2) in column col and the bound value (style 3) in col + 1. col is 1 or
     * 3, so values land in columns 2 or 4.
     */
    private void fillFieldRow(Map<String, Object> row, JSONObject field, int col, String dbCode) {
        String fieldName = field.getString("dbFieldName");
        getCells(row).put(String.valueOf(col), newCell(field.getString("dbFieldTxt"), 2));
        Map<String, Object> dataCell = newCell("${" + dbCode + "." + fieldName + "}", 3);
        if ("image".equals(field.getString("fieldShowType"))) {
            dataCell.put("display", "img");
        }
        getCells(row).put(String.valueOf(col + 1), dataCell);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getCells(Map<String, Object> row) {
        return (Map<String, Object>) row.get("cells");
    }

    private Map<String, Object> newRow(int height) {
        Map<String, Object> row = new HashMap<>();
        Map<String, Object> cells = new HashMap<>();
        cells.put("0", newCell("", 0));
        row.put("cells", cells);
        row.put("height", height);
        return row;
    }

    private Map<String, Object> newCell(String text, int style) {
        Map<String, Object> cell = new HashMap<>();
        cell.put("text", text);
        cell.put("style", style);
        return cell;
    }

    private Map<String, Integer> newColumn(int width) {
        Map<String, Integer> col = new HashMap<>();
        col.put("width", width);
        return col;
    }

    /**
     * The list position is the style number used by cells: 0 plain, 1 title, 2 label, 3 value with
     * a bottom border and left alignment, 4 sub-table header. Reordering these entries changes how
     * every generated cell looks.
     */
    private List<Map<String, Object>> buildStyles() {
        List<Map<String, Object>> styles = new ArrayList<>();
        Map<String, Object> common = new HashMap<>();
        Map<String, Object> font = new HashMap<>();
        font.put("name", JmConst.FONT_FAMILY);
        font.put("size", 10);
        common.put("font", font);
        common.put("align", "center");
        common.put("bgcolor", "#FFFFFF");
        styles.add(common);

        // The copy is shallow, but the font is replaced with a new map, so the shared common font
        // is not changed.
        Map<String, Object> title = new HashMap<>(common);
        Map<String, Object> titleFont = new HashMap<>();
        titleFont.put("name", JmConst.FONT_FAMILY);
        titleFont.put("size", 18);
        titleFont.put("bold", true);
        title.put("font", titleFont);
        styles.add(title);

        // The label style is a separate copy of the plain style, kept so it can hold index 2.
        styles.add(new HashMap<>(common));

        Map<String, Object> value = new HashMap<>(common);
        value.put("align", "left");
        Map<String, Object> border = new HashMap<>();
        border.put("bottom", new String[]{"thin", "#000000"});
        value.put("border", border);
        styles.add(value);

        Map<String, Object> tableHeader = new HashMap<>(common);
        tableHeader.put("bgcolor", "#5b9cd6");
        tableHeader.put("color", "#FFFFFF");
        styles.add(tableHeader);
        return styles;
    }

    /**
     * Sizes describe A4 portrait in millimetres: 210 wide and 297 high with 10 margins.
     */
    private Map<String, Object> buildPrintConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("definition", 1);
        config.put("height", 297);
        config.put("isBackend", false);
        config.put("layout", "portrait");
        config.put("marginX", 10);
        config.put("marginY", 10);
        config.put("paper", "A4");
        config.put("printCallBackUrl", "");
        config.put("width", 210);
        return config;
    }
    
    /**
     * Turns the comma-separated sub-table names into form records, each carrying its filtered
     * "fields" and a derived "dbCode". A name with no matching form throws. A sub-table with no
     * persisted fields is skipped, so it gets neither layout nor dataset.
     */
    private JSONArray loadSubTables(String subTableStr, String baseUrl, Map<String, String> headers) {
        JSONArray subTables = new JSONArray();
        if (OkConvertUtils.isEmpty(subTableStr)) {
            return subTables;
        }
        for (String currentSubTableName : subTableStr.split(",")) {
            if (OkConvertUtils.isEmpty(currentSubTableName)) {
                continue;
            }
            // The list is queried with page size 1 and its first record is taken as the
            // sub-table's form definition.
            JSONObject pageResult = fetchObject(baseUrl + "/online/cgform/head/list?copyType=0&pageNo=1&pageSize=1&tableName=" + currentSubTableName.trim(),
					headers, "未找到子表配置：" + currentSubTableName);
            JSONArray records = pageResult.getJSONArray("records");
            if (CollectionUtils.isEmpty(records)) {
                throw new JimuReportException(JimuI18nUtils.getAndReplace(
                        "jm.api.genTplNoSubTable", "生成模板失败，未找到子表配置：{0}", currentSubTableName));
            }
            JSONObject cgForm = records.getJSONObject(0);
			JSONArray fields = fetchArray(baseUrl + "/online/cgform/field/listByHeadId?headId=" + cgForm.getString("id"),
					headers);
            fields = filterPersistedFields(fields);
            if (fields.isEmpty()) {
                continue;
            }
            cgForm.put("fields", fields);
            // The code uses the same "name + main" scheme as the main table, so each sub-table
            // dataset is found again by this code on later updates.
            cgForm.put("dbCode", toSafeDbCode(currentSubTableName.trim() + "main"));
            subTables.add(cgForm);
        }
        return subTables;
    }

    private void insertSubTableDbs(String reportId, JSONArray subTables, String baseUrl) {
        for (int i = 0; i < subTables.size(); i++) {
            JSONObject cgForm = subTables.getJSONObject(i);
            insertListDb(nextId(), reportId, cgForm.getString("dbCode"),
                    baseUrl + "/online/cgform/api/subform/${tableName}/${id}/queryForJmReport?token=${token}".replace("${tableName}", cgForm.getString("tableName")),
                    cgForm.getJSONArray("fields"));
        }
    }

    /**
     * Refresh path for sub-tables. A dataset missing under its code is created with its
     * parameters. An existing one gets its API URL rewritten and its fields replaced, while its
     * parameters are left as they are.
     */
    private void updateSubTableDbs(String reportId, JSONArray subTables, String baseUrl) {
        for (int i = 0; i < subTables.size(); i++) {
            JSONObject cgForm = subTables.getJSONObject(i);
            String dbCode = cgForm.getString("dbCode");
            JmReportDb reportDb = reportDbDao.getReportDb(reportId, dbCode);
            if (reportDb == null) {
                insertListDb(nextId(), reportId, dbCode,
                        baseUrl + "/online/cgform/api/subform/${tableName}/${id}/queryForJmReport?token=${token}".replace("${tableName}", cgForm.getString("tableName")),
                        cgForm.getJSONArray("fields"));
            } else {
                JmReportDb update = new JmReportDb();
                update.setId(reportDb.getId());
                update.setApiUrl(baseUrl + "/online/cgform/api/subform/${tableName}/${id}/queryForJmReport?token=${token}".replace("${tableName}", cgForm.getString("tableName")));
                reportDbDao.update(update);
                // The stored dataset id is what is passed here, so only this dataset's fields are
                // removed before they are inserted again.
                dbFieldDao.deleteByReportId(reportDb.getId());
                insertDbFields(reportDb.getId(), cgForm.getJSONArray("fields"));
            }
        }
    }

    /**
     * Creates a list-type dataset (isList "1") bound to the sub-form API. It also creates a token
     * parameter and an id parameter that carries the main record number.
     */
    private void insertListDb(String dbId, String reportId, String dbCode, String url, JSONArray fields) {
        JmReportDb reportDb = new JmReportDb();
        reportDb.setId(dbId);
        reportDb.setJimuReportId(reportId);
        reportDb.setDbCode(dbCode);
        reportDb.setDbChName(dbCode);
        reportDb.setApiMethod("0");
        reportDb.setDbType("1");
        reportDb.setIsPage("0");
        reportDb.setIsList("1");
        reportDb.setApiUrl(url);
        reportDbDao.insert(reportDb);
        insertDbFields(dbId, fields);
		dbParamDao.insert(new JmReportDbParam(nextId(), dbId, "token", "授权标识", "", 0));
		dbParamDao.insert(new JmReportDbParam(nextId(), dbId, "id", "主表编号", "", 0));
    }

    /**
     * Same as insertListDb except the dataset is single-record (isList "0"), matching the ${...}
     * bindings of the main-form cells.
     */
    private void insertFormDb(String dbId, String reportId, String dbCode, String url, JSONArray fields) {
        JmReportDb reportDb = new JmReportDb();
        reportDb.setId(dbId);
        reportDb.setJimuReportId(reportId);
        reportDb.setDbCode(dbCode);
        reportDb.setDbChName(dbCode);
        reportDb.setApiMethod("0");
        reportDb.setDbType("1");
        reportDb.setIsPage("0");
        reportDb.setIsList("0");
        reportDb.setApiUrl(url);
        reportDbDao.insert(reportDb);
        insertDbFields(dbId, fields);
		dbParamDao.insert(new JmReportDbParam(nextId(), dbId, "token", "授权标识", "", 0));
		dbParamDao.insert(new JmReportDbParam(nextId(), dbId, "id", "编号", "", 0));
    }

    /**
     * Throws when an existing report no longer has its main dataset, since there is no stored
     * layout to refresh without it.
     */
    private void replaceDbFields(String reportId, String dbCode, JSONArray fields) {
        JmReportDb reportDb = reportDbDao.getReportDb(reportId, dbCode);
        if (reportDb == null) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.genTplNoDataset", "生成模板失败，未找到Online表单数据集"));
        }
        dbFieldDao.deleteByReportId(reportDb.getId());
        insertDbFields(reportDb.getId(), fields);
    }

    /**
     * The order number follows the position in the filtered field array, so the dataset fields
     * keep the form's field order from zero.
     */
    private void insertDbFields(String dbId, JSONArray fields) {
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            JmReportDbField reportDbField = new JmReportDbField();
            reportDbField.setId(nextId());
            reportDbField.setJimuReportDbId(dbId);
            reportDbField.setFieldName(field.getString("dbFieldName"));
            reportDbField.setFieldText(field.getString("dbFieldTxt"));
            reportDbField.setOrderNum(i);
            dbFieldDao.insert(reportDbField);
        }
    }

    private void insertReport(String reportId, String tableName, String tableTxt, Map<String, Object> template) {
        JimuReport report = new JimuReport();
        report.setId(reportId);
        report.setCode(tableName);
        // The display name gets a second-resolution timestamp suffix; the table name alone stays
        // the lookup code.
        report.setName(tableTxt + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        report.setViewCount(0L);
        report.setDelFlag(DelFlagConstant.NOT_DELETED);
        report.setTemplate(JmConst.TEMPLATE_FLAG_0);
        report.setType("0.0");
        report.setCreateBy(jimuTokenClient.getUsername());
        // The round trip through fastjson turns the nested maps into a JSONObject.
        // Circular-reference detection is off, so an object reached twice is written out in full
        // rather than as a reference.
        report.setJsonStrJson(JSON.parseObject(JSON.toJSONString(template, SerializerFeature.DisableCircularReferenceDetect)));
        report.setCreateTime(new Date());
        report.setUpdateTime(new Date());
        reportDao.insert(report);
    }

    /**
     * Builds a partial entity holding only the id and update metadata, plus the layout JSON when
     * covering, and hands it to the DAO update.
     */
    private void updateReport(String reportId, Map<String, Object> template, Boolean isCovered) {
        JimuReport report = new JimuReport();
        report.setId(reportId);
        if (Boolean.TRUE.equals(isCovered)) {
            report.setJsonStrJson(JSON.parseObject(JSON.toJSONString(template, SerializerFeature.DisableCircularReferenceDetect)));
        }
        report.setUpdateBy(jimuTokenClient.getUsername());
        report.setUpdateTime(new Date());
        reportDao.update(report);
    }

    /**
     * Adds a dataset under the code "approval_pinions" whose URL waits for a ${procInstId} value,
     * and backs it with a procInstId parameter. It has six fields ordered 0-5 and is converted by
     * the named adapter.
     */
    private void insertApprovalDataset(String reportId, String baseUrl) {
        List<JmReportDb> reportDbs = reportDbDao.selectList(reportId);
        if (!CollectionUtils.isEmpty(reportDbs)
                && reportDbs.stream().anyMatch(db -> "approval_pinions".equals(db.getDbCode()))) {
            return;
        }
        String dbId = nextId();
        JmReportDb reportDb = new JmReportDb();
        reportDb.setId(dbId);
        reportDb.setJimuReportId(reportId);
        reportDb.setDbChName("审批意见数据集");
        reportDb.setApiConvert("jimuApprovalCommentsAdapter");
        reportDb.setDbCode("approval_pinions");
        reportDb.setApiMethod("0");
        reportDb.setDbType("1");
        reportDb.setIsPage("0");
        reportDb.setIsList("1");
        reportDb.setApiUrl(baseUrl + "/act/task/getProcessApprovalComments?procInstId=${procInstId}");
        reportDbDao.insert(reportDb);
        insertApprovalField(dbId, "taskId", "流程示例id", 0);
        insertApprovalField(dbId, "taskName", "任务名称", 1);
        insertApprovalField(dbId, "approverId", "审批人账号", 2);
        insertApprovalField(dbId, "approverName", "审批人姓名", 3);
        insertApprovalField(dbId, "approvalComment", "审批意见", 4);
        insertApprovalField(dbId, "approvalTime", "审批完成时间", 5);
		dbParamDao.insert(new JmReportDbParam(nextId(), dbId, "procInstId", "流程实例id", "", 0));
    }

    private void insertApprovalField(String dbId, String fieldName, String fieldText, int order) {
        JmReportDbField reportDbField = new JmReportDbField();
        reportDbField.setId(nextId());
        reportDbField.setJimuReportDbId(dbId);
        reportDbField.setFieldName(fieldName);
        reportDbField.setFieldText(fieldText);
        reportDbField.setOrderNum(order);
        dbFieldDao.insert(reportDbField);
    }

    /**
     * For each dataset, its fields and parameters are deleted before the dataset row itself, by
     * the dataset id.
     */
    private void deleteReportDbs(String reportId) {
        List<JmReportDb> reportDbs = reportDbDao.selectList(reportId);
        if (CollectionUtils.isEmpty(reportDbs)) {
            return;
        }
        JmReportDb reportDb;
        for (int i = 0; i < reportDbs.size(); i++) {
            reportDb = reportDbs.get(i);
            dbFieldDao.deleteByReportId(reportDb.getId());
            dbParamDao.deleteByReportId(reportDb.getId());
            reportDbDao.deleteById(reportDb.getId());
        }
    }

    /**
     * Fetches the form head again, then sets reportPrintShow and a print URL pointing at this
     * report inside the form's extConfigJson. The head is saved back through the form edit
     * endpoint.
     */
    private void updatePrintUrl(String reportId, String onlineId, String baseUrl) {
        Map<String, String> headers = buildHeaderMap();
        JSONObject cgForm = fetchObject(baseUrl + "/online/cgform/head/queryById?id=" + onlineId,
				headers, "Online表单不存在");
        JSONObject extConfig = JSONObject.parseObject(cgForm.getString("extConfigJson"));
        if (extConfig == null) {
            // A missing or empty config starts as an ordered JSONObject, so the keys added below
            // keep their insertion order when serialised.
            extConfig = new JSONObject(true);
        }
        extConfig.put("reportPrintShow", 1);
        // The braces expression is left as literal text for the form front end to resolve; only
        // the report id is filled in here.
        extConfig.put("reportPrintUrl", "{{ window._CONFIG['domianURL'] }}/jmreport/view/" + reportId);
        Map<String, Object> body = new HashMap<>();
        body.put("id", onlineId);
        body.put("extConfigJson", extConfig.toJSONString());
		HttpRequestUtil.requestWithBody(baseUrl + "/online/cgform/head/edit", headers, body,
				String.class, body);
    }
    
    /**
     * Drops fields marked as a key (dbIsKey 1) and fields explicitly marked non-persisted
     * (dbIsPersist 0). A field without a dbIsPersist entry is kept, and a missing dbIsKey reads as
     * 0 in fastjson.
     */
    private JSONArray filterPersistedFields(JSONArray fields) {
        JSONArray persisted = new JSONArray();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (field.getIntValue("dbIsKey") == 1
                    || (field.containsKey("dbIsPersist") && field.getIntValue("dbIsPersist") == 0)) {
                continue;
            }
            persisted.add(field);
        }
        return persisted;
    }

	private Map<String, String> buildHeaderMap() {
		Map<String, String> headerMap = new HashMap<>();
		headerMap.put("X-Access-Token", jimuTokenClient.getToken());
		return headerMap;
	}

	/**
	 * Returns the "result" object of a successful response, after requestChecked has already
	 * thrown on failure.
	 */
	private JSONObject fetchObject(String url, Map<String, String> headerMap, String errorMessage) {
		JSONObject body = requestChecked(url, headerMap, errorMessage);
		return body.getJSONObject("result");
	}

	private JSONArray fetchArray(String url, Map<String, String> headerMap) {
		JSONObject body = requestChecked(url, headerMap, "生成模板失败，未获取到Online表单字段");
		JSONArray result = body.getJSONArray("result");
		// A missing result becomes an empty array, so callers get their own empty-field handling
		// instead of a null.
		return result != null ? result : new JSONArray();
	}

	/**
	 * Parses the body with key order preserved and throws the given message when the body is empty
	 * or its "success" flag is not true.
	 */
	private JSONObject requestChecked(String url, Map<String, String> headerMap, String errorMessage) {
		ResponseEntity<String> response = HttpRequestUtil.requestForEntity(url, headerMap, String.class);
		JSONObject body = JSONObject.parseObject(response.getBody(), Feature.OrderedField);
		if (body == null || !body.getBooleanValue("success")) {
			throw new JimuReportException(errorMessage);
		}
		return body;
	}

    /**
     * 数据库表名等首个字符不能为数字
     */
    private String toSafeDbCode(String tableName) {
        // The argument always ends with "main" from its callers, so charAt(0) has a character to
        // read. For example "1order" + "main" becomes "gen_1ordermain", while "order" + "main" is
        // returned unchanged.
        return Character.isDigit(tableName.charAt(0)) ? "gen_" + tableName : tableName;
    }

    /**
     * Snowflake ids rendered as strings; used for every dataset, field and parameter row created
     * here.
     */
    private String nextId() {
        return String.valueOf(SnowflakeIdWorker.generateId());
    }
}

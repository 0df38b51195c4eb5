/*
 * Turns a form designer's JSON reply into a stored print template: a spreadsheet-style layout plus
 * the data-source, field and parameter records the template reads from. generateTemplateByDesign
 * parses the reply and looks up any report already made for the form code. For a new report, or
 * when regeneration is requested, buildExcelConfig lays out main fields two per row, gathering
 * sub-table fields as it goes. addSubTables then appends a block per sub-table and inserts its
 * data source, and insertReportDb stores the main data source. Otherwise saveDesignFields only
 * refreshes field records and keeps the old layout. The report row is then inserted or updated,
 * and only a newly created report is announced back to the form designer over HTTP.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.constant.CommonConstants;
import org.jeecg.modules.jmreport.common.constant.ExcelStyleConstants;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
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
import org.jeecg.modules.jmreport.desreport.service.IJmDesTemplateGenerateService;
import org.jeecg.modules.jmreport.desreport.util.HttpUtil;
import org.jeecg.modules.jmreport.desreport.util.NameUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Registered under an explicit bean name. The injected DAOs and token client below are the only
 * shared state, and every method reads them without changing any instance field.
 */
@Service("jmDesTemplateGenerateServiceImpl")
public class TemplateGenerateServiceImpl implements IJmDesTemplateGenerateService {
    private static final Logger logger = LoggerFactory.getLogger(TemplateGenerateServiceImpl.class);
    /**
     * Used for data-source records, and also for finding a report by its code in findReportByCode.
     */
    @Autowired
    private JimuReportDbDao reportDbDao;
    /**
     * Supplies the X-Access-Token header for calls to the form designer and the user name written
     * as creator or updater.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JimuReportDbParamDao dbParamDao;
    @Autowired
    private JimuReportDao reportDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;

    /**
     * 根据表单设计器返回数据生成打印模板
     * <p>
     * 每行放置2个字段，每个字段占字段标题和字段内容两列
     *
     * @param deformIdUrl  主表数据的查询接口地址
     * @param desformId    表单设计器id
     * @param desformCode  表单设计器编码
     * @param body         表单设计器返回数据
     * @param urlPrefix    表单设计器服务地址
     * @param regeneration 是否需要覆盖已经生成的打印模板
     * @return
     */
    @Override
    public Map<String, Object> generateTemplateByDesign(String deformIdUrl, String desformId, String desformCode,
            String body, String urlPrefix, Boolean regeneration) {
        // A null reply fails at once, before anything is parsed or stored.
        if (null == body) {
            throw new JimuReportException("模板生成失败，原因：数据未找到");
        }
        logger.info("表单设计器返回数据::" + body);
        JSONObject bodyJson = JSONObject.parseObject(body);
        // Only a reply whose code is 200 goes further; any other code returns null without storing
        // anything.
        if (200 == bodyJson.getInteger("code")) {
            JSONObject result = bodyJson.getJSONObject("result");
            Object fieldsObj = result.get("fields");
            // A result without a "fields" entry also returns null, with no records written.
            if (null == fieldsObj) {
                return null;
            }
            // Both ids are generated before the lookup, and reportId may be replaced below by the
            // id of an existing report.
            String reportId = String.valueOf(SnowflakeIdWorker.generateId());
            String reportDbId = String.valueOf(SnowflakeIdWorker.generateId());
            // 表单设计返回名称
            String desformName = result.getString("desformName");
            List<JmReportDbField> list = new ArrayList<>();
            // 字段列表
            JSONArray fieldsJSON = JSONArray.parseArray(fieldsObj.toString());
            // The main data-source code is the part of the form code after its last underscore
            // plus "main", e.g. "abc_order" gives "ordermain". With no underscore, lastIndexOf
            // gives -1, so the whole code is kept.
            String dbCode = desformCode.substring(desformCode.lastIndexOf("_") + 1) + "main";
            // 根据code查询是否已经生成过报表了
            JimuReport jimuReport = findReportByCode(desformCode);
            Map<String, Object> paramMap = new HashMap<>();
            // An earlier report for this code keeps its id, so the template is updated in place
            // rather than duplicated.
            if (null != jimuReport) {
                // 之前生成过，复用下id
                reportId = jimuReport.getId();
                // 如果覆盖之前设计的打印模板，则将之前已经生成的reportDB删除，重新生成
                if (regeneration) {
                    // All data sources of the old report, with their fields and parameters, are
                    // removed first, so the rebuild below does not add a second set beside them.
                    deleteReportDbs(reportId);
                }
            }
            // When no report exists the short-circuit skips reading regeneration. In the else
            // branch only field records are refreshed, so paramMap carries just excelConfigId and
            // the stored layout is kept.
            if (null == jimuReport || regeneration) {
                paramMap = buildExcelConfig(fieldsJSON, desformName, reportDbId, list, dbCode, reportId, desformCode,
                        desformId, urlPrefix);
                // Must run after buildExcelConfig, because list is filled by the fillFieldRow
                // calls made there; sub-table data sources have already been inserted by
                // addSubTables.
                insertReportDb(reportDbId, reportId, list, dbCode, deformIdUrl);
            } else {
                saveDesignFields(fieldsJSON, reportId, dbCode, urlPrefix, desformId);
                paramMap.put("excelConfigId", reportId);
            }
            // 保存或更新打印模板
            if (null == jimuReport) {
                // Only a first-time report is inserted and pushed to the form designer; later runs
                // only update it.
                insertReport(reportId, desformName, paramMap, desformId, desformCode);
                pushTemplateEditUrl(reportId, desformCode, desformId, urlPrefix);
            } else {
                // With regeneration false the stored layout JSON is not set on the entity, so only
                // the update user and time are given.
                updateReport(reportId, paramMap, regeneration);
            }
            return paramMap;
        }
        return null;
    }

    /**
     * 将打印模板地址通知给表单设计器
     *
     * @param reportId
     * @param code
     * @param designId
     * @param jeecgServiceUrl
     */
    private void pushTemplateEditUrl(String reportId, String code, String designId, String jeecgServiceUrl) {
        // 查询表单
        String urlQuery = jeecgServiceUrl + "/desform/queryByCode?desformCode=" + code;
        // The same token header is used for the query and for the edit request below.
        Map<String, String> header = new HashMap<>();
        header.put("X-Access-Token", jimuTokenClient.getToken());
        ResponseEntity<String> exchange = HttpUtil.get(urlQuery, header, String.class);
        JSONObject body = JSONObject.parseObject(exchange.getBody());
        // 判断请求是否成功
        if (body.getBoolean("success")) {
            // 请求成功
            JSONObject result = body.getJSONObject("result");
            // The form design is held as a JSON string inside the result, so it is parsed, its
            // config changed, and serialized again for the edit call. The "{{sysBasePath}}" text
            // is sent as it is and is not substituted here.
            JSONObject designJson = JSONObject.parseObject(result.getString("desformDesignJson"));
            JSONObject config = designJson.getJSONObject("config");
            config.put("allowJmReport", true);
            config.put("jmReportURL", "{{sysBasePath}}/jmreport/view/" + reportId);
            designJson.put("config", config);
            // A missing updateCount is treated as 0. The value sent under updateCount in params is
            // o, the count as read; the incremented value goes only into result, which is not
            // sent.
            Object o = result.get("updateCount");
            if (null == o) {
                o = 0;
            }
            int updateCount = Integer.parseInt(o.toString());
            result.put("updateCount", ++updateCount);
            String urlEdit = jeecgServiceUrl + "/desform/edit";
            logger.info("表单设计器编辑地址：" + urlEdit);
            Map<String, Object> params = new HashMap<>();
            params.put("desformDesignJson", JSON.toJSONString(designJson));
            params.put("id", designId);
            params.put("updateCount", o);
            logger.info("表单设计器编辑请求参数：" + params);
            // The edit response is only logged; its success flag is not checked and nothing is
            // retried.
            exchange = HttpUtil.request(urlEdit, header, params, String.class, params);
            logger.info("表单设计器返回结果通知：" + exchange.getBody());
        }
    }

    /**
     * 构建打印模板的配置
     *
     */
    private Map<String, Object> buildExcelConfig(JSONArray fieldsJSON, String desformName, String reportDbId,
            List<JmReportDbField> list, String dbCode, String reportId, String code, String desformId,
            String jeecgServiceUrl) {
        // 模板配置
        Map<String, Object> paramMap = new HashMap<>(5);
        // 样式配置
        List<Map<String, Object>> styles = new ArrayList<>();
        // Styles are appended in a fixed order, so each style's position in this list stays the
        // same on every run.
        addDefaultStyles(styles);
        paramMap.put("styles", styles);
        // 行列配置
        Map<String, Map> rows = new LinkedHashMap<>(5);
        Map<String, Map> cols = new HashMap<>(5);
        Map<String, Object> cellMap = new HashMap<>(5);
        Map<String, Object> rowMap = new HashMap<>(5);
        // 定义合并单元格
        List<String> merges = new ArrayList<>();
        // 构建表单标题的合并单元格
        int[] titleMerge = ExcelStyleConstants.TITLE_MERGE;
        ExcelColumn excColumn = new ExcelColumn();
        // The string is built left to right, so the final "+ 1" appends the text "1": the title
        // merge covers row 1 only, between the columns derived from TITLE_MERGE.
        merges.add(excColumn.toColumnName(titleMerge[0] + 1) + "1:" + excColumn.toColumnName(titleMerge[1] + 1) + 1);
        // Row index 0 holds the title, and each pair of main fields takes the next index.
        int index = 0;
        // 添加空白行
        addBlankRow(rows, index);
        // 创建标题行
        Map<String, Object> titleColsMap = new HashMap<>();
        titleColsMap.put("width", 40);
        // Column 0 is given a fixed width of 40.
        cols.put("0", titleColsMap);
        Map<String, Object> titleMap = new HashMap<>(5);
        titleMap.put("merge", titleMerge);
        titleMap.put("text", desformName);
        titleMap.put("style", ExcelStyleConstants.TITLE_STYLE);
        // The title sits in column 1 and carries the merge range, so it spans the merged title
        // columns.
        cellMap.put("1", titleMap);
        rowMap.put("cells", cellMap);
        rowMap.put("height", ExcelStyleConstants.ROW_HEIGHT);
        rows.put(String.valueOf(index), rowMap);
        // 记录查询到的子表字段信息组件
        HashMap<String, Object> subFields = new HashMap<>();
        // 构建具体的打印参数，一行对应2个字段的形式
        for (int i = 0; i < fieldsJSON.size(); i++) {
            // 添加空白行
            ++index;
            // Gives the row a blank default; fillFieldRow then replaces it under the same key.
            addBlankRow(rows, index);
            // 行记录及单元格集合
            Map<String, Object> values = new HashMap<>(5);
            // Both calls for one row share this cell map and values, so the second field adds its
            // cells to the first one's row.
            Map<String, Object> keysWithEmpty = new HashMap<>(5);
            // 第一个字段从第1列开始
            int start = 1;
            fillFieldRow(fieldsJSON, reportDbId, list, i, keysWithEmpty, start, dbCode, values, rows, index,
                    subFields);
            // 最后一个字段已处理则跳出
            if (i == fieldsJSON.size() - 1) {
                break;
            }
            // 第二个字段从第3列开始
            i += 1;
            // The second field of the row uses columns 3 and 4.
            start = start + 2;
            fillFieldRow(fieldsJSON, reportDbId, list, i, keysWithEmpty, start, dbCode, values, rows, index,
                    subFields);
            // 设置列宽
            Map<String, Object> rowColsMap = new HashMap<>();
            rowColsMap.put("width", ExcelStyleConstants.COLUMN_WIDTH);
            // The key comes from the second field's index, e.g. pair (0,1) sets the width of
            // column "2" and pair (2,3) that of column "4".
            cols.put(String.valueOf(i + 1), rowColsMap);
        }
        // 处理子表数据
        addSubTables(subFields, desformId, jeecgServiceUrl, index, rows, cols, merges, reportId);
        paramMap.put("rows", rows);
        paramMap.put("styles", styles);
        paramMap.put("cols", cols);
        paramMap.put("excelConfigId", reportId);
        paramMap.put("merges", merges);
        return paramMap;
    }

    /**
     * 添加空白行
     *
     * @param rows  行记录集合
     * @param index 行坐标
     */
    private void addBlankRow(Map<String, Map> rows, int index) {
        // A blank row is one empty-text cell in column 0 at the default height; it replaces any
        // row already stored at that index.
        Map<String, Object> emptyCells = new HashMap<>(5);
        Map<String, Object> emptyMap = new HashMap<>(5);
        Map<String, Object> emptyRow = new HashMap<>(5);
        emptyMap.put("text", "");
        emptyCells.put("0", emptyMap);
        emptyRow.put("cells", emptyCells);
        emptyRow.put("height", ExcelStyleConstants.ROW_HEIGHT);
        rows.put(String.valueOf(index), emptyRow);
    }

    /**
     * 添加默认样式
     */
    private void addDefaultStyles(List<Map<String, Object>> styles) {
        // The base style: 10-point default font, thin grey border on all four sides, white
        // background, centered.
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>(5);
        Map<String, Object> font = new HashMap<>(5);
        font.put("name", CommonConstants.DEFAULT_FONT_NAME);
        font.put("size", 10);
        style.put("font", font);
        // The same array object is used for all four border sides.
        String[] position = new String[] {"thin", "#bfbfbf"};
        border.put("top", position);
        border.put("right", position);
        border.put("bottom", position);
        border.put("left", position);
        style.put("border", border);
        style.put("bgcolor", "#FFFFFF");
        style.put("align", "center");
        styles.add(style);
        // 居中样式，标题使用
        Map<String, Object> centerStyle = new HashMap<>(style);
        centerStyle.remove("border");
        Map<String, Object> smFont = new HashMap<>(5);
        smFont.put("name", CommonConstants.DEFAULT_FONT_NAME);
        // The title style uses an 18-point bold font and has no border.
        smFont.put("size", 18);
        smFont.put("bold", true);
        centerStyle.put("font", smFont);
        styles.add(centerStyle);
        // 居中普通样式
        Map<String, Object> centerNormalStyle = new HashMap<>(style);
        centerNormalStyle.remove("border");
        styles.add(centerNormalStyle);
        // 字段值样式，下边框，居左对齐
        Map<String, Object> fieldNameStyle = new HashMap<>(style);
        Map<String, Object> bottomBorder = new HashMap<>(5);
        // Only a thin black bottom border is kept, and the text is left-aligned.
        bottomBorder.put("bottom", new String[] {"thin", "#000000"});
        fieldNameStyle.put("border", bottomBorder);
        fieldNameStyle.put("align", "left");
        styles.add(fieldNameStyle);
        // 子表标题，背景蓝色，居中
        Map<String, Object> subTableTitleStyle = new HashMap<>(style);
        // 表头填充#5b9cd6
        subTableTitleStyle.put("bgcolor", "#5b9cd6");
        // Keeps the base border and font, with white text on a blue fill.
        subTableTitleStyle.put("color", "#FFFFFF");
        styles.add(subTableTitleStyle);
        // 字段标题,居左
        Map<String, Object> fieldTitleStyle = new HashMap<>(centerStyle);
        fieldTitleStyle.put("align", "left");
        styles.add(fieldTitleStyle);
    }

    /**
     * 打印模板信息存储到报表配置表中
     *
     * @param reportId
     * @param reportName
     * @param paramMap
     * @param desformId  表单ID
     * @param code
     */
    private void insertReport(String reportId, String reportName, Map<String, Object> paramMap, String desformId,
            String code) {
        // 使用当前用户名，将生成的模板数据存储到报表表中
        String username = jimuTokenClient.getUsername();
        // The new report row takes the id chosen by the caller, so the data sources already
        // inserted under that id belong to it.
        JimuReport report = new JimuReport();
        // 生成打印模板名称使用 表单名称 + 时间戳
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        report.setId(reportId);
        report.setCode(code);
        // 查看次数为0
        report.setViewCount(0L);
        // 删除标记
        report.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
        // 打印模板类型
        report.setTemplate(CommonConstants.typeZero);
        // 打印模板名称=表单名称 + 时间
        report.setName(reportName + now);
        // The report type is the fixed value "printinfo".
        report.setType("printinfo");
        // 设置创建人
        report.setCreateBy(username);
        report.setJsonStr(JSON.toJSONString(paramMap));
        // Creation and update times are set from the same instant.
        Date date = new Date();
        report.setCreateTime(date);
        report.setUpdateTime(date);
        reportDao.insert(report);
    }

    /**
     * 更新打印模板
     *
     * @param reportId     报表ID
     * @param paramMap     构建的请求格式
     * @param overrideTemp 是否覆盖生成过的打印模板
     */
    private void updateReport(String reportId, Map<String, Object> paramMap, Boolean overrideTemp) {
        String username = jimuTokenClient.getUsername();
        // Only id, update user, update time and, when overrideTemp is true, the layout JSON are
        // set on this entity.
        JimuReport report = new JimuReport();
        report.setId(reportId);
        // 如果需要覆盖模板，则更新json数据
        if (overrideTemp) {
            report.setJsonStr(JSON.toJSONString(paramMap));
        }
        Date date = new Date();
        report.setUpdateBy(username);
        report.setUpdateTime(date);
        reportDao.update(report);
    }

    /**
     * 将表单设计器返回的字段信息存储到db中
     *
     * @param reportDbId  /
     * @param reportId    /
     * @param dbFieldList /
     * @param dbCode      /
     * @param apiUrl      表单的数据查询接口
     */
    private void insertReportDb(String reportDbId, String reportId, List<JmReportDbField> dbFieldList, String dbCode,
            String apiUrl) {
        // The main data source points at apiUrl and is linked to the report by reportId.
        JmReportDb reportDb = new JmReportDb();
        reportDb.setId(reportDbId);
        reportDb.setJimuReportId(reportId);
        reportDb.setDbCode(dbCode);
        reportDb.setDbChName(dbCode);
        reportDb.setApiMethod("0");
        reportDb.setDbType("1");
        reportDb.setIsPage("0");
        reportDb.setIsList("0");
        reportDb.setApiUrl(apiUrl);
        reportDbDao.insert(reportDb);
        // Field records arrive without ids; each gets a fresh id just before it is inserted.
        if (null != dbFieldList && dbFieldList.size() > 0) {
            for (JmReportDbField jrd : dbFieldList) {
                jrd.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                dbFieldDao.insert(jrd);
            }
        }
        // Every main data source gets two parameters, "token" and "id", each with an empty default
        // value.
        JmReportDbParam jrParam = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()), reportDbId,
                "token", "授权标识", "", 0);
        dbParamDao.insert(jrParam);
        JmReportDbParam jrParamId = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()), reportDbId,
                "id", "编号", "", 0);
        dbParamDao.insert(jrParamId);
    }

    /**
     * 保存子表reportDb
     *
     * @param reportDbId  子表dbID
     * @param reportId    子表对应的打印模板id
     * @param dbFieldList
     * @param dbCode
     * @param apiUrl
     */
    private void insertSubReportDb(String reportDbId, String reportId, List<JmReportDbField> dbFieldList, String dbCode,
            String apiUrl, String isPage, String isList) {
        // Same record as insertReportDb, except that the paging and list flags are chosen by the
        // caller.
        JmReportDb reportDb = new JmReportDb();
        reportDb.setId(reportDbId);
        reportDb.setJimuReportId(reportId);
        reportDb.setDbCode(dbCode);
        reportDb.setDbChName(dbCode);
        reportDb.setApiMethod("0");
        reportDb.setDbType("1");
        reportDb.setIsPage(isPage);
        reportDb.setIsList(isList);
        reportDb.setApiUrl(apiUrl);
        reportDbDao.insert(reportDb);
        if (null != dbFieldList && dbFieldList.size() > 0) {
            for (JmReportDbField jrd : dbFieldList) {
                jrd.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                dbFieldDao.insert(jrd);
            }
        }
        // Unlike the main data source, a sub-table gets only the "id" parameter, with 1 as the
        // last constructor argument instead of 0.
        JmReportDbParam jrParam = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()), reportDbId, "id",
                "主表编号", "", 1);
        dbParamDao.insert(jrParam);
    }

    /**
     * 添加子表的行信息，同时为每个子表生成对应的reportDb记录
     *
     * @param fields          子表字段组件，key为字段model
     * @param deformId        表单设计器id
     * @param jeecgServiceUrl 表单设计器服务地址
     * @param index           当前行坐标
     * @param rowMap          行记录
     * @param cols            列配置
     * @param merges          合并单元格
     * @param reportId        打印模板id
     */
    private void addSubTables(Map<String, Object> fields, String deformId, String jeecgServiceUrl, int index,
            Map<String, Map> rowMap, Map<String, Map> cols, List<String> merges, String reportId) {
        // 子表code ，主要用于判断子表存在时，构建的子表DB是否重复
        List<String> codes = new ArrayList<>();
        if (null != fields && fields.size() > 0) {
            // The map is a HashMap, so sub-table blocks are laid out in key order, not in the
            // order the fields appear on the form.
            for (String field : fields.keySet()) {
                Object fieldObj = fields.get(field);
                if (null == fieldObj) {
                    continue;
                }
                // 主键
                String dbId = SnowflakeIdWorker.generateId().toString();
                String sourceCode = "";
                JSONObject parseObject = JSONObject.parseObject(fieldObj.toString());
                logger.info(fieldObj.toString());
                String subCode = "";
                String subTableName = "";
                List<String> subTitles = new ArrayList<>();
                List<String> subFields = new ArrayList<>();
                List<JmReportDbField> subDbFields = new ArrayList<>();
                // A "children" entry means the sub-table's fields are included in the main reply;
                // otherwise they are fetched from the designer by the source code in options.
                if (parseObject.containsKey("children")) {
                    // 说明是普通子表解析
                    subTableName = parseObject.getString("name");
                    // 解析子表的字段信息
                    JSONArray select = parseObject.getJSONArray("children");
                    collectSubFields(select, subTitles, subFields, dbId, subDbFields);
                    sourceCode = parseObject.getString("model");
                    // The sub-table code is the text after the model's last underscore plus "sub",
                    // e.g. "sub_items" gives "itemssub".
                    subCode = sourceCode.substring(sourceCode.lastIndexOf("_") + 1) + "sub";
                    // 构建子表的行信息，一个字段名行及一个字段值行
                    index = addSubTableRows(rowMap, index, subTitles.size() - 1, subTitles, subFields, merges,
                            subTableName, cols, subCode);
                } else {
                    String fieldModel = parseObject.getJSONObject("options").getString("sourceCode");
                    // 根据子表的code，查询子表的字段信息
                    sourceCode = fieldModel;
                    subCode = fieldModel.substring(fieldModel.lastIndexOf("_") + 1) + "sub";
                    // A sub-form without "fields" gets no rows, but its data source is still
                    // inserted below with an empty field list.
                    JSONObject subFormObj = fetchDesformFields(fieldModel, jeecgServiceUrl);
                    subTableName = subFormObj.getString("desformName");
                    Object subFieldsObj = subFormObj.get("fields");
                    if (null != subFieldsObj) {
                        JSONArray subFieldList = JSONArray.parseArray(subFieldsObj.toString());
                        collectSubFields(subFieldList, subTitles, subFields, dbId, subDbFields);
                        index = addSubTableRows(rowMap, index, subTitles.size() - 1, subTitles, subFields, merges,
                                subTableName, cols, subCode);
                    }
                }
                // A duplicate code still gets its rows laid out; only the data-source record is
                // skipped.
                if (!codes.contains(subCode)) {
                    // 打印模板对用的子表会单独生成一个报表DB记录，存放子表的字段名
                    insertSubReportDb(dbId, reportId, subDbFields, subCode,
                            jeecgServiceUrl + "/desform/api/v2/data/${mainId}/${subCode}/queryById?id=${id}"
                                    .replace("${mainId}", deformId).replace("${subCode}", sourceCode),
                            "1", "1");
                }
                codes.add(subCode);
            }
        }
    }

    /**
     * 子表字段信息整合
     *
     * @param select      子表中暴露出来的字段信息
     * @param subNames    子表字段名称
     * @param subFields   子表字段model
     * @param dbId        子表dbID
     * @param subDbFields 子表字段记录
     */
    private void collectSubFields(JSONArray select, List<String> subNames, List<String> subFields, String dbId,
            List<JmReportDbField> subDbFields) {
        // Fills three lists index by index: display names, model names, and field records tied to
        // dbId. The field records have no id yet.
        for (int j = 0; j < select.size(); j++) {
            JSONObject subFieldObj = select.getJSONObject(j);
            String name = subFieldObj.getString("name");
            String model = subFieldObj.getString("model");
            subNames.add(name);
            subFields.add(model);
            JmReportDbField field = new JmReportDbField();
            field.setJimuReportDbId(dbId);
            field.setFieldName(model);
            field.setFieldText(name);
            subDbFields.add(field);
        }
    }

    /**
     * 填充主表字段的标题及内容单元格
     *
     * @param fieldsJSON
     * @param reportDbId
     * @param list
     * @param i             字段下标
     * @param keysWithEmpty 单元格集合
     * @param start         起始列
     * @param dbCode
     * @param values        行记录
     * @param rows          行记录集合
     * @param finalI        行坐标
     * @param subTableObj   子表信息
     */
    private void fillFieldRow(JSONArray fieldsJSON, String reportDbId, List<JmReportDbField> list, int i,
            Map<String, Object> keysWithEmpty, Integer start, String dbCode, Map<String, Object> values, Map<String, Map> rows,
            int finalI, Map<String, Object> subTableObj) {
        // Reads name, model and type of field i; both calls for one row write into the same
        // keysWithEmpty and values maps.
        String fieldText = fieldsJSON.getJSONObject(i).getString("name");
        String fieldName = fieldsJSON.getJSONObject(i).getString("model");
        String fieldType = fieldsJSON.getJSONObject(i).getString("type");
        // Sub-table designs, and link records shown as "many", are noted for addSubTables, but
        // they still get a normal label and value cell in the main layout.
        if ("sub-table-design".equals(fieldType)) {
            subTableObj.put(fieldName, fieldsJSON.getJSONObject(i));
        }
        // 关联记录多选，生成子表信息
        if ("link-record".equals(fieldType)) {
            // showMode 为many表示子表字段
            String showMode = fieldsJSON.getJSONObject(i).getJSONObject("options").getString("showMode");
            if ("many".equals(showMode)) {
                subTableObj.put(fieldName, fieldsJSON.getJSONObject(i));
            }
        }
        // 存储字段信息
        JmReportDbField field = new JmReportDbField();
        field.setJimuReportDbId(reportDbId);
        field.setFieldName(fieldName);
        field.setFieldText(fieldText);
        list.add(field);
        // 字段标题
        Map<String, Object> valueFieldMap = new HashMap<>(5);
        // The label cell shows the field name followed by a colon.
        valueFieldMap.put("text", fieldText + ":");
        // 样式，固定配置为字段标题单元格样式
        valueFieldMap.put("style", ExcelStyleConstants.FIELD_LABEL_STYLE);
        keysWithEmpty.put(String.valueOf(start), valueFieldMap);
        // 字段内容
        Map<String, Object> valueMap = new HashMap<>(5);
        // Model names that contain a hyphen are passed through NameUtil.convertName before they
        // are used in the placeholder.
        if (fieldName.contains("-")) {
            fieldName = NameUtil.convertName(fieldName);
        }
        // The value cell holds a ${dbCode.field} expression, e.g. "${ordermain.price}" for dbCode
        // "ordermain" and model "price".
        valueMap.put("text", "${" + dbCode + "." + fieldName + "}");
        // 样式，固定配置为字段内容单元格样式
        valueMap.put("style", ExcelStyleConstants.FIELD_VALUE_STYLE);
        keysWithEmpty.put(String.valueOf(start + 1), valueMap);
        // 单元格样式，固定配置为字段行高
        values.put("cells", keysWithEmpty);
        values.put("height", ExcelStyleConstants.FIELD_ROW_HEIGHT);
        // Re-puts the same row for each field of the pair, replacing the blank row added by the
        // caller.
        rows.put(String.valueOf(finalI), values);
    }

    /**
     * 构建子表的标题行、字段名行及字段值行
     *
     * @param rowMap
     * @param index      当前操作的行
     * @param allColsNum 最多有多少列
     * @param subNames   子表字段名称，一对一/一对多子表使用
     * @param subFields  子表字段，根据subNames获取
     * @return
     */
    private Integer addSubTableRows(Map<String, Map> rowMap, Integer index, Integer allColsNum, List<String> subNames,
            List<String> subFields, List<String> merges, String subTableName, Map<String, Map> cols, String subCode) {
        // 跳过一行，即跳过子表标题旁的空白行
        rowMap.putIfAbsent(String.valueOf(index), null);
        // index is a boxed copy, so incrementing it does not change the caller's value; the new
        // row index comes back as the return value.
        Integer titleRow = ++index;
        // 构建子表上边框空白行
        addBlankRow(rowMap, titleRow);
        // 子表合并单元格
        int[] subMerges = {0, allColsNum};
        ExcelColumn excColumn = new ExcelColumn();
        // The merge spans columns 1 through allColsNum + 1 as numbered for toColumnName, using
        // titleRow as the row number at both ends.
        merges.add(excColumn.toColumnName(subMerges[0] + 1) + titleRow + ":" + excColumn.toColumnName(subMerges[1] + 1)
                + titleRow);
        // 构建标题
        Map<String, Object> subMap = new HashMap<>(5);
        Map<String, Object> subCells = new HashMap<>();
        subMap.put("merge", subMerges);
        subMap.put("text", subTableName);
        // 样式固定为蓝，合并列
        subMap.put("style", ExcelStyleConstants.SUB_TITLE_STYLE);
        // The sub-table title sits in column 1, with the merge attached so it spans one column per
        // sub-field.
        subCells.put("1", subMap);
        Map<String, Object> subCellMap = new HashMap<>(5);
        subCellMap.put("cells", subCells);
        subCellMap.put("height", ExcelStyleConstants.ROW_HEIGHT);
        rowMap.put(String.valueOf(titleRow), subCellMap);
        // 从第1列开始构建子表字段名行
        Integer nameRow = ++titleRow;
        // 添加空行
        addBlankRow(rowMap, nameRow);
        int startCol = 1;
        HashMap<String, Object> nameCells = new HashMap<>(5);
        for (int i = 0; i < subNames.size(); i++) {
            String name = subNames.get(i);
            addLabelCell(startCol, name, nameCells);
            // 已有列配置则重设列宽
            if (cols.containsKey(String.valueOf(i + 1))) {
                Map<String, Object> subColsMap = new HashMap<>();
                subColsMap.put("width", ExcelStyleConstants.COLUMN_WIDTH);
                cols.put(String.valueOf(i + 1), subColsMap);
            }
            startCol++;
        }
        Map<String, Object> nameRowMap = new HashMap<>(5);
        nameRowMap.put("cells", nameCells);
        nameRowMap.put("height", ExcelStyleConstants.FIELD_ROW_HEIGHT);
        rowMap.put(String.valueOf(nameRow), nameRowMap);
        // 构建子表字段值行
        Integer fieldsRow = ++nameRow;
        // 添加空行
        addBlankRow(rowMap, fieldsRow);
        startCol = 1;
        HashMap<String, Object> fieldValMap = new HashMap<>();
        for (int i = 0; i < subFields.size(); i++) {
            String name = subFields.get(i);
            // Cells go to columns 1, 2 and onward, matching the name cells above because both
            // lists come from the same fields in the same order.
            addValueCell(startCol, name, fieldValMap, subCode);
            startCol++;
        }
        Map<String, Object> fieldValRowMap = new HashMap<>();
        fieldValRowMap.put("cells", fieldValMap);
        fieldValRowMap.put("height", ExcelStyleConstants.FIELD_ROW_HEIGHT);
        rowMap.put(String.valueOf(fieldsRow), fieldValRowMap);
        // 添加空行，与下一行字段做出一行间隔
        fieldsRow++;
        // A null row keeps one empty row before the next block, and its index is returned so that
        // the next sub-table starts after it.
        rowMap.put(String.valueOf(fieldsRow), null);
        return fieldsRow;
    }

    /**
     * Stores a sub-table header cell with the label style, keyed by its column number.
     */
    public void addLabelCell(Integer col, String name, Map<String, Object> colMap) {
        Map<String, Object> nameMap = new HashMap<>(5);
        nameMap.put("text", name);
        nameMap.put("style", ExcelStyleConstants.SUB_LABEL_STYLE);
        colMap.put(String.valueOf(col), nameMap);
    }

    public void addValueCell(Integer col, String name, Map<String, Object> fieldValMap, String subCode) {
        Map<String, Object> nameMap = new HashMap<>(5);
        // Hyphens become underscores here, unlike the main fields, which use NameUtil.
        if (name.contains("-")) {
            name = name.replaceAll("-", "_");
        }
        // Sub-table values use the #{code.field} form, e.g. "#{itemssub.qty_num}" for the field
        // "qty-num".
        nameMap.put("text", "#{" + subCode + "." + name + "}");
        nameMap.put("style", ExcelStyleConstants.SUB_VALUE_STYLE);
        fieldValMap.put(String.valueOf(col), nameMap);
    }

    /**
     * 根据表单编码获取字段列表
     *
     * @param sourceCode
     * @param jeecgServiceUrl
     * @return
     */
    private JSONObject fetchDesformFields(String sourceCode, String jeecgServiceUrl) {
        Map<String, String> header = new HashMap<>();
        header.put("X-Access-Token", jimuTokenClient.getToken());
        // The sub-form's definition is fetched with the same token header used elsewhere in this
        // class.
        ResponseEntity<String> result = HttpUtil.get(jeecgServiceUrl + "/desform/api/fields/" + sourceCode, header,
                String.class);
        // An empty body returns null; otherwise the reply's "result" object is returned.
        if (ObjectUtil.isEmpty(result.getBody())) {
            return null;
        } else {
            return JSONObject.parseObject(result.getBody()).getJSONObject("result");
        }
    }

    /**
     * 根据 code获取报表
     *
     * @param code
     * @return
     */
    private JimuReport findReportByCode(String code) {
        // Reports are looked up by code through the data-source DAO.
        return reportDbDao.getReportByCode(code);
    }

    /**
     * 删除打印模板所关联的所有DB数据
     *
     * @param reportId
     */
    private void deleteReportDbs(String reportId) {
        // For each data source, its field and parameter records are deleted before the data source
        // itself, so none are left without a parent.
        List<JmReportDb> reportDbs = reportDbDao.selectList(reportId);
        if (null != reportDbs && reportDbs.size() > 0) {
            JmReportDb jmReportDb;
            for (JmReportDb reportDb : reportDbs) {
                jmReportDb = reportDb;
                String id = jmReportDb.getId();
                // 删除字段
                dbFieldDao.deleteByReportId(id);
                // 删除参数
                dbParamDao.deleteByReportId(id);
                // 删除记录
                reportDbDao.deleteById(id);
            }
        }
    }

    /**
     * 用于已生成过模板的场景，保存最新的表单设计信息
     *
     * @param fieldsJSON
     * @param reportId
     * @param dbCode
     * @param jeecgServiceUrl
     * @param desformId
     */
    private void saveDesignFields(JSONArray fieldsJSON, String reportId, String dbCode, String jeecgServiceUrl,
            String desformId) {
        // 查询reportDbId
        String reportDbId = prepareReportDbId(reportId, dbCode);
        // 记录子表code，防止子表重复
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < fieldsJSON.size(); i++) {
            String fieldText = fieldsJSON.getJSONObject(i).getString("name");
            String fieldName = fieldsJSON.getJSONObject(i).getString("model");
            String fieldType = fieldsJSON.getJSONObject(i).getString("type");
            // Every top-level field is stored again, including fields that hold sub-tables.
            insertDbField(reportDbId, fieldText, fieldName);
            // Uses the same test as fillFieldRow to decide which fields carry a sub-table.
            if ("sub-table-design".equals(fieldType)
                    || ("link-record".equals(fieldType)
                            && "many".equals(fieldsJSON.getJSONObject(i).getJSONObject("options").getString("showMode")))) {
                JSONObject tempObj = fieldsJSON.getJSONObject(i);
                String modelField = "";
                if (tempObj.containsKey("children")) {
                    JSONArray subFields = tempObj.getJSONArray("children");
                    modelField = tempObj.getString("model");
                    // Gives the same "...sub" code as addSubTables, so refreshing finds the data
                    // source built during generation.
                    String subCode = modelField.substring(modelField.lastIndexOf("_") + 1) + "sub";
                    if (!codes.contains(subCode)) {
                        saveSubTableFields(subFields, reportId, subCode, jeecgServiceUrl, desformId, modelField);
                    }
                    codes.add(subCode);
                } else {
                    String sourceCode = tempObj.getJSONObject("options").getString("sourceCode");
                    JSONObject subForm = fetchDesformFields(sourceCode, jeecgServiceUrl);
                    JSONArray subFields = null;
                    Object subFieldMap = subForm.get("fields");
                    if (null != subFieldMap) {
                        subFields = JSONArray.parseArray(subFieldMap.toString());
                    } else {
                        // A linked sub-form that returns no field list is skipped, and its code is
                        // not recorded.
                        continue;
                    }
                    String subCode = sourceCode.substring(sourceCode.lastIndexOf("_") + 1) + "sub";
                    if (!codes.contains(subCode)) {
                        saveSubTableFields(subFields, reportId, subCode, jeecgServiceUrl, desformId, sourceCode);
                    }
                    codes.add(subCode);
                }
            }
        }
    }

    /**
     * 查询已有的reportDb，存在时删除其字段信息并返回id，否则返回空字符串
     *
     * @param reportId
     * @param dbCode
     * @return
     */
    private String prepareReportDbId(String reportId, String dbCode) {
        String reportDbId = "";
        // Looks up the data source by report id and code; only its field records are removed,
        // while its parameters and the record itself are kept.
        JmReportDb reportDb = reportDbDao.getReportDb(reportId, dbCode);
        if (null != reportDb) {
            reportDbId = reportDb.getId();
            dbFieldDao.deleteByReportId(reportDbId);
        }
        // Returns an empty string when no data source exists for that code.
        return reportDbId;
    }

    /**
     * 插入字段信息
     *
     * @param dbId
     * @param fieldText
     * @param fieldName
     */
    private void insertDbField(String dbId, String fieldText, String fieldName) {
        JmReportDbField field = new JmReportDbField();
        field.setJimuReportDbId(dbId);
        field.setFieldName(fieldName);
        field.setFieldText(fieldText);
        // Each inserted field gets a fresh id, because the old field records were deleted first.
        field.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        dbFieldDao.insert(field);
    }

    /**
     * 保存子表字段的db信息
     *
     * @param fields
     * @param reportId
     * @param subRootCode
     * @param jeecgServiceUrl
     * @param desformId
     * @param sourceCode      表单设计器中的表单编码
     */
    private void saveSubTableFields(JSONArray fields, String reportId, String subRootCode, String jeecgServiceUrl,
            String desformId, String sourceCode) {
        // An existing sub-table data source has its fields cleared by prepareReportDbId and then
        // re-inserted.
        String subDbId = prepareReportDbId(reportId, subRootCode);
        if (ObjectUtil.isNotEmpty(subDbId)) {
            for (int j = 0; j < fields.size(); j++) {
                if (ObjectUtil.isNotEmpty(subDbId)) {
                    // 原有子表的数据
                    JSONObject subFieldObj = fields.getJSONObject(j);
                    String subFieldText = subFieldObj.getString("name");
                    String subFieldName = subFieldObj.getString("model");
                    JmReportDbField field = new JmReportDbField();
                    field.setJimuReportDbId(subDbId);
                    field.setFieldName(subFieldName);
                    field.setFieldText(subFieldText);
                    field.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                    dbFieldDao.insert(field);
                }
            }
        } else {
            // 新增子表
            String dbId = String.valueOf(SnowflakeIdWorker.generateId());
            List<JmReportDbField> fieldList = new ArrayList<>();
            fields.forEach(k -> {
                // Each element is serialized and parsed again into an object before its name and
                // model are read.
                JSONObject subFieldObj = JSON.parseObject(k.toString());
                String subFieldText = subFieldObj.getString("name");
                String subFieldName = subFieldObj.getString("model");
                JmReportDbField field = new JmReportDbField();
                field.setJimuReportDbId(dbId);
                field.setFieldName(subFieldName);
                field.setFieldText(subFieldText);
                field.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                fieldList.add(field);
            });
            // insertSubReportDb sets fresh ids on these field records again before it inserts
            // them.
            insertSubReportDb(dbId, reportId, fieldList, subRootCode,
                    jeecgServiceUrl + "/desform/api/v2/data/${mainId}/${subCode}/queryById?id=${id}"
                            .replace("${mainId}", desformId).replace("${subCode}", sourceCode),
                    "1", "1");
        }
    }
}

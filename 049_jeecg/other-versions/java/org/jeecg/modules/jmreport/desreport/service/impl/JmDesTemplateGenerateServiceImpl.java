/*
 * Turns a form-designer definition, received as JSON, into a printable report template with its
 * data-source records, then links the form back to that report. generateTemplateByDesign is the
 * entry point. It reuses a report found by form code or creates one. It then either builds the
 * grid layout (buildPrintTemplate lays fields out two per row and appends sub-table blocks) or,
 * for an existing report without regeneration, only refreshes the stored field lists through
 * saveReportDbs. Layout helpers fill shared maps in place: rows keyed by row index, cols keyed by
 * column index, merge ranges, and collected sub-tables. Records go through the DAOs, and the form
 * designer is called over HTTP with the token client's token in the X-Access-Token header.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.constant.DesformConstants;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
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
import org.jeecg.modules.jmreport.desreport.service.IJmDesTemplateGenerateService;
import org.jeecg.modules.jmreport.desreport.util.HttpClientUtil;
import org.jeecg.modules.jmreport.desreport.util.FieldNameUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Spring service registered under an explicit bean name. It holds no per-call state: each
 * generation builds its own local maps and lists.
 */
@Slf4j
@Service("jmDesTemplateGenerateServiceImpl")
public class JmDesTemplateGenerateServiceImpl implements IJmDesTemplateGenerateService {

    /**
     * Stores data-source records (one main source plus one per sub-table) and also looks up
     * reports by form code.
     */
    @Autowired
    private JimuReportDbDao reportDbDao;

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JimuReportDbParamDao dbParamDao;

    @Autowired
    private JimuReportDao reportDao;

    @Autowired
    private JimuReportDbFieldDao dbFieldDao;


    /**
     * Parses the designer reply and only acts when its code is 200 and result.fields is present;
     * otherwise returns null. With form code "demo_order", showCode is "ordermain". Reusing an
     * existing report's id means regeneration replaces that report's data sources rather than
     * creating a second report. When no report exists, regeneration is not consulted by the branch
     * choices, and a full template is always built.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> generateTemplateByDesign(String deformIdUrl,String desformId, String desformCode, String body, String urlPrefix, Boolean regeneration) {
        // A missing body is treated as a failure rather than returning null, so callers get an
        // exception with a reason.
        if (null == body) {
            throw new JimuReportException("模板生成失败，原因：数据未找到");
        }
        log.info("表单设计器返回数据::" + body);

        JSONObject jsonObject = JSONObject.parseObject(body);
        if(200 == jsonObject.getInteger("code")){
            JSONObject jsonObject1 = jsonObject.getJSONObject("result");
            // Any other reply shape, such as a non-200 code or no fields array, falls through to
            // the final null return without touching storage.
            if (null != jsonObject1.get("fields")) {
                // 当前生成reportId
                String reportId = String.valueOf(SnowflakeIdWorker.generateId());
                // 当前生成的miniDao id
                String minidaoId = String.valueOf(SnowflakeIdWorker.generateId());
                // 获取表单名
                String desformName = jsonObject1.getString("desformName");
                // 字段
                List<JmReportDbField> dbFields = new ArrayList<>();
                JSONArray objects = JSONArray.parseArray(jsonObject1.get("fields").toString());
                // 表单code获取
                String showCode = desformCode.substring(desformCode.lastIndexOf("_") + 1) + "main";
                // The lookup uses the full form code, which is also the code stored by
                // insertReport, so repeated calls for one form find the same report.
                JimuReport jimuReportModel = findReportByCode(desformCode);
                //已经存在jimuReportModel时，沿用其id
                if (null != jimuReportModel) {
                    reportId = jimuReportModel.getId();
                    //修改定义重新生成模板，删除已存在的字段
                    if (regeneration) {
                        // Deletion runs before the new template is built so that insertReportDb
                        // and addSubTableRows do not add sources next to the old ones.
                        deleteReportDbs(reportId);
                    }
                }
                //主表code
                String dbCode = prefixIfDigit(showCode);
                // 生成模板json
                Map<String, Object> jsonMap = new HashMap<>();
                // An existing report without regeneration keeps its stored layout: only field
                // lists are refreshed, and the returned map carries just excelConfigId.
                if (null != jimuReportModel && !regeneration) {
                    // 保存字段
                    saveReportDbs(objects, reportId, dbCode, urlPrefix, desformId);
                    jsonMap.put("excelConfigId", reportId);
                } else {
                    // minidaoId becomes the main data source id. The field records collected into
                    // dbFields during layout building already point to it, so the insert must use
                    // the same id.
                    jsonMap = buildPrintTemplate(objects, desformName, minidaoId, dbFields, dbCode, reportId, desformCode, desformId, urlPrefix);
                    //保存主表字段
                    insertReportDb(minidaoId, reportId, dbFields, dbCode, deformIdUrl);
                }
                // 数据存储
                if (null == jimuReportModel) {
                    // jimureport_head
                    insertReport(reportId, desformName, jsonMap, desformId, desformCode);
                } else {
                    // On update, the layout JSON is replaced only when regeneration is set;
                    // otherwise only the update user and time change.
                    updateReport(reportId,jsonMap,regeneration);
                }
                // 对设计器中的代码进行更改  JMREPORT
                updateDesignJmReportConfig(reportId, desformCode, desformId, urlPrefix);
                return jsonMap;
            }
        }

        return null;
    }

    /**
     * 修改设计器人工表单配置<br>
     * @param reportId
     * @param desformCode 表单code
     * @param desformId 表单Id
     * @param urlPrefix 表单设计器Url
     */
    private void updateDesignJmReportConfig(String reportId, String desformCode, String desformId, String urlPrefix) {
        // 1、查询表单设计JSON
        String url = urlPrefix + "/desform/queryByCode?desformCode=" + desformCode;
        // Reads the form by code, turns on allowJmReport, and points jmReportURL at
        // "{{sysBasePath}}/jmreport/view/" plus the report id. It then posts the modified design
        // JSON back to /desform/edit. Nothing happens when the query reply is not successful. The
        // same header map carrying the token is reused for both requests.
        Map<String, Object> headers = new HashMap<>();
        headers.put("X-Access-Token", jimuTokenClient.getToken());
        ResponseEntity entity = HttpClientUtil.get(url, headers, String.class);
        // 2、获取表单设计JSON
        JSONObject jsonObject = JSONObject.parseObject((String) entity.getBody());
        // success must be present in the reply; the Boolean is unboxed here.
        if (jsonObject.getBoolean("success")) {
            JSONObject result = jsonObject.getJSONObject("result");
            // 3、获取config 设置允许人工填报，并设置连接地址
            JSONObject designJSON = JSONObject.parseObject(result.getString("desformDesignJson"));
            // The config object is changed in place. The put back into designJSON is harmless even
            // when the same object is already there.
            JSONObject config = designJSON.getJSONObject("config");
            config.put("allowJmReport", true);
            config.put("jmReportURL", "{{sysBasePath}}/jmreport/view/" + reportId);
            designJSON.put("config", config);
            // 4、修改设计器
            Object updatedCount = result.get("updateCount");
            if (null == updatedCount) {
                updatedCount = 0;
            }
            result.put("updateCount", Integer.parseInt(updatedCount.toString()) + 1);
            String editUrl = urlPrefix + "/desform/edit";
            log.info("表单设计器编辑地址：" + editUrl);
            // 4.1、设置参数
            Map<String, Object> params = new HashMap<>();
            // designJSON is serialized back to a string because the designer stores the design as
            // a JSON string field, as the parse at the start of this method shows.
            params.put("desformDesignJson", JSON.toJSONString(designJSON));
            params.put("id", desformId);
            params.put("updateCount", updatedCount);
            log.info("表单设计器编辑请求参数：" + params);
            // 5、发起请求
            ResponseEntity postForObject = HttpClientUtil.sendWithBody(editUrl, headers, params, String.class, params);
            log.info("表单设计器返回结果通知：" + (String) postForObject.getBody());
        }
    }

    /**
     * 构建打印模板
     *
     * @param objects
     * @param desformName
     * @return
     */
    private Map<String, Object> buildPrintTemplate(JSONArray objects, String desformName,
                                                   String minadaoId, List<JmReportDbField> dbFields,
                                                   String dbCode, String reportId, String desformCode,
                                                   String desformId, String urlPrefix) {
        // 模板map
        Map<String, Object> jsonMap = new HashMap<>(5);
        // 样式
        List<Map<String, Object>> styles = new ArrayList<>();
        // Builds the whole sheet. Row 0 is a merged title cell holding the form name. Each
        // following row holds two fields as label/value cell pairs in columns 1-2 and 3-4, and
        // sub-table blocks come after the last field row. Styles, rows, cols, merges and
        // printConfig go into the returned map together with excelConfigId.
        addStyles(styles);
        jsonMap.put("styles", styles);
        // 行数据
        Map<String, Map> row = new LinkedHashMap<>(5);
        // 列
        Map<String, Map> col = new HashMap<>(5);

        Map<String, Object> subRowhMap = new HashMap<>(5);
        List<String> mergesList = new ArrayList<>();
        int[] titlePairIndexes = DesformConstants.pairIndexes;
        ExcelColumn excelColumn = new ExcelColumn();
        int titleMergeStart = titlePairIndexes[0];
        int titleMergeEnd = titlePairIndexes[1];
        // mergeJSON
        mergesList.add(excelColumn.toColumnName(titleMergeStart + 1) + "1" + ":" + excelColumn.toColumnName(titleMergeEnd + 1) + "1");
        int index = 0;
        // 确定行高
        addEmptyRow(row, index);
        // 设置标题的列的属性
        Map<String, Object> jsonCol = new HashMap<>();
        jsonCol.put("width", 40);
        // 确定标题列宽度
        col.put("0", jsonCol);
        //设置标题列的信息
        Map<String, Object> jsonTitle = new HashMap<>(5);
        jsonTitle.put("merge", titlePairIndexes);
        jsonTitle.put("text", desformName);
        jsonTitle.put("style", DesformConstants.oneValue);
        Map<String, Object> jsonTitleCell = new HashMap<>(5);
        // The title cell sits in column "1"; column "0" keeps a width of 40 and only ever holds
        // empty text.
        jsonTitleCell.put("1", jsonTitle);
        // title cell
        subRowhMap.put("cells", jsonTitleCell);
        subRowhMap.put("height", DesformConstants.widthLimit57);
        row.put(String.valueOf(index), subRowhMap);
        //遍历获取控件的值
        Map<String, Object> subTableMap = new HashMap<>();
        // The loop counter moves twice per pass: once in the for header and once at the inner i++.
        // For 3 fields, row 1 gets fields 0 and 1, row 2 gets field 2, and the break then ends the
        // loop with index 2.
        for (int i = 0; i < objects.size(); i++) {
            // row1
            index = index + 1;
            // 确定行高
            addEmptyRow(row, index);
            // These two maps are shared by both addFieldRow calls of one pass, so both fields land
            // in the same row object.
            Map<String, Object> jsonM1 = new HashMap<>(5);
            Map<String, Object> jsonCellM = new HashMap<>(5);
            int c = 1;
            addFieldRow(objects, minadaoId, dbFields, i, jsonCellM, c, dbCode, jsonM1, row, index, subTableMap);
            // row1 end
            // row2
            if (i == objects.size() - 1) {
                break;
            }
            i++;
            c = c + 2;
            addFieldRow(objects, minadaoId, dbFields, i, jsonCellM, c, dbCode, jsonM1, row, index, subTableMap);
            // 确定单元格宽度  多列宽度
            Map<String, Object> jsonM3 = new HashMap<>();
            jsonM3.put("width", DesformConstants.widthLimit120);
            // After the inner i++, i is odd, so widths go to keys "2", "4", … (for fields 0-1 the
            // key is "2").
            col.put(String.valueOf(i + 1), jsonM3);
        }
        //子表数据
        addSubTableRows(subTableMap, desformId, urlPrefix, index, row, col, mergesList, reportId);
        Map<String, Object> printConfig = defaultPrintConfig();
        //构造json
        jsonMap.put("rows", row);
        jsonMap.put("styles", styles);
        jsonMap.put("cols", col);
        jsonMap.put("excelConfigId", reportId);
        jsonMap.put("merges", mergesList);
        jsonMap.put("printConfig", printConfig);
        return jsonMap;
    }

    /**
     * 默认配置
     *
     * @return
     */
    private Map<String, Object> defaultPrintConfig() {
        // 默认配置
        Map<String, Object> printConfig = new HashMap<>();
        // Fixed defaults: A4 portrait, 210 by 297 in width and height, with 10 as both margins and
        // an empty callback URL.
        printConfig.put("definition", 1);
        printConfig.put("height", 297);
        printConfig.put("isBackend", false);
        printConfig.put("layout", "portrait");
        printConfig.put("marginX", 10);
        printConfig.put("marginY", 10);
        printConfig.put("paper", "A4");
        printConfig.put("printCallBackUrl", "");
        printConfig.put("width", 210);
        return printConfig;
    }

    /**
     * 空行
     *
     * @param row
     * @param index
     */
    private void addEmptyRow(Map<String, Map> row, int index) {
        // Writes a row at index with one empty cell in column "0" and the standard height. Any row
        // already at that index is replaced, which is why callers then overwrite it with the real
        // row.
        Map<String, Map> cellMap = new HashMap<>(5);
        Map<String, Object> contentMap0 = new HashMap<>(5);
        Map<String, Object> subRowhMap = new HashMap<>(5);
        contentMap0.put("text", "");
        cellMap.put("0", contentMap0);
        subRowhMap.put("cells", cellMap);
        subRowhMap.put("height", DesformConstants.widthLimit57);
        row.put(String.valueOf(index), subRowhMap);
    }

    /**
     * 样式
     *
     * @param styles
     */
    private void addStyles(List<Map<String, Object>> styles) {
        // style0
        Map<String, Object> defaultMap = new HashMap<>();
        // Appends six styles in a fixed order. Style 0 is bordered, centered, 10-point text on
        // white. Style 1 drops the border and uses bold 18-point text. Style 2 is style 0 without
        // a border. Style 3 has only a black bottom border and is left-aligned. Style 4 is white
        // text on blue. Style 5 is style 1 left-aligned. The copies are shallow: nested font and
        // border maps are shared with the source, so a nested map must be replaced, not edited.
        Map<String, Object> borderMap = new HashMap<>(5);
        Map<String, Object> defaultFontMap = new HashMap<>(5);
        defaultFontMap.put("name", JmConst.FONT_FAMILY);
        defaultFontMap.put("size", 10);
        defaultMap.put("font", defaultFontMap);
        String[] strBorder = {"thin", "#bfbfbf"};
        borderMap.put("top", strBorder);
        borderMap.put("right", strBorder);
        borderMap.put("bottom", strBorder);
        borderMap.put("left", strBorder);
        defaultMap.put("border", borderMap);
        defaultMap.put("bgcolor", "#FFFFFF");
        defaultMap.put("align", "center");
        styles.add(defaultMap);
        // style1
        Map<String, Object> style1 = new HashMap<>(defaultMap);
        style1.remove("border");
        Map<String, Object> style1FontMap = new HashMap<>(5);
        style1FontMap.put("name", JmConst.FONT_FAMILY);
        style1FontMap.put("size", 18);
        style1FontMap.put("bold", true);
        style1.put("font", style1FontMap);
        styles.add(style1);
        // style2
        Map<String, Object> style2 = new HashMap<>(defaultMap);
        style2.remove("border");
        styles.add(style2);
        // style3
        Map<String, Object> style3 = new HashMap<>(defaultMap);
        Map<String, Object> style3BorderMap = new HashMap<>(5);
        String[] s1 = {"thin", "#000000"};
        style3BorderMap.put("bottom", s1);
        style3.put("border", style3BorderMap);
        style3.put("align", "left");
        styles.add(style3);
        // style4
        Map<String, Object> style4 = new HashMap<>(defaultMap);
        style4.put("bgcolor", "#5b9cd6");
        style4.put("color", "#FFFFFF");
        styles.add(style4);
        // style5
        Map<String, Object> style5 = new HashMap<>(style1);
        style5.put("align", "left");
        styles.add(style5);
    }

    /**
     * 保存填报模板数据
     *
     * @param minidaoId
     * @param name
     * @param templateObject
     */
    private void insertReport(String minidaoId, String name, Map<String, Object> templateObject, String desformId, String desformCode) {
        // The first argument is used as the report's primary key; generateTemplateByDesign passes
        // the report id there, not the data source id.
        String username = jimuTokenClient.getUsername();
        JimuReport jimuReportHead = new JimuReport();

        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDate = df.format(new Date());

        jimuReportHead.setId(minidaoId);
        jimuReportHead.setCode(desformCode);
        jimuReportHead.setViewCount(0L);
        jimuReportHead.setDelFlag(DelFlagConstant.notDeleted);
        // New reports are stored as non-deleted, with zero views, the plain (non-template) flag
        // and type "printinfo".
        jimuReportHead.setTemplate(JmConst.TEMPLATE_FLAG_0);
        //以表单名为报表名，加上日期
        jimuReportHead.setName(name + currentDate);
        jimuReportHead.setType("printinfo");
        jimuReportHead.setCreateBy(username);
        // Round-tripping through a JSON string turns the nested Java maps and arrays into a
        // fastjson JSONObject tree.
        jimuReportHead.setJsonStrJson(JSON.parseObject(JSON.toJSONString(templateObject)));
        Date date = new Date();
        jimuReportHead.setCreateTime(date);
        jimuReportHead.setUpdateTime(date);
        reportDao.insert(jimuReportHead);
    }

    /**
     * 更新填报模板数据
     * @param reportId
     * @param templateObject
     * @param regeneration
     */
    private void updateReport(String reportId, Map<String, Object> templateObject, Boolean regeneration) {

        // Builds a sparse entity holding only the id, update user, update time and, on
        // regeneration, the new layout JSON. Which of the other, unset columns the DAO writes is
        // decided by the DAO.
        String username = jimuTokenClient.getUsername();
        JimuReport jimuReportHead = new JimuReport();
        jimuReportHead.setId(reportId);
        if(regeneration){
            jimuReportHead.setJsonStrJson(JSON.parseObject(JSON.toJSONString(templateObject)));
        }
        Date date = new Date();
        jimuReportHead.setUpdateBy(username);
        jimuReportHead.setUpdateTime(date);
        reportDao.update(jimuReportHead);
    }

    /**
     * 构造数据库链接
     *
     * @param minadaoId
     * @param jimuReportId
     * @param dbFields
     * @param dbCode
     */
    private void insertReportDb(String minadaoId, String jimuReportId, List<JmReportDbField> dbFields, String dbCode, String requestUrlPrefix) {
        // reportDb
        JmReportDb jimuReportDb = new JmReportDb();
        // Creates the main data source with the designer URL as its API address. It then saves
        // every collected field with a fresh id and adds two parameters, "token" and "id", each
        // with a final argument of 0.
        jimuReportDb.setId(minadaoId);
        jimuReportDb.setJimuReportId(jimuReportId);
        jimuReportDb.setDbCode(dbCode);
        jimuReportDb.setDbChName(dbCode);
        jimuReportDb.setApiMethod("0");
        jimuReportDb.setDbType("1");
        jimuReportDb.setIsPage("0");
        jimuReportDb.setIsList("0");
        jimuReportDb.setApiUrl(requestUrlPrefix);
        reportDbDao.insert(jimuReportDb);
        // reportDbField
        if (null != dbFields && (dbFields.size() > 0)) {
            for (JmReportDbField dbField : dbFields) {
                dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                dbFieldDao.insert(dbField);
            }
        }
        // 生成api参数
        JmReportDbParam dbParam = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()),
                minadaoId, "token", "授权标识", "", 0);
        dbParamDao.insert(dbParam);

        // 生成api参数
        dbParam = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()),
                minadaoId, "id", "编号", "", 0);
        dbParamDao.insert(dbParam);
    }

    /**
     * Same as insertReportDb, but for a sub-table source. It takes the two flag strings from the
     * caller (both callers pass "1") and adds one "id" parameter labelled as the main-table
     * number, with a final argument of 1.
     */
    private void insertSubReportDb(String minadaoId, String jimuReportId, List<JmReportDbField> dbFields,
                                   String dbCode, String requestUrlPrefix, String isList, String isPage) {
        // reportDb
        JmReportDb jimuReportDb = new JmReportDb();
        jimuReportDb.setId(minadaoId);
        jimuReportDb.setJimuReportId(jimuReportId);
        jimuReportDb.setDbCode(dbCode);
        jimuReportDb.setDbChName(dbCode);
        jimuReportDb.setApiMethod("0");
        jimuReportDb.setDbType("1");
        jimuReportDb.setIsPage(isList);
        jimuReportDb.setIsList(isPage);
        jimuReportDb.setApiUrl(requestUrlPrefix);
        reportDbDao.insert(jimuReportDb);
        // reportDbField
        if (null != dbFields && (dbFields.size() > 0)) {
            for (JmReportDbField dbField : dbFields) {
                dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                dbFieldDao.insert(dbField);
            }
        }
        // 生成api参数
        JmReportDbParam dbParam = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()),
                minadaoId, "id", "主表编号", "", 1);
        dbParamDao.insert(dbParam);
    }

    /**
     * 渲染子表
     *
     * @param subTableMap
     * @param desformId
     * @param urlPrefix
     * @param index
     * @param row
     * @param col
     * @param mergesList
     */
    private void addSubTableRows(Map<String, Object> subTableMap, String desformId, String urlPrefix, int index, Map<String, Map> row, Map<String, Map> col, List<String> mergesList, String reportId) {
        // record sourcecode
        List<String> sourceCodeContainList = new ArrayList<>();
        // Renders and stores each collected sub-table. Embedded sub-tables (those with "children")
        // use their own child fields. Linked records fetch their fields from the designer by
        // options.sourceCode. The block is rendered for every entry, but a data source is inserted
        // only for the first entry with a given showCode. subTableMap is a HashMap, so blocks
        // follow its iteration order, not field order.
        if (null != subTableMap && (subTableMap.size() > 0)) {
            for (String key : subTableMap.keySet()) {
                //sub-table-design
                Object childObject = subTableMap.get(key);
                String tempDbCode = "";
                if (null != childObject) {
                    String subDbId = SnowflakeIdWorker.generateId().toString();
                    // 子表字段id
                    String modelId = "";
                    // desform-link
                    JSONObject linkJSONObj = JSONObject.parseObject(childObject.toString());
                    String showCode = "";
                    String dbChName = "";
                    List<String> labelList = new LinkedList<>();
                    List<String> labels = new LinkedList<>();
                    List<String> types = new LinkedList<>();
                    List<JmReportDbField> dbFields = new ArrayList<>();
                    log.info(childObject.toString());
                    if (linkJSONObj.containsKey("children")) {
                        dbChName = linkJSONObj.getString("name");
                        JSONArray children = linkJSONObj.getJSONArray("children");
                        collectFields(children, labelList, labels, subDbId, dbFields, types);
                        modelId = linkJSONObj.getString("model");
                        // With model "sub_items", showCode is "itemssub"; prefixIfDigit then
                        // guards against codes such as "1itemssub".
                        showCode = modelId.substring(modelId.lastIndexOf("_") + 1) + "sub";
                        showCode = prefixIfDigit(showCode);
                        // 构造子标模板记录显示
                        // sub-design
                        tempDbCode = modelId;
                        // endIndex is the last field position (field count minus one), which
                        // becomes the right edge of the block's merged title.
                        index = addSubTableBlock(row, index, dbFields.size() - 1, labelList, labels, mergesList, dbChName, col, showCode, types);
                    } else {
                        modelId = linkJSONObj.getJSONObject("options").getString("sourceCode");
                        showCode = modelId.substring(modelId.lastIndexOf("_") + 1) + "sub";
                        showCode = prefixIfDigit(showCode);
                        // 构造子标模板记录显示
                        // sub-design
                        tempDbCode = modelId;
                        // The linked form's own code selects which field list is fetched; its
                        // desformName becomes the block title.
                        JSONObject subFieldObj = fetchDesformFields(modelId, urlPrefix);
                        // desformName
                        dbChName = subFieldObj.getString("desformName");
                        // fields
                        Object fields = subFieldObj.get("fields");
                        // Without a field list, no block is rendered, but the data source below is
                        // still inserted, with no fields.
                        if (null != fields) {
                            JSONArray objects = JSONArray.parseArray(fields.toString());
                            collectFields(objects, labelList, labels, subDbId, dbFields, types);
                            index = addSubTableBlock(row, index, dbFields.size() - 1, labelList, labels, mergesList, dbChName, col, showCode, types);
                        }
                    }
                    // save sub table fields
                    if (!sourceCodeContainList.contains(showCode)) {
                        // The API URL gets the main form id and the sub-table code filled in; the
                        // ${id} placeholder is left in the URL.
                        insertSubReportDb(subDbId, reportId, dbFields, showCode, urlPrefix + "/desform/api/v2/data/${mainId}/${subCode}/queryById?id=${id}".replace("${mainId}", desformId).replace("${subCode}", tempDbCode), "1", "1");
                    }
                    sourceCodeContainList.add(showCode);
                    // Clearing these lists is redundant, because new lists are created for each
                    // entry; the field records in dbFields are kept.
                    labelList.clear();
                    labels.clear();
                    types.clear();
                }
            }
        }
    }


    /**
     * 集合字段
     *
     * @param objects
     * @param labelList
     * @param labels
     * @param subDbId
     * @param dbFields
     */
    private void collectFields(JSONArray objects, List<String> labelList, List<String> labels, String subDbId, List<JmReportDbField> dbFields, List<String> modelTypes) {
        // Appends, in the same order, each child's name to labelList, its model to labels and its
        // type to modelTypes, and builds one field record per child bound to subDbId. Callers use
        // equal positions across the three lists to pair labels with values.
        for (int j = 0; j < objects.size(); j++) {
            JSONObject jsonObject = objects.getJSONObject(j);
            final String label = jsonObject.getString("name");
            final String model = jsonObject.getString("model");
            String modelType = jsonObject.getString("type");
            labelList.add(label);
            labels.add(model);
            modelTypes.add(modelType);
            JmReportDbField jmReportDbField = new JmReportDbField();
            jmReportDbField.setJimuReportDbId(subDbId);
            jmReportDbField.setFieldName(model);
            jmReportDbField.setFieldText(label);
            dbFields.add(jmReportDbField);
        }
    }

    /**
     * 构造填写区域
     *
     * @param objects
     * @param minadaoId
     * @param dbFields
     * @param i
     * @param jsonCellM
     * @param c
     * @param dbCode
     * @param jsonM1
     * @param row
     * @param index
     * @param subTableMap
     */
    private void addFieldRow(JSONArray objects, String minadaoId, List<JmReportDbField> dbFields, int i, Map<String, Object> jsonCellM, Integer c, String dbCode, Map<String, Object> jsonM1, Map<String, Map> row, int index, Map<String, Object> subTableMap) {
        // Handles one top-level field. Sub-table fields, and link-record fields whose showMode is
        // "many", are registered in subTableMap by model; a repeated model replaces the earlier
        // entry. Every field, sub-tables included, still gets a main-source field record and a
        // label/value cell pair at columns c and c+1.
        final String label = objects.getJSONObject(i).getString("name");
        final String model = objects.getJSONObject(i).getString("model");
        String modelType = objects.getJSONObject(i).getString("type");
        if ("sub-table-design".equals(modelType)) {
            subTableMap.put(model, objects.getJSONObject(i));
        }
        if ("link-record".equals(modelType)) {
            String showMode = objects.getJSONObject(i).getJSONObject("options").getString("showMode");
            if ("many".equals(showMode)) {
                subTableMap.put(model, objects.getJSONObject(i));
            }
        }
        JmReportDbField jmReportDbField = new JmReportDbField();
        jmReportDbField.setJimuReportDbId(minadaoId);
        jmReportDbField.setFieldName(model);
        jmReportDbField.setFieldText(label);
        dbFields.add(jmReportDbField);
        // 设置当前列的样式
        Map<String, Object> jsonM = new HashMap<>(5);
        //配置标题样式
        jsonM.put("text", label + ":");
        // The label gets a trailing colon so it reads as a caption next to its value cell.
        jsonM.put("style", DesformConstants.twoValue);
        // 构建单元格
        jsonCellM.put(String.valueOf(c), jsonM);
        //配置第一行内容样式
        Map<String, Object> jsonCellJML = new HashMap<>(5);
        String dbModel = model;
        if (model.contains("-")) {
            dbModel = FieldNameUtil.normalize(model);
        }
        // With dbCode "ordermain" and model "name", the value cell reads "${ordermain.name}".
        // Models containing "-" are first passed through FieldNameUtil.normalize.
        jsonCellJML.put("text", "${" + dbCode + "." + dbModel + "}");
        jsonCellJML.put("style", DesformConstants.threeValue);
        // 处理display
        // 默认类型为text
        if ("hand-sign".equals(modelType) || "imgupload".equals(modelType)) {
            jsonCellJML.put("display", "img");
        }
        //第一行第二列单元格
        jsonCellM.put(String.valueOf(c + 1), jsonCellJML);
        jsonM1.put("cells", jsonCellM);
        // 确定行高
        jsonM1.put("height", DesformConstants.widthLimit40);
        // 添加当前行
        row.put(String.valueOf(index), jsonM1);
    }


    /**
     * 构造子表区域
     *
     * @param row
     * @param index
     * @param endIndex
     * @param labels
     * @param values
     * @param jsonMergesArray
     * @param title
     * @param col
     * @param dbCode
     * @return
     */
    private Integer addSubTableBlock(Map<String, Map> row, Integer index, Integer endIndex, List<String> labels, List<String> values, List<String> jsonMergesArray, String title, Map<String, Map> col, String dbCode, List<String> types) {
        // Lays out one sub-table in four rows after index: a merged title at index+1, labels at
        // index+2, value placeholders at index+3, and a null spacer at index+4, which is returned.
        // Starting from index 2, the title is row 3 (merge row "4"), labels are row 4, values are
        // row 5, and 6 is returned, so the next block's title is row 7.
        Map<String, Object> subRowhMap = new HashMap<>(5);
        // Keeps the existing row at index; only a missing or null-valued entry is set to null.
        row.putIfAbsent(String.valueOf(index), null);
        // 下一行
        index = index + 1;
        Integer index$ = index;
        // 确定行高
        addEmptyRow(row, index);
        int titlePairIndexes[] = {0, endIndex};
        ExcelColumn excelColumn = new ExcelColumn();
        int titleMergeStart = titlePairIndexes[0];
        int titleMergeEnd = titlePairIndexes[1];
        // mergeJSON
        jsonMergesArray.add(excelColumn.toColumnName(titleMergeStart + 1) + (index$ + 1) + ":" + excelColumn.toColumnName(titleMergeEnd + 1) + (index$ + 1));
        Map<String, Object> childCell = new HashMap<>(5);
        Map<String, Object> childCellL = new HashMap<>();
        childCell.put("merge", titlePairIndexes);
        childCell.put("text", title);
        childCell.put("style", DesformConstants.fiveValue);
        childCellL.put("1", childCell);
        subRowhMap.put("cells", childCellL);
        subRowhMap.put("height", DesformConstants.widthLimit57);
        row.put(String.valueOf(index$), subRowhMap);
        // 下一行
        index = index$ + 1;
        index$ = index;
        // 确定行高
        addEmptyRow(row, index);
        // 标题序号
        int labelIndex = 1;
        Map<String, Object> subRowhMap$ = new HashMap<>(5);
        Map<String, Object> childCellLabelL = new HashMap<>();
        for (int ll = 0; ll < labels.size(); ll++) {
            String label = labels.get(ll);
            addLabelCell(labelIndex, label, childCellLabelL);
            // 调整单列宽度
            if (col.containsKey(String.valueOf(ll + 1))) {
                Map<String, Object> cellWidth = new HashMap<>();
                // 调整宽度
                cellWidth.put("width", DesformConstants.widthLimit120);
                col.put(String.valueOf(ll + 1), cellWidth);
            }
            labelIndex = labelIndex + 1;
        }
        subRowhMap$.put("cells", childCellLabelL);
        // 确定行高
        subRowhMap$.put("height", DesformConstants.widthLimit40);
        row.put(String.valueOf(index$), subRowhMap$);
        // 下一行
        index = index$ + 1;
        index$ = index;
        // 确定行高
        addEmptyRow(row, index);
        // 数据序号
        int valueIndex = 1;
        Map<String, Object> subRowhMap$2 = new HashMap<>();
        Map<String, Object> childCellValueL = new HashMap<>();
        for (int vv = 0; vv < values.size(); vv++) {
            String value = values.get(vv);
            // 获取type
            String type = "text";
            // types comes from collectFields alongside values, so both have the same size and each
            // position has a type.
            if (types.size() >= vv) {
                type = types.get(vv);
            }
            addValueCell(valueIndex, value, childCellValueL, dbCode, type);
            valueIndex = valueIndex + 1;
        }
        subRowhMap$2.put("cells", childCellValueL);
        // 确定行高
        subRowhMap$2.put("height", DesformConstants.widthLimit40);
        row.put(String.valueOf(index$), subRowhMap$2);
        // 下一行
        index = index$ + 1;
        index$ = index;
        // nextSub
        row.put(String.valueOf(index$), null);
        return index$;
    }

    /**
     * 构造子表标题
     *
     * @param index
     * @param label
     * @param childCellM
     */
    public void addLabelCell(Integer index, String label, Map<String, Object> childCellM) {
        // Puts a header cell with the sub-table header style at the given column position.
        Map<String, Object> childCell1 = new HashMap<>(5);
        childCell1.put("text", label);
        childCell1.put("style", DesformConstants.fourValue);
        childCellM.put(String.valueOf(index), childCell1);
    }

    /**
     * 构造子表数据单元格
     *
     * @param index
     * @param value
     * @param childCellM
     * @param dbCode
     * @param type
     */
    public void addValueCell(Integer index, String value, Map<String, Object> childCellM, String dbCode, String type) {
        // Builds a "#{dbCode.model}" placeholder, replacing every "-" in the model with "_". For
        // dbCode "itemssub" and model "unit-price" it gives "#{itemssub.unit_price}". Signature
        // and image-upload types are shown as images.
        Map<String, Object> childCellL1 = new HashMap<>(5);
        if (value.contains("-")) {
            value = value.replaceAll("-", "_");
        }
        childCellL1.put("text", "#{" + dbCode + "." + value + "}");
        childCellL1.put("style", DesformConstants.zeroValue);
        // 处理display
        // 默认类型为text
        if ("hand-sign".equals(type) || "imgupload".equals(type)) {
            childCellL1.put("display", "img");
        }
        childCellM.put(String.valueOf(index), childCellL1);
    }

    /**
     * 请求设计器获取字段
     *
     * @param desformId  表单设计器文件Id
     * @param urlPrefix  表单设计器前缀
     * @return
     */
    private JSONObject fetchDesformFields(String desformId, String urlPrefix) {
        // Fetches a form's field definition from /desform/api/fields/{id} with the current token.
        // An empty body gives null; otherwise the reply's result object is returned, which may
        // itself be null.
        Map<String, Object> headers = new HashMap<>();
        headers.put("X-Access-Token", jimuTokenClient.getToken());
        ResponseEntity restTemplate = HttpClientUtil.get(urlPrefix + "/desform/api/fields/" + desformId, headers, String.class);

        String body = (String) restTemplate.getBody();
        if (OkConvertUtils.isEmpty(body)) {
            return null;
        }
        JSONObject jsonObject1 = JSONObject.parseObject(body);
        JSONObject subFieldObj = jsonObject1.getJSONObject("result");
        return subFieldObj;
    }

    /**
     * 通过表单Code 获取报表
     *
     * @param showCode 表单Code
     * @return
     */
    private JimuReport findReportByCode(String showCode) {
        // Finds the report by the full form code through the data source DAO.
        return reportDbDao.getReportByCode(showCode);
    }

    /**
     * 重新生成定义时覆盖之前的数据
     *
     * @param reportId
     */
    private void deleteReportDbs(String reportId) {
        // Removes every data source of the report together with its fields and parameters. The
        // children are deleted before the source they belong to.
        List<JmReportDb> droList = reportDbDao.selectList(reportId);
        if ((null != droList) && (droList.size() > 0)) {
            for (JmReportDb dbOld : droList) {
                String dbIdOld = dbOld.getId();
                // 删除旧字段
                dbFieldDao.deleteByReportId(dbIdOld);
                // 删除旧param
                dbParamDao.deleteByReportId(dbIdOld);
                // 删除数据库
                reportDbDao.deleteById(dbIdOld);
            }
        }
    }

    /**
     * 字段渲染
     * 如果已经存在字段则覆盖更新
     * 否则新增
     *
     * @param objects
     * @param reportId
     * @param dbCode
     */
    private void saveReportDbs(JSONArray objects, String reportId, String dbCode, String urlPrefix, String desformId) {
        // 获取主表db
        String dbId = getOrCreateReportDbId(reportId, dbCode);
        // 记录子表的种类
        List<String> sourceCodeContainList = new ArrayList<>();
        // Refresh path for existing reports. The main source's fields are deleted once, then
        // re-inserted one per top-level field. Each sub-table, and each link-record with showMode
        // "many", has its fields rewritten through saveSubTableFields, at most once per showCode.
        // If the main source is not found, dbId is "" and fields are still inserted with that
        // value.
        for (int i = 0; i < objects.size(); i++) {
            final String label = objects.getJSONObject(i).getString("name");
            final String model = objects.getJSONObject(i).getString("model");
            String modelsTmp = objects.getJSONObject(i).getString("type");

            // 保存当前字段
            insertField(dbId, label, model);
            // 构造子表
            // or 从表单设计器拉取
            if (("sub-table-design".equals(modelsTmp)) || ("link-record".equals(modelsTmp))) {
                if ("link-record".equals(modelsTmp)) {
                    String showMode = objects.getJSONObject(i).getJSONObject("options").getString("showMode");
                    if (!"many".equals(showMode)) {
                        continue;
                    }
                }
                JSONObject link = objects.getJSONObject(i);
                String sourceCode = "";
                String showCode = "";
                if (link.containsKey("children")) {
                    JSONArray children = link.getJSONArray("children");
                    String model$ = link.getString("model");
                    showCode = model$.substring(model$.lastIndexOf("_") + 1) + "sub";
                    showCode = prefixIfDigit(showCode);
                    sourceCode = model$;
                    if (!sourceCodeContainList.contains(showCode)) {
                        saveSubTableFields(children, reportId, showCode, urlPrefix, desformId, sourceCode);
                    }
                    sourceCodeContainList.add(showCode);
                } else {
                    sourceCode = link.getJSONObject("options").getString("sourceCode");
                    JSONObject jsonObject1 = fetchDesformFields(sourceCode, urlPrefix);
                    // A failed fetch or a reply without fields skips this link entirely, including
                    // its entry in the duplicate list.
                    Object fields = null == jsonObject1 ? null : jsonObject1.get("fields");
                    if (null != fields) {
                        JSONArray objects$2 = JSONArray.parseArray(fields.toString());
                        // 初始化子表字段信息
                        // source
                        showCode = sourceCode.substring(sourceCode.lastIndexOf("_") + 1) + "sub";
                        showCode = prefixIfDigit(showCode);
                        if (!sourceCodeContainList.contains(showCode)) {
                            saveSubTableFields(objects$2, reportId, showCode, urlPrefix, desformId, sourceCode);
                        }
                        sourceCodeContainList.add(showCode);
                    }
                }
            }
        }
    }

    /**
     * 通过reportId和dbCode 获取dbId
     * 主表\子表重新生成定义的时候新增
     *
     * @param reportId
     * @param dbCode
     * @return
     */
    private String getOrCreateReportDbId(String reportId, String dbCode) {
        // Finds the report's data source for dbCode. A code that starts with "gen_" and is not
        // found is retried without the prefix; a hit there is renamed to the prefixed code. A
        // found source has its fields deleted and its id returned; otherwise "" is returned, and
        // nothing is created.
        JmReportDb reportDb0 = reportDbDao.getReportDb(reportId, dbCode);
        if ((null == reportDb0) && dbCode.startsWith("gen_")) {
            // replace removes every "gen_" in the code, not only the leading one.
            reportDb0 = renameReportDb(reportId, dbCode, dbCode.replace("gen_", ""));
        }
        if (null != reportDb0) {
            String dbIdOld = reportDb0.getId();
            // 删除旧字段
            dbFieldDao.deleteByReportId(dbIdOld);
            return dbIdOld;
        }
        return "";
    }

    /**
     * Inserts one field record with a fresh id under the given data source id.
     */
    private void insertField( String dbId, String label, String model) {
        JmReportDbField jmReportDbField = new JmReportDbField();
        jmReportDbField.setJimuReportDbId(dbId);
        jmReportDbField.setFieldName(model);
        jmReportDbField.setFieldText(label);
        jmReportDbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        dbFieldDao.insert(jmReportDbField);
    }

    /**
     * 保存子表字段
     *
     * @param objects
     * @param reportId
     * @param dbCode
     * @param urlPrefix
     * @param desformId
     * @param sourceCode
     */
    private void saveSubTableFields(JSONArray objects, String reportId, String dbCode, String urlPrefix, String desformId, String sourceCode) {
        // When the sub-table source exists (its old fields were just deleted), new field records
        // are inserted under it. Otherwise a new source is created with its fields and an API URL
        // built from the main form id and source code.
        String subDbId = getOrCreateReportDbId(reportId, dbCode);
        if (OkConvertUtils.isNotEmpty(subDbId)) {
            // 构造子表字段
            for (int k = 0; k < objects.size(); k++) {
                if (OkConvertUtils.isNotEmpty(subDbId)) {
                    JSONObject jsonObject = objects.getJSONObject(k);
                    final String label = jsonObject.getString("name");
                    final String model = jsonObject.getString("model");
                    JmReportDbField jmReportDbField = new JmReportDbField();
                    jmReportDbField.setJimuReportDbId(subDbId);
                    jmReportDbField.setFieldName(model);
                    jmReportDbField.setFieldText(label);
                    jmReportDbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                    dbFieldDao.insert(jmReportDbField);
                }
            }
        } else {
            String linkDbId = String.valueOf(SnowflakeIdWorker.generateId());
            List<JmReportDbField> linkFields = new ArrayList<>();
            objects.forEach(objects$ -> {
                JSONObject object = JSON.parseObject(objects$.toString());
                String label = object.getString("name");
                String model = object.getString("model");
                JmReportDbField jmReportDbField = new JmReportDbField();
                jmReportDbField.setJimuReportDbId(linkDbId);
                jmReportDbField.setFieldName(model);
                jmReportDbField.setFieldText(label);
                jmReportDbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                linkFields.add(jmReportDbField);
            });
            // 保存子表数据库
            insertSubReportDb(linkDbId, reportId, linkFields, dbCode, urlPrefix + "/desform/api/v2/data/${mainId}/${subCode}/queryById?id=${id}".replace("${mainId}", desformId).replace("${subCode}", sourceCode), "1", "1");

        }
    }

    /**
     * 防止数字开头
     *
     * @param dbCode
     * @return
     */
    private static String prefixIfDigit(String dbCode) {
        // The code must be non-empty. Callers always pass a suffix ending in "main" or "sub", so
        // charAt(0) has a character. "1ordersub" becomes "gen_1ordersub"; "ordersub" is unchanged.
        char c = dbCode.charAt(0);
        if (Character.isDigit(c)) {
            dbCode = "gen_" + dbCode;
        }
        return dbCode;
    }

    /**
     * 重命名报表数据库
     *
     * @param reportId
     * @param nowDbCode
     * @param oldDbCode
     * @return
     */
    private JmReportDb renameReportDb(String reportId, String nowDbCode, String oldDbCode) {
        // Looks the source up under oldDbCode and, if found, rewrites only its code and display
        // name to nowDbCode. It returns the record as loaded, so its code field still holds the
        // old value; callers use only its id.
        JmReportDb reportDb0 = reportDbDao.getReportDb(reportId, oldDbCode);
        if (null != reportDb0) {
            JmReportDb reportDb$ = new JmReportDb();
            reportDb$.setId(reportDb0.getId());
            reportDb$.setDbCode(nowDbCode);
            reportDb$.setDbChName(nowDbCode);
            reportDbDao.update(reportDb$);
            return reportDb0;
        }
        return null;
    }

}

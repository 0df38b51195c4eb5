/*
 * Builds or refreshes a printable report template from a form design received as a JSON response
 * body, and stores the report with its datasets, fields and parameters. generateTemplateByDesign
 * drives the work. It parses the body and looks up an existing report by form code. It then either
 * rebuilds the whole sheet layout through buildSheetMap and the insert helpers, or, for an
 * existing report without regeneration, only rewrites dataset fields through saveFieldsAndSubs. It
 * then writes the report link back into the form design over HTTP and makes sure an
 * approval-comments dataset exists. The layout is plain nested maps serialized to JSON, and the
 * row index is passed through the helpers as a returned counter.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.common.constant.DesignLayoutConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.constant.ReportConstant;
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
import org.jeecg.modules.jmreport.desreport.util.FieldNameUtils;
import org.jeecg.modules.jmreport.desreport.util.RestTemplateUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Registered under an explicit bean name, so lookups by name must use this string rather than the
 * name Spring would derive from the class.
 */
@Service("jmDesTemplateGenerateServiceImpl")
public class DesignTemplateGenerateServiceImpl implements IJmDesTemplateGenerateService {


    private static final Logger log = LoggerFactory.getLogger(DesignTemplateGenerateServiceImpl.class);

    /**
     * Serves dataset rows and also the lookup of a report by form code in findReportByCode.
     */
    @Autowired
    private JimuReportDbDao reportDbDao;
    /**
     * Supplies the token sent as the X-Access-Token header on the outgoing HTTP calls and the
     * username written into the create and update audit fields.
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
     * Returns the sheet map, or null when the response code is not 200 or the result carries no
     * fields. When a report with the same code exists, regeneration is unboxed, so it must then be
     * non-null.
     */
    @Override
    public Map<String, Object> generateTemplateByDesign(String deformIdUrl, String desformId, String desformCode, String body, String urlPrefix,Boolean regeneration) {
        // A null body is an error raised as an exception, unlike the two null returns further
        // down.
        if (null == body) {
            throw new JimuReportException("模板生成失败，原因：数据未找到");
        }
        JSONObject jsonObject = JSONObject.parseObject(body);
        Integer code = jsonObject.getInteger("code");
        // The Integer code is unboxed for this comparison, so a body without a code throws here
        // instead of reaching the final null return.
        if (200 == code) {
            JSONObject result = jsonObject.getJSONObject("result");
            Object fields = result.get("fields");
            if (null == fields) {
                return null;
            }
            // Both ids are created up front. reportId is replaced when a report with the same code
            // already exists, and dbId is used only on the full-build branch.
            String reportId = String.valueOf(SnowflakeIdWorker.generateId());
            String dbId = String.valueOf(SnowflakeIdWorker.generateId());
            String desformName = result.getString("desformName");
            List<JmReportDbField> dbFiledList = new ArrayList<>();
            JSONArray filedJson = JSONArray.parseArray(fields.toString());
            //数据集code
            String dbCode = desformCode.substring(desformCode.lastIndexOf("_") + 1) + "main";
            //查找是否存在旧报表
            JimuReport report = findReportByCode(desformCode);
            // dbCode above is the last underscore-separated segment of the form code plus "main":
            // abc_order gives ordermain. A code with no underscore is used whole, because
            // lastIndexOf gives -1 and the substring starts at 0. On regeneration every dataset of
            // the existing report is deleted first, so the rebuild below starts empty.
            if (null != report) {
                reportId = report.getId();
                //生成覆盖
                if (regeneration) {
                    deleteDbsOfReport(reportId);
                }
            }
            // Applied after the lookup, so a code such as 123main becomes gen_123main before any
            // dataset query or insert uses it.
            dbCode = normalizeDbCode(dbCode);
            Map<String, Object> map = new HashMap<>();
            // Incremental path: the stored layout is kept and only dataset fields are rewritten.
            // The map holds just the report id, and updateReport writes no layout JSON in this
            // case.
            if (null != report && !regeneration) {
                saveFieldsAndSubs(filedJson, reportId, dbCode, urlPrefix, desformId);
                map.put("excelConfigId", reportId);
            } else {
                // buildSheetMap fills dbFiledList as a side effect and inserts subtable datasets
                // itself. insertMainDb must run after it because it persists that list under dbId.
                map = buildSheetMap(filedJson, desformName, dbId, dbFiledList, dbCode, reportId, desformCode, desformId, urlPrefix);
                insertMainDb(dbId, reportId, dbFiledList, dbCode, deformIdUrl);
            }
            // Both branches push the report link into the form design afterwards. New reports are
            // inserted with the layout, and existing ones only get audit fields plus, on
            // regeneration, the new layout.
            if (null == report) {
                insertReport(reportId, desformName, map, desformId, desformCode);
                updateDesformConfig(reportId, desformCode, desformId, urlPrefix);
            } else {
                updateReport(reportId, map,regeneration);
                updateDesformConfig(reportId, desformCode, desformId, urlPrefix);
            }
            // Runs on every successful path, so a report regenerated after all its datasets were
            // deleted gets the approval dataset back.
            ensureApprovalDb(reportId, urlPrefix);
            return map;
        }
        return null;
    }

    /**
     * Reads the form by code, turns on allowJmReport, points jmReportURL at this report's view
     * path and sends the design back through a PUT to /desform/edit. The {{sysBasePath}}
     * placeholder is stored literally, not resolved here.
     */
    private void updateDesformConfig(String reportId, String desformCode, String desformId, String urlPrefix) {
        String url = urlPrefix + "/desform/queryByCode?desformCode=" + desformCode;
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Access-Token", jimuTokenClient.getToken());
        ResponseEntity responseEntity = RestTemplateUtil.getWithHeaders(url, headerMap, String.class);
        String body = (String) responseEntity.getBody();
        JSONObject jsonObject = JSONObject.parseObject(body);
        // success is unboxed, so a response without it throws. When it is false, nothing is sent
        // and the form design stays as it was.
        Boolean success = jsonObject.getBoolean("success");
        if (success) {
            JSONObject resultObject = jsonObject.getJSONObject("result");
            String desformDesignJson = resultObject.getString("desformDesignJson");
            JSONObject designJson = JSONObject.parseObject(desformDesignJson);
            // Only the config object is changed. All other keys of the design JSON are sent back
            // as they were read.
            JSONObject configJson = designJson.getJSONObject("config");
            configJson.put("allowJmReport", true);
            configJson.put("jmReportURL", "{{sysBasePath}}/jmreport/view/" + reportId);
            designJson.put("config", configJson);
            // A missing updateCount counts as 0, and a stored 3 puts 4 into resultObject.
            // paramsMap below is given updateCount as read.
            Object updateCount = resultObject.get("updateCount");
            if(null==updateCount){
                updateCount=0;
            }
            Integer count = Integer.parseInt(updateCount.toString()) + 1;
            resultObject.put("updateCount", count);
            String desFormEditUrl = urlPrefix + "/desform/edit";
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("desformDesignJson", JSON.toJSONString(designJson));
            paramsMap.put("id", desformId);
            paramsMap.put("updateCount", updateCount);
            RestTemplateUtil.putWithHeaders(desFormEditUrl, headerMap, paramsMap, String.class, paramsMap);

        }
    }

    /**
     * Lays out the main sheet. Row 0 holds the merged title, each following row holds two
     * label/value pairs, and then one block per subtable follows. dbFiledList receives one entry
     * per top-level field, and subMap collects the fields that need subtable blocks.
     */
    private Map<String, Object> buildSheetMap(JSONArray filedJson, String desformName, String dbId, List<JmReportDbField> dbFiledList, String dbCode, String reportId, String desformCode, String desformId, String urlPrefix) {
        Map<String, Object> map = new HashMap<>(5);
        List<Map<String, Object>> mapStyle = new ArrayList<>();
        //style元数据
        addStyles(mapStyle);
        // The same list object is put again under styles before returning. Both puts store one
        // shared list.
        map.put("styles", mapStyle);
        //描述行
        Map<String, Map> rowMap = new LinkedHashMap<>(5);
        //列宽
        Map<String, Map> colsWidthMap = new HashMap<>(5);
        Map<String, Object> cellHeight = new HashMap<>(5);
        Map<String, Object> cellMap = new HashMap<>(5);
        //合并行
        List<String> mergeList = new ArrayList<>();
        // Title merge: the range indices are shifted to 1-based column numbers for toLetter, and
        // row 1 is appended because the title sits at row key 0 while merge references count rows
        // from 1.
        int[] mergeTitle = DesignLayoutConstant.TITLE_MERGE_RANGE;
        ExcelColumn excelColumn = new ExcelColumn();
        int cell1 = mergeTitle[0] + 1;
        int cell2 = mergeTitle[1] + 1;
        String merge = excelColumn.toLetter(cell1) + 1 + ":" + excelColumn.toLetter(cell2) + 1;
        mergeList.add(merge);
        //标题
        int rownum = 0;
        // The placeholder reserves key 0 in the LinkedHashMap's order. The put at the end of this
        // block replaces its value without moving the key.
        addBlankRow(rowMap, rownum);
        Map<String, Object> colWidth = new HashMap<>();
        colWidth.put("width", 40);
        // Column 0 is set to width 40. Field cells start at column 1, so this column only holds
        // the empty placeholder cells.
        colsWidthMap.put("0", colWidth);
        Map<String, Object> cellTextJson = new HashMap<>(5);
        cellTextJson.put("merge", mergeTitle);
        cellTextJson.put("text", desformName);
        cellTextJson.put("style", DesignLayoutConstant.TITLE_STYLE);
        // The title goes into column 1 and carries the same merge range as the merge string above.
        cellMap.put("1", cellTextJson);
        cellHeight.put("cells", cellMap);
        cellHeight.put("height", DesignLayoutConstant.ROW_HEIGHT);
        rowMap.put(String.valueOf(rownum), cellHeight);
        //存放子表字段
        Map<String, Object> subMap = new HashMap<>();
        // Each pass takes two fields, i and then i+1 through the inner increment. With five
        // fields, row 1 gets fields 0 and 1, row 2 gets 2 and 3, and row 3 gets only field 4
        // before the break.
        for (int i = 0; i < filedJson.size(); i++) {
            rownum++;
            addBlankRow(rowMap, rownum);
            // Fresh maps for each row. Both fillFieldRow calls in one pass share them, so the
            // second call adds cells 3 and 4 into the same row entry.
            cellHeight = new HashMap<>(5);
            cellMap = new HashMap<>(5);
            int cell = 1;
            fillFieldRow(filedJson, dbId, dbFiledList, i, cellMap, cell, dbCode, cellHeight, rowMap, rownum, subMap);
            // On an odd field count the last row keeps only cells 1 and 2, and no column width is
            // written for that pass.
            if (i == filedJson.size() - 1) {
                break;
            }
            i++;
            cell = cell + 2;
            fillFieldRow(filedJson, dbId, dbFiledList, i, cellMap, cell, dbCode, cellHeight, rowMap, rownum, subMap);
            // The width key uses i after the increment: the row with fields 0 and 1 sets key 2,
            // and the row with fields 2 and 3 sets key 4.
            Map<String, Object> colWidthMap = new HashMap<>();
            colWidthMap.put("width", DesignLayoutConstant.COL_WIDTH);
            colsWidthMap.put(String.valueOf(i + 1), colWidthMap);
        }
        //组装子表
        addSubTables(subMap, desformId, urlPrefix, rownum, rowMap, colsWidthMap, mergeList, reportId);
        //打印配置
        Map<String, Object> printMap = buildPrintConfig();
        //最后合并
        map.put("rows", rowMap);
        map.put("styles", mapStyle);
        map.put("cols", colsWidthMap);
        // excelConfigId links the serialized layout back to the report record it is stored in.
        map.put("excelConfigId", reportId);
        map.put("merges", mergeList);
        map.put("printConfig", printMap);
        return map;
    }

    /**
     * Fixed A4 portrait page, 210 by 297, with margins of 10 on both axes and an empty print
     * callback URL.
     */
    private Map<String, Object> buildPrintConfig() {
        Map<String, Object> printMap = new HashMap<>();

        printMap.put("definition", 1);
        printMap.put("height", 297);
        printMap.put("isBackend", false);
        printMap.put("layout", "portrait");
        printMap.put("marginX", 10);
        printMap.put("marginY", 10);
        printMap.put("paper", "A4");
        printMap.put("printCallBackUrl", "");
        printMap.put("width", 210);
        return printMap;
    }

    //添加空行
    private void addBlankRow(Map<String, Map> rowMap, Integer rowNum) {
        // Every row writer calls this first. It fixes the row key's position in the
        // insertion-ordered map, and most callers then overwrite the value at the same key.
        Map<String, Object> cellMap = new HashMap<>(5);
        Map<String, Object> cellTextJson = new HashMap<>(5);
        Map<String, Object> cellHeight = new HashMap<>(5);
        cellTextJson.put("text", "");
        cellMap.put("0", cellTextJson);
        cellHeight.put("cells", cellMap);
        cellHeight.put("height", DesignLayoutConstant.ROW_HEIGHT);
        rowMap.put(String.valueOf(rowNum), cellHeight);
    }

    /**
     * Appends six styles in a fixed order: a bordered base, a large bold title, a borderless base,
     * a bottom-ruled left-aligned style, a blue header and a left-aligned subtitle.
     */
    private void addStyles(List<Map<String, Object>> mapStyle) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> border = new HashMap<>(5);
        Map<String, Object> font = new HashMap<>(5);
        font.put("name", JmConst.FONT_FAMILY);
        font.put("size", 10);
        map.put("font", font);
        // One array instance is shared by all four sides. This is one reason the layout is
        // serialized with circular-reference detection turned off.
        String[] arrs = new String[]{"thin", "#bfbfbf"};
        border.put("top", arrs);
        border.put("right", arrs);
        border.put("bottom", arrs);
        border.put("left", arrs);
        map.put("border", border);
        map.put("bgcolor", "#FFFFFF");
        map.put("align", "center");
        mapStyle.add(map);
        // The HashMap copies are shallow, so nested font and border maps are swapped for new maps
        // rather than edited. Putting into the shared font map would change the base style too.
        Map<String, Object> titleMap = new HashMap<>(map);
        titleMap.remove("border");
        font = new HashMap<>(5);
        font.put("name", JmConst.FONT_FAMILY);
        font.put("size", 18);
        font.put("bold", true);
        titleMap.put("font", font);
        mapStyle.add(titleMap);
        Map<String, Object> leftMap = new HashMap<>(map);
        leftMap.remove("border");
        mapStyle.add(leftMap);
        // Keeps the base font but replaces the grey frame with a single black bottom line, left
        // aligned.
        Map<String, Object> rightStyle = new HashMap<>(map);
        border = new HashMap<>(5);
        arrs = new String[]{"thin", "#000000"};
        border.put("bottom", arrs);
        rightStyle.put("border", border);
        rightStyle.put("align", "left");
        mapStyle.add(rightStyle);
        // Copies the base with its grey border and changes only background and text colour.
        Map<String, Object> subListMap = new HashMap<>(map);
        subListMap.put("bgcolor", "#5b9cd6");
        subListMap.put("color", "#FFFFFF");
        mapStyle.add(subListMap);
        // Copied from the title style, so it is 18-point bold with no border, and only the
        // alignment changes.
        Map<String, Object> subTitle = new HashMap<>(titleMap);
        subTitle.put("align", "left");
        mapStyle.add(subTitle);

    }

    /**
     * The report name is the form name followed by a fourteen-digit yyyyMMddHHmmss stamp, so
     * repeated builds get distinct names while sharing the form code.
     */
    private void insertReport(String reportId, String desformName, Map<String, Object> map, String desformId, String desformCode) {
        String username = jimuTokenClient.getUsername();
        JimuReport report = new JimuReport();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String newsNo = df.format(new Date());
        report.setId(reportId);
        report.setCode(desformCode);
        report.setViewCount(0L);
        report.setDelFlag(ReportConstant.NOT_DELETED);
        report.setTemplate(JmConst.TEMPLATE_FLAG_0);
        report.setName(desformName + newsNo);
        report.setType("printinfo");
        report.setCreateBy(username);
        // With DisableCircularReferenceDetect, fastjson writes objects that are referenced more
        // than once, such as the shared border array and the styles list, in full instead of as
        // $ref pointers, so the stored JSON stands alone.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(map, SerializerFeature.DisableCircularReferenceDetect));
        report.setJsonStrJson(jsonObject);
        Date now = new Date();
        report.setCreateTime(now);
        report.setUpdateTime(now);
        reportDao.insert(report);

    }

    /**
     * The entity gets only the id, the update audit fields and, on regeneration, the new layout
     * JSON.
     */
    private void updateReport(String reportId, Map<String, Object> map, Boolean regeneration) {
        String username = jimuTokenClient.getUsername();
        JimuReport report = new JimuReport();
        report.setId(reportId);
        //增量更新不修改报表设置
        if (regeneration) {
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(map, SerializerFeature.DisableCircularReferenceDetect));
            report.setJsonStrJson(jsonObject);
        }
        Date now = new Date();
        report.setUpdateBy(username);
        report.setUpdateTime(now);
        reportDao.update(report);
    }

    /**
     * Inserts the main dataset and then its fields. Each field is given a new snowflake id here,
     * because the layout code built them without ids. isPage and isList are 0, so this dataset is
     * a single-record source.
     */
    private void insertMainDb(String dbId, String reportId, List<JmReportDbField> dbFiledList, String dbCode, String deformIdUrl) {
        //保存主表数据
        JmReportDb reportDb = new JmReportDb();
        reportDb.setId(dbId);
        reportDb.setJimuReportId(reportId);
        reportDb.setDbCode(dbCode);
        reportDb.setDbChName(dbCode);
        reportDb.setApiMethod("0");
        reportDb.setDbType("1");
        reportDb.setIsPage("0");
        reportDb.setIsList("0");
        reportDb.setApiUrl(deformIdUrl);
        reportDbDao.insert(reportDb);
        //保存主表字段
        if (null != dbFiledList && dbFiledList.size() > 0) {
            for (JmReportDbField dbField : dbFiledList) {
                dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                dbFieldDao.insert(dbField);
            }
        }
        // The main dataset gets two parameters, token and id, with last constructor argument 0.
        // Subtable datasets get only id, with 1.
        JmReportDbParam dbParam = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()), dbId, "token", "授权标识", "", 0);
        dbParamDao.insert(dbParam);
        JmReportDbParam dbParam1 = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()), dbId, "id", "编号", "", 0);
        dbParamDao.insert(dbParam1);
    }

    /**
     * Same shape as insertMainDb, but the paging and list flags come from the caller (both callers
     * pass "1"), and only the id parameter is added.
     */
    private void insertSubDb(String dbId, String reportId, List<JmReportDbField> dbFiledList, String dbCode, String deformIdUrl, String izPage, String izList) {
        //保存子表数据
        JmReportDb reportDb = new JmReportDb();
        reportDb.setId(dbId);
        reportDb.setJimuReportId(reportId);
        reportDb.setDbCode(dbCode);
        reportDb.setDbChName(dbCode);
        reportDb.setApiMethod("0");
        reportDb.setDbType("1");
        reportDb.setIsPage(izPage);
        reportDb.setIsList(izList);
        reportDb.setApiUrl(deformIdUrl);
        reportDbDao.insert(reportDb);
        //保存子表字段
        if (null != dbFiledList && dbFiledList.size() > 0) {
            for (JmReportDbField dbField : dbFiledList) {
                dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                dbFieldDao.insert(dbField);
            }
        }
        JmReportDbParam dbParam1 = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()), dbId, "id", "主表编号", "", 1);
        dbParamDao.insert(dbParam1);
    }

    /**
     * For each collected subtable: mint a dataset id, gather its columns, lay out its block below
     * the main rows and insert its dataset. dbCodeList makes sure only the first subtable with a
     * given code is saved.
     */
    private void addSubTables(Map<String, Object> subMap, String desformId, String urlPrefix, int rownum, Map<String, Map> rowMap, Map<String, Map> colsWidthMap, List<String> mergeList, String reportId) {
        //动态code收集器
        List<String> dbCodeList = new ArrayList<>();
        //描述子表
        if (null != subMap && subMap.size() > 0) {
            for (String mapKey : subMap.keySet()) {
                Object subValue = subMap.get(mapKey);
                if (null != subValue) {
                    String dbId = SnowflakeIdWorker.generateId().toString();
                    String desformName = "";
                    JSONObject dataObject = JSONObject.parseObject(subValue.toString());
                    String dbCode = "";
                    String subCode = "";
                    List<String> filedNameList = new LinkedList<>();
                    List<String> filedTextList = new LinkedList<>();
                    List<String> filedTypeList = new LinkedList<>();
                    List<JmReportDbField> dbFiledList = new ArrayList<>();
                    // An inline subtable carries its columns under children. Otherwise the entry
                    // is a multi-row link record, whose columns are fetched from the linked form
                    // named in options.sourceCode.
                    if (dataObject.containsKey("children")) {
                        desformName = dataObject.getString("name");
                        JSONArray columns = dataObject.getJSONArray("children");
                        collectColumns(columns, filedNameList, filedTextList, dbId, dbFiledList, filedTypeList);
                        subCode = dataObject.getString("model");
                        // Example: model order_items gives itemssub, which then gets the gen_
                        // prefix only if it starts with a digit.
                        dbCode = subCode.substring(subCode.lastIndexOf("_") + 1) + "sub";
                        dbCode = normalizeDbCode(dbCode);
                        // mergeLength is the column count minus one, so with four columns the
                        // title spans columns 1 to 4. rownum moves to the block's trailing empty
                        // row.
                        rownum = addSubTableRows(rowMap, rownum, dbFiledList.size() - 1, filedNameList, filedTextList, mergeList, desformName, colsWidthMap, dbCode,filedTypeList);
                    } else {
                        JSONObject options = dataObject.getJSONObject("options");
                        subCode = options.getString("sourceCode");
                        dbCode = subCode.substring(subCode.lastIndexOf("_") + 1) + "sub";
                        dbCode = normalizeDbCode(dbCode);
                        JSONObject result = fetchSubFields(subCode, urlPrefix);
                        desformName = result.getString("desformName");
                        Object fields = result.get("fields");
                        // When the linked form has no fields, no block is laid out, but the
                        // dataset below is still inserted with an empty field list.
                        if (null != fields) {
                            JSONArray filedJson = JSONArray.parseArray(fields.toString());
                            collectColumns(filedJson, filedNameList, filedTextList, dbId, dbFiledList, filedTypeList);
                            rownum = addSubTableRows(rowMap, rownum, dbFiledList.size() - 1, filedNameList, filedTextList, mergeList, desformName, colsWidthMap, dbCode,filedTypeList);
                        }
                    }
                    //相同数据集编码只保存第一个
                    if (!dbCodeList.contains(dbCode)) {
                        // The method calls bind tighter than +, so the replacements touch only the
                        // template literal, never urlPrefix. ${id} is left in place. With
                        // desformId 42 and subCode order_items the path ends in
                        // /data/42/order_items/queryById?id=${id}.
                        String subDataUrl = urlPrefix + "/desform/api/v2/data/${mainId}/${subCode}/queryById?id=${id}".replace("${mainId}", desformId).replace("${subCode}", subCode);
                        insertSubDb(dbId, reportId, dbFiledList, dbCode, subDataUrl, "1", "1");
                    }
                    // Added even when already present, since the list is only used for contains
                    // checks.
                    dbCodeList.add(dbCode);
                    filedNameList.clear();
                    filedTextList.clear();
                    filedTypeList.clear();
                }
            }
        }
    }

    /**
     * Fills the three lists in parallel, so index k of names, models and types describes one
     * column. The dataset fields get no id here; insertSubDb assigns ids.
     */
    private void collectColumns(JSONArray columns, List<String> filedNameList, List<String> filedTextList, String dbId, List<JmReportDbField> dbFiledList,List<String> filedTypeList) {
        for (int i = 0; i < columns.size(); i++) {
            JSONObject fields = columns.getJSONObject(i);
            String name = fields.getString("name");
            String model = fields.getString("model");
            String type = fields.getString("type");
            filedNameList.add(name);
            filedTextList.add(model);
            filedTypeList.add(type);
            JmReportDbField dbField = new JmReportDbField();
            dbField.setJimuReportDbId(dbId);
            dbField.setFieldName(model);
            dbField.setFieldText(name);
            dbFiledList.add(dbField);
        }
    }

    /**
     * cell is the label column and cell+1 the value column: the first pair of a row uses 1 and 2,
     * and the second pair uses 3 and 4.
     */
    private void fillFieldRow(JSONArray filedJson, String dbId, List<JmReportDbField> dbFiledList, int i, Map<String, Object> cellMap, Integer cell, String dbCode, Map<String, Object> cellHeight, Map<String, Map> rowMap, int rownum, Map<String, Object> subMap) {
        String filedText = filedJson.getJSONObject(i).getString("name");
        String filedName = filedJson.getJSONObject(i).getString("model");
        String type = filedJson.getJSONObject(i).getString("type");
        //type为sub-table-design
        if ("sub-table-design".equals(type)) {
            subMap.put(filedName, filedJson.getJSONObject(i));
        }
        // A link-record field must carry options. Only showMode many turns it into a subtable
        // block.
        if ("link-record".equals(type)) {
            JSONObject options = filedJson.getJSONObject(i).getJSONObject("options");
            String showMode = options.getString("showMode");
            if ("many".equals(showMode)) {
                subMap.put(filedName, filedJson.getJSONObject(i));
            }
        }
        JmReportDbField dbField = new JmReportDbField();
        dbField.setJimuReportDbId(dbId);
        // The dataset field keeps the raw model name. Only the ${...} placeholder below uses the
        // name rewritten for hyphens.
        dbField.setFieldName(filedName);
        dbField.setFieldText(filedText);
        dbFiledList.add(dbField);
        Map<String, Object> cellTextJson = new HashMap<>(5);
        cellTextJson.put("text", filedText + ":");
        cellTextJson.put("style", DesignLayoutConstant.LABEL_STYLE);
        cellMap.put(String.valueOf(cell), cellTextJson);
        cellTextJson = new HashMap<>(5);
        if (filedName.contains("-")) {
            filedName = FieldNameUtils.toSafeFieldName(filedName);
        }
        cellTextJson.put("text", "${" + dbCode + "." + filedName + "}");
        cellTextJson.put("style", DesignLayoutConstant.VALUE_STYLE);
        // Signature and image-upload fields are marked to render as images instead of text.
        if ("hand-sign".equals(type) || "imgupload".equals(type)) {
            cellTextJson.put("display", "img");
        }
        cellMap.put(String.valueOf(cell + 1), cellTextJson);
        // Re-put on each call. The second call of a pass writes the same shared cellMap, which by
        // then holds both pairs.
        cellHeight.put("cells", cellMap);
        cellHeight.put("height", DesignLayoutConstant.FIELD_ROW_HEIGHT);
        rowMap.put(String.valueOf(rownum), cellHeight);
    }

    /**
     * Lays out one subtable block and returns the index of its trailing empty row, which the next
     * block reuses as its own leading blank row. With rownum 5 it keeps row 5 (null if free), the
     * title at 6, the header at 7, the data row at 8 and null at 9, and returns 9.
     */
    private Integer addSubTableRows(Map<String, Map> rowMap, Integer rownum, Integer mergeLength, List<String> filedNameList, List<String> filedTextList, List<String> mergeList, String desformName, Map<String, Map> colsWidthMap, String dbCode, List<String> filedTypeList) {
        //空一行
        rowMap.putIfAbsent(String.valueOf(rownum), null);
        //子表头
        rownum++;
        // The subtable title goes in the row after the leading blank row.
        addBlankRow(rowMap, rownum);
        int[] mergeTitle = new int[]{0, mergeLength};
        ExcelColumn excelColumn = new ExcelColumn();
        int cell1 = mergeTitle[0] + 1;
        int cell2 = mergeTitle[1] + 1;
        // Merge references are 1-based while row keys start at 0, so title row key 6 produces a
        // range on row 7.
        String merge = excelColumn.toLetter(cell1) + (rownum + 1) + ":" + excelColumn.toLetter(cell2) + (rownum + 1);
        mergeList.add(merge);
        Map<String, Object> cellTextJson = new HashMap<>(5);
        Map<String, Object> cellMap = new HashMap<>();
        cellTextJson.put("merge", mergeTitle);
        cellTextJson.put("text", desformName);
        cellTextJson.put("style", DesignLayoutConstant.SUB_TITLE_STYLE);
        cellMap.put("1", cellTextJson);
        Map<String, Object> cellHeight = new HashMap<>(5);
        cellHeight.put("cells", cellMap);
        cellHeight.put("height", DesignLayoutConstant.ROW_HEIGHT);
        rowMap.put(String.valueOf(rownum), cellHeight);
        //表头
        rownum++;
        addBlankRow(rowMap, rownum);
        int cell = 1;
        cellMap = new HashMap<>(5);
        for (int i = 0; i < filedNameList.size(); i++) {
            String fileName = filedNameList.get(i);
            addHeaderCell(cell, fileName, cellMap);
            // Only column keys already present are reset to COL_WIDTH. A subtable wider than the
            // main rows adds no width entries for its extra columns.
            if (colsWidthMap.containsKey(String.valueOf(i + 1))) {
                Map<String, Object> colWidthMap = new HashMap<>();
                colWidthMap.put("width", DesignLayoutConstant.COL_WIDTH);
                colsWidthMap.put(String.valueOf(i + 1), colWidthMap);
            }
            cell++;
        }
        cellHeight = new HashMap<>(5);
        cellHeight.put("cells", cellMap);
        cellHeight.put("height", DesignLayoutConstant.FIELD_ROW_HEIGHT);
        rowMap.put(String.valueOf(rownum), cellHeight);
        //内容
        rownum++;
        // Data row: one #{dbCode.field} placeholder per column, in the same order as the header
        // cells.
        addBlankRow(rowMap, rownum);
        cell = 1;
        cellMap = new HashMap<>();
        for (int i = 0; i < filedTextList.size(); i++) {
            String fileName = filedTextList.get(i);
            String type="text";
            if(filedTypeList.size()>=i){
                 type = filedTypeList.get(i);
            }
            addDataCell(cell, fileName, cellMap, dbCode,type);
            cell++;
        }
        cellHeight = new HashMap<>();
        cellHeight.put("cells", cellMap);
        cellHeight.put("height", DesignLayoutConstant.FIELD_ROW_HEIGHT);
        rowMap.put(String.valueOf(rownum), cellHeight);
        Integer integer = rownum;
        //空一行
        rownum++;
        // The trailing row is stored as null. The next block's putIfAbsent treats a null value as
        // absent, so it stays null and becomes that block's leading row.
        rowMap.put(String.valueOf(rownum), null);
        return rownum;
    }


    /**
     * Header cells show the field label in SUB_HEADER_STYLE, keyed by 1-based column number.
     */
    public void addHeaderCell(Integer cellNum, String filedText, Map<String, Object> cellMap) {
        Map<String, Object> cellTextJson = new HashMap<>(5);
        cellTextJson.put("text", filedText);
        cellTextJson.put("style", DesignLayoutConstant.SUB_HEADER_STYLE);
        cellMap.put(String.valueOf(cellNum), cellTextJson);
    }

    /**
     * Subtable placeholders use #{...}, whereas main fields use ${...}. Hyphens are turned into
     * underscores here with a plain replace (the "-" pattern has no regex meaning), not through
     * FieldNameUtils.
     */
    public void addDataCell(Integer cellNum, String filedText, Map<String, Object> cellMap, String dbCode,String filedType) {
        Map<String, Object> cellTextJson = new HashMap<>(5);
        if (filedText.contains("-")) {
            filedText = filedText.replaceAll("-", "_");
        }
        cellTextJson.put("text", "#{" + dbCode + "." + filedText + "}");
        cellTextJson.put("style", DesignLayoutConstant.SUB_VALUE_STYLE);
        if ("hand-sign".equals(filedType) || "imgupload".equals(filedType)) {
            cellTextJson.put("display", "img");
        }
        cellMap.put(String.valueOf(cellNum), cellTextJson);
    }

    /**
     * GETs /desform/api/fields/{subCode} with the token header. It returns the result object, or
     * null when the body is empty.
     */
    private JSONObject fetchSubFields(String subCode, String urlPrefix) {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Access-Token", jimuTokenClient.getToken());
        String fieldsUrl = urlPrefix + "/desform/api/fields/" + subCode;
        ResponseEntity responseEntity = RestTemplateUtil.getWithHeaders(fieldsUrl, headerMap, String.class);
        String body = (String) responseEntity.getBody();
        if (OkConvertUtils.isEmpty(body)) {
            return null;
        }
        JSONObject bodyObject = JSONObject.parseObject(body);
        return bodyObject.getJSONObject("result");
    }

    /**
     * The report is found by its form code through the dataset DAO. It returns null when no report
     * has that code.
     */
    private JimuReport findReportByCode(String desformCode) {
        return reportDbDao.getReportByCode(desformCode);
    }

    /**
     * For each dataset of the report, its fields and parameters are deleted by dataset id before
     * the dataset row itself, so no child rows are left pointing at a removed dataset.
     */
    private void deleteDbsOfReport(String reportId) {
        List<JmReportDb> jmReportDbs = reportDbDao.selectList(reportId);
        if (null != jmReportDbs && jmReportDbs.size() > 0) {
            for (JmReportDb db : jmReportDbs) {
                String dbId = db.getId();
                dbFieldDao.deleteByReportId(dbId);
                dbParamDao.deleteByReportId(dbId);
                reportDbDao.deleteById(dbId);
            }
        }
    }

    /**
     * resolveDbId clears the main dataset's fields, and every top-level field is then inserted
     * again. Subtable entries found along the way have their own datasets refreshed or created,
     * once per distinct code.
     */
    private void saveFieldsAndSubs(JSONArray filedJson, String reportId, String dbCode, String urlPrefix, String desformId) {
        String dbId = resolveDbId(reportId, dbCode);
        List<String> dbCodeList = new ArrayList<>();
        for (int i = 0; i < filedJson.size(); i++) {
            String filedText = filedJson.getJSONObject(i).getString("name");
            String filedName = filedJson.getJSONObject(i).getString("model");
            String type = filedJson.getJSONObject(i).getString("type");
            // Inserted before the type checks, so even a single-mode link record that is skipped
            // below stays a main-dataset field.
            insertField(dbId, filedText, filedName);
            if ("sub-table-design".equals(type) || "link-record".equals(type)) {
                //link-record 的多行时处理
                if ("link-record".equals(type)) {
                    JSONObject options = filedJson.getJSONObject(i).getJSONObject("options");
                    String showMode = options.getString("showMode");
                    if (!"many".equals(showMode)) {
                        continue;
                    }
                }
                JSONObject dataObject = filedJson.getJSONObject(i);
                String subCode = "";
                if (dataObject.containsKey("children")) {
                    JSONArray columns = dataObject.getJSONArray("children");
                    subCode = dataObject.getString("model");
                    String dbSubCode = subCode.substring(subCode.lastIndexOf("_") + 1) + "sub";
                    dbSubCode = normalizeDbCode(dbSubCode);
                    // The first subtable with a given code is saved. Later entries with the same
                    // code are skipped.
                    if (!dbCodeList.contains(dbSubCode)) {
                        saveSubFields(columns, reportId, dbSubCode, urlPrefix, desformId, subCode);
                    }
                    dbCodeList.add(dbSubCode);
                } else {
                    JSONObject options = dataObject.getJSONObject("options");
                    subCode = options.getString("sourceCode");
                    JSONObject result = fetchSubFields(subCode, urlPrefix);
                    // Here an empty response or a missing fields list skips the subtable entirely.
                    Object fields = null == result ? null : result.get("fields");
                    if (null != fields) {
                        JSONArray columns = JSONArray.parseArray(fields.toString());
                        String dbSubCode = subCode.substring(subCode.lastIndexOf("_") + 1) + "sub";
                        dbSubCode = normalizeDbCode(dbSubCode);
                        if (!dbCodeList.contains(dbSubCode)) {
                            saveSubFields(columns, reportId, dbSubCode, urlPrefix, desformId, subCode);
                        }
                        dbCodeList.add(dbSubCode);
                    }

                }
            }
        }
    }

    /**
     * Looks the dataset up by code. If it is missing and the code starts with gen_, a dataset
     * under the unprefixed code is renamed. Example: gen_123main is not found, 123main is found
     * and renamed to gen_123main, and its id is used.
     */
    private String resolveDbId(String reportId, String dbCode) {
        JmReportDb reportDb = reportDbDao.getReportDb(reportId, dbCode);
        if (null == reportDb && dbCode.startsWith("gen_")) {
            String jmDbCode = dbCode.replace("gen_", "");
            reportDb = renameLegacyDb(reportId, dbCode, jmDbCode);
        }
        if (null != reportDb) {
            String dbId = reportDb.getId();
            // Its fields are deleted so the caller can write the full current set. An empty string
            // means no dataset exists, which saveSubFields uses to decide whether to create one.
            dbFieldDao.deleteByReportId(dbId);
            return dbId;
        }
        return "";
    }

    /**
     * Inserts one field with a fresh snowflake id into the given dataset, with no order number.
     */
    private void insertField(String dbId, String filedText, String filedName) {
        JmReportDbField dbField = new JmReportDbField();
        dbField.setJimuReportDbId(dbId);
        dbField.setFieldName(filedName);
        dbField.setFieldText(filedText);
        dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        dbFieldDao.insert(dbField);
    }

    /**
     * An existing subtable dataset keeps its id and gets its fields rewritten. Otherwise a new
     * dataset is created with the data URL and all columns.
     */
    private void saveSubFields(JSONArray columns, String reportId, String subDbCode, String urlPrefix, String desformId, String subCode) {
        String subDbId = resolveDbId(reportId, subDbCode);
        if (OkConvertUtils.isNotEmpty(subDbId)) {
            for (int j = 0; j < columns.size(); j++) {
                if (OkConvertUtils.isNotEmpty(subDbId)){
                    JSONObject fields = columns.getJSONObject(j);
                    String name = fields.getString("name");
                    String model = fields.getString("model");
                    JmReportDbField dbField = new JmReportDbField();
                    dbField.setJimuReportDbId(subDbId);
                    dbField.setFieldName(model);
                    dbField.setFieldText(name);
                    dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                    dbFieldDao.insert(dbField);
                }
            }
        } else {
            // The ids set inside the loop are replaced, because insertSubDb assigns a fresh id to
            // each field before inserting.
            String dbId = String.valueOf(SnowflakeIdWorker.generateId());
            List<JmReportDbField> dbFiledList = new ArrayList<>();
            columns.forEach(item -> {
                JSONObject fields = JSON.parseObject(item.toString());
                String name = fields.getString("name");
                String model = fields.getString("model");
                JmReportDbField dbField = new JmReportDbField();
                dbField.setJimuReportDbId(dbId);
                dbField.setFieldName(model);
                dbField.setFieldText(name);
                dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                dbFiledList.add(dbField);
            });
            // Same template rule as in addSubTables: only ${mainId} and ${subCode} are filled, and
            // ${id} stays for later.
            String subDataUrl = urlPrefix + "/desform/api/v2/data/${mainId}/${subCode}/queryById?id=${id}".replace("${mainId}", desformId).replace("${subCode}", subCode);
            insertSubDb(dbId, reportId, dbFiledList, subDbCode, subDataUrl, "1", "1");
        }
    }

    /**
     * 数据集编码首字母不能为数字，以数字开头时加 gen_ 前缀
     */
    private static String normalizeDbCode(String dbCode) {
        // charAt(0) throws on an empty string. Every caller appends main or sub first, so the code
        // is never empty.
        char firstChar = dbCode.charAt(0);
        if (Character.isDigit(firstChar)) {
            dbCode = "gen_" + dbCode;
        }
        return dbCode;
    }

    /**
     * resolveDbId passes the prefixed code as jmDbCode and the stripped code as dbCode. The lookup
     * uses the stripped code, the update writes the prefixed one, and the entity returned is the
     * one read before the update, whose id is all the caller uses.
     */
    private JmReportDb renameLegacyDb(String reportId, String jmDbCode, String dbCode) {
        JmReportDb reportDb = reportDbDao.getReportDb(reportId, dbCode);
        if (null != reportDb) {
            JmReportDb jmReportDb = new JmReportDb();
            jmReportDb.setId(reportDb.getId());
            jmReportDb.setDbCode(jmDbCode);
            jmReportDb.setDbChName(jmDbCode);
            reportDbDao.update(jmReportDb);
            return reportDb;
        }
        return null;
    }

    /**
     * A report gets the approval dataset only if none of its datasets has the exact code
     * approval_pinions, so repeated generation adds it at most once.
     */
    private void ensureApprovalDb(String reportId, String urlPrefix) {
        List<JmReportDb> jmReportDbs = reportDbDao.selectList(reportId);
        if (null == jmReportDbs || CollectionUtils.isEmpty(jmReportDbs)) {
            createApprovalDb(reportId, urlPrefix);
        } else {
            List<JmReportDb> collect = jmReportDbs.stream().filter(item -> item.getDbCode().equals("approval_pinions")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(collect)) {
                createApprovalDb(reportId, urlPrefix);
            }
        }
    }

    /**
     * Creates a list dataset that reads approval comments for a process instance. ${procInstId} is
     * left in the URL and is backed by the one parameter added at the end. Its six fields are
     * numbered 0 to 5 so they keep this order.
     */
    private void createApprovalDb(String reportId, String urlPrefix) {
        String dbId = String.valueOf(SnowflakeIdWorker.generateId());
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
        String apiUrl = urlPrefix + "/act/task/getProcessApprovalComments?procInstId=${procInstId}";
        reportDb.setApiUrl(apiUrl);
        reportDbDao.insert(reportDb);
        insertFieldWithOrder(dbId, "taskId", "流程示例id", 0);
        insertFieldWithOrder(dbId, "taskName", "任务名称", 1);
        insertFieldWithOrder(dbId, "approverId", "审批人账号", 2);
        insertFieldWithOrder(dbId, "approverName", "审批人姓名", 3);
        insertFieldWithOrder(dbId, "approvalComment", "审批意见", 4);
        insertFieldWithOrder(dbId, "approvalTime", "审批完成时间", 5);
        JmReportDbParam dbParam = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()), dbId, "procInstId", "流程实例id", "", 0);
        dbParamDao.insert(dbParam);
    }

    /**
     * Like insertField, but also sets orderNum so the fields keep a fixed sequence.
     */
    private void insertFieldWithOrder(String dbId, String fieldName, String fieldText, Integer orderNum) {
        JmReportDbField dbField = new JmReportDbField();
        dbField.setJimuReportDbId(dbId);
        dbField.setFieldName(fieldName);
        dbField.setFieldText(fieldText);
        dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        dbField.setOrderNum(orderNum);
        dbFieldDao.insert(dbField);
    }
}

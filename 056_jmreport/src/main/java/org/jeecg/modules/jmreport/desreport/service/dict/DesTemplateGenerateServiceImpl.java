/*
 * Turns an online form design, received as a JSON response body, into a report template with its
 * datasets, then links the template back to the form. generateTemplateByDesign reads the form's
 * fields and picks one of two paths. The first builds a new sheet layout in buildReportMap, with
 * two main fields per row and one block per sub-table, and stores the main and sub-table datasets.
 * The second, for an existing template without regeneration, only rewrites dataset fields through
 * refreshReportFields. Report, dataset, field and param rows go through the injected DAOs with
 * snowflake ids, and the form service is called over HTTP with the token client's token. Every
 * call that returns a map ends by adding an approval-comments dataset if the report has none.
 */
package org.jeecg.modules.jmreport.desreport.service.dict;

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
import org.jeecg.modules.jmreport.desreport.util.FieldNameUtil;
import org.jeecg.modules.jmreport.desreport.util.HttpClientUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @Desc: 设计器模板生成器，根据在线表单设计生成报表模板
 */
@Service("jmDesTemplateGenerateServiceImpl")
public class DesTemplateGenerateServiceImpl implements IJmDesTemplateGenerateService {

    private static final Logger logger = LoggerFactory.getLogger(DesTemplateGenerateServiceImpl.class);

    /**
     * Reads and writes dataset rows, and also resolves an existing report by its form code in
     * findReportByCode.
     */
    @Autowired
    private JimuReportDbDao reportDbDao;
    /**
     * Supplies the X-Access-Token header for calls to the form service and the username stored as
     * creator or updater.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JimuReportDbParamDao dbParamDao;
    @Autowired
    private JimuReportDao reportDao;
    /**
     * Holds dataset field rows; prepareDbId deletes them and the callers insert them again, so
     * fields are never edited in place.
     */
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;

    /**
     * Returns the template JSON map, or null when the body's code is not 200 or the result has no
     * fields; a null body throws. The main dataset code is the part of desformCode after the last
     * underscore plus "main", so "demo_order" gives "ordermain", while "x_2b" gives "2bmain",
     * which normalizeDbCode turns into "gen_2bmain". A report already stored with this code keeps
     * its id. With regeneration its datasets are deleted and the layout is rebuilt; otherwise only
     * the dataset fields are refreshed, and the returned map holds just excelConfigId.
     */
    @Override
    public Map<String, Object> generateTemplateByDesign(String deformIdUrl, String desformId, String desformCode, String body, String urlPrefix,
                                                        Boolean regeneration) {
        if (null == body) {
            throw new JimuReportException("模板生成失败，原因：数据未找到");
        }
        JSONObject jsonObject = JSONObject.parseObject(body);
        Integer code = jsonObject.getInteger("code");
        if (200 == code) {
            JSONObject result = jsonObject.getJSONObject("result");
            Object fields = result.get("fields");
            if (null != fields) {
                // Fresh ids are drawn on each call; reportId is replaced below when a report with
                // this code exists, and dbId is used only when a new layout is built.
                String reportId = String.valueOf(SnowflakeIdWorker.generateId());
                String dbId = String.valueOf(SnowflakeIdWorker.generateId());
                String desformName = result.getString("desformName");
                List<JmReportDbField> dbFiledList = new ArrayList<>();
                //表单字段
                JSONArray filedJson = JSONArray.parseArray(fields.toString());
                //dbCode(数据集编码，规则：取desformCode最后一个_之后的部分，加main)
                String dbCode = desformCode.substring(desformCode.lastIndexOf("_") + 1) + "main";

                // 判断是否已生成过模板
                JimuReport report = this.findReportByCode(desformCode);
                if(null != report){
                    // 如果已生成过，则使用原来的ID
                    reportId = report.getId();
                    // 强制生成就删除原先的数据集
                    if(regeneration){
                        // Only dataset, field and param rows are removed; the report row stays and
                        // its id is reused, so the rebuilt datasets attach to the same template.
                        this.deleteReportData(reportId);
                    }
                }

                //dbCode不能以数字开头
                dbCode = normalizeDbCode(dbCode);
                //最终模板内容
                Map map = new HashMap<>();
                //已生成过模板且不重新生成时，只刷新数据集字段
                if (null != report && !regeneration) {
                    // 根据表单字段更新数据集中字段数据
                    this.refreshReportFields(filedJson, reportId, dbCode, urlPrefix, desformId);
                    // updateReport sets the JSON only when regeneration is true, so this one-key
                    // map is never stored as the template; the layout stays as it was.
                    map.put("excelConfigId",reportId);
                } else {
                    //单元格
                    map = buildReportMap(filedJson, desformName, dbId, dbFiledList, dbCode, reportId, desformCode, desformId, urlPrefix);
                    // The sub-table datasets were already inserted by addSubTables during
                    // buildReportMap; this call inserts the main dataset with the fields that
                    // fillFieldCells gathered into dbFiledList.
                    addReportDb(dbId, reportId, dbFiledList, dbCode, deformIdUrl);
                }

                // 新增模板和赋值
                if (null == report) {
                    // Runs after the layout is built, so the stored JSON holds every row and
                    // dataset code.
                    this.insertReport(reportId, desformName, map, desformId, desformCode);
                    // 赋值模板地址到在线表单中
                    this.syncDesformConfig(reportId, desformCode, desformId, urlPrefix);
                }else{
                    this.updateReport(reportId, map, regeneration);
                    // 赋值模板地址到在线表单中
                    this.syncDesformConfig(reportId, desformCode, desformId, urlPrefix);
                }

                // Runs last, after all dataset inserts, so its lookup sees the datasets this call
                // created and a second approval dataset is not added.
                this.addApprovalDbIfMissing(reportId, urlPrefix);

                return map;
            }
        }
        // Reached when code is not 200 or result.fields is absent; nothing is written in that
        // case.
        return null;
    }
    /**
     * 赋值模板地址到在线表单中
     * @param reportId
     * @param desformCode
     * @param desformId
     * @param urlPrefix
     */
    private void syncDesformConfig(String reportId, String desformCode, String desformId, String urlPrefix) {
        // 获取在线表单详情
        String url = urlPrefix + "/desform/queryByCode?desformCode=" + desformCode;
        // Fetches the form by code with the token header, then posts its design back to
        // /desform/edit with config.allowJmReport set to true and config.jmReportURL ending in
        // /jmreport/view/<reportId>; {{sysBasePath}} is kept as literal text in that URL.
        Map headerMap = new HashMap();
        headerMap.put("X-Access-Token", jimuTokenClient.getToken());
        ResponseEntity responseEntity = HttpClientUtil.getForEntity(url, headerMap, String.class);
        String body = (String) responseEntity.getBody();
        JSONObject jsonObject = JSONObject.parseObject(body);
        // 赋值模板id到在线表单中
        Boolean success = jsonObject.getBoolean("success");
        // When success is false nothing is posted and the form keeps its current config.
        if (success) {
            JSONObject resultObject = jsonObject.getJSONObject("result");
            String desformDesignJson = resultObject.getString("desformDesignJson");
            JSONObject designJson = JSONObject.parseObject(desformDesignJson);
            JSONObject configJson = designJson.getJSONObject("config");
            // Only the config object changes; the rest of desformDesignJson goes back as it was
            // read.
            configJson.put("allowJmReport", true);
            configJson.put("jmReportURL", "{{sysBasePath}}/jmreport/view/" + reportId);
            designJson.put("config", configJson);

            // A missing updateCount counts as 0.
            Object updateCount = resultObject.get("updateCount");
            if (null == updateCount) {
                updateCount = 0;
            }
            Integer count = Integer.parseInt(updateCount.toString()) + 1;
            resultObject.put("updateCount", count);

            String desFormEditUrl = urlPrefix + "/desform/edit";
            Map paramsMap = new HashMap();
            // The design is sent back as a JSON string, together with the form id and updateCount.
            paramsMap.put("desformDesignJson", JSON.toJSONString(designJson));
            paramsMap.put("id", desformId);
            paramsMap.put("updateCount", updateCount);

            HttpClientUtil.sendWithBody(desFormEditUrl, headerMap,paramsMap, String.class,paramsMap);

        }
    }

    /**
     * Builds the sheet JSON. Row 0 holds the form name as a merged title, each later row holds two
     * main fields as label/value pairs, and the sub-table blocks follow. It also fills dbFiledList
     * with one field per main form field and collects sub-table widgets into subMap. addSubTables
     * turns those into layout rows and inserts their datasets, so this call already writes to the
     * database.
     */
    private Map<String, Object> buildReportMap(JSONArray filedJson, String desformName, String dbId, List<JmReportDbField> dbFiledList,
                                               String dbCode, String reportId, String desformCode, String desformId, String urlPrefix) {
        //单元格
        Map map = new HashMap<>(5);
        List mapStyle = new ArrayList<>();
        //基础样式
        this.addDefaultStyles(mapStyle);
        map.put("styles", mapStyle);
        // A LinkedHashMap keeps rows in the order they are put, which is top to bottom because
        // rownum only grows.
        Map rowMap = new LinkedHashMap<>(5);
        Map colsWidthMap = new HashMap<>(5);
        Map cellHeight = new HashMap<>(5);
        Map cellMap = new HashMap<>(5);
        List mergeList = new ArrayList<>();

        //大标题
        int[] mergeTitle = DesformConstants.indexPair;
        ExcelColumn excelColumn = new ExcelColumn();

        // Both ends are shifted by one because content starts at column 1; column 0 gets width 40
        // and holds only the empty cells from addBlankRow.
        int cell1 = mergeTitle[0] + 1;
        int cell2 = mergeTitle[1] + 1;

        // The 1 after each column name is appended as text, because the left operand is a String,
        // giving a range on sheet row 1, which is row key "0" here.
        String merge = ExcelColumn.indexToColumnName(cell1)
                + 1 + ":" + ExcelColumn.indexToColumnName(cell2) + 1;
        mergeList.add(merge);

        int rownum = 0;
        // This blank row is replaced by the title row put under the same key further down.
        addBlankRow(rowMap,rownum);
        Map colWidth = new HashMap<>();
        colWidth.put("width", 40);
        colsWidthMap.put("0", colWidth);

        Map cellTextJson = new HashMap<>(5);
        cellTextJson.put("merge", mergeTitle);
        cellTextJson.put("text", desformName);
        cellTextJson.put("style", DesformConstants.count1);
        // The title cell carries the 0-based merge pair, while mergeList carries the same span as
        // a column-letter range.
        cellMap.put("1", cellTextJson);
        cellHeight.put("cells", cellMap);
        cellHeight.put("height", DesformConstants.count57);
        rowMap.put(String.valueOf(rownum), cellHeight);

        Map subMap = new HashMap<>();

        //主表，每行放两个字段
        for (int i = 0; i < filedJson.size(); i++) {
            // Each pass fills one sheet row and steps i twice: the first field goes to cells 1 and
            // 2, the second to cells 3 and 4. With five fields the rows are 1, 2 and 3, and row 3
            // holds only field 4.
            rownum += 1;
            addBlankRow(rowMap,rownum);
            // New maps per row; reusing the title row's maps would make rows share one cells
            // object.
            cellHeight = new HashMap<>(5);
            cellMap = new HashMap<>(5);
            //单元格列
            int cell = 1;
            this.fillFieldCells(filedJson, dbId, dbFiledList, i, cellMap, cell, dbCode, cellHeight, rowMap,rownum, subMap);
            // With an odd field count the last row stays half filled and gets no width entry.
            if (i == filedJson.size() - 1) {
                break;
            }
            ++i;
            cell += 2;
            this.fillFieldCells(filedJson, dbId, dbFiledList, i, cellMap, cell, dbCode, cellHeight, rowMap, rownum, subMap);
            // Widths are keyed by the second field's index plus one, so the pairs (0,1) and (2,3)
            // give column keys "2" and "4"; addSubTableRows later checks these keys.
            Map colWidthMap = new HashMap<>();
            colWidthMap.put("width", DesformConstants.count120);
            colsWidthMap.put(String.valueOf(i + 1), colWidthMap);
        }

        //子表信息
        this.addSubTables(subMap,desformId,urlPrefix, rownum, rowMap, colsWidthMap, mergeList,  reportId);

        Map printMap = this.buildPrintConfig();

        map.put("rows", rowMap);
        map.put("styles", mapStyle);
        map.put("cols", colsWidthMap);
        map.put("excelConfigId", reportId);
        map.put("merges", mergeList);
        map.put("printConfig", printMap);
        return map;
    }

    /**
     * 打印配置
     */
    private Map<String, Object> buildPrintConfig() {
        // Portrait A4 at 210 by 297, the standard A4 size in millimetres, with margins of 10 on
        // both axes and an empty callback URL.
        Map printMap = new HashMap();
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

    /**
     * 空白行
     * @param rowMap
     * @param rowNum
     */
    private void addBlankRow(Map<String, Map> rowMap,Integer rowNum) {
        // Puts a row whose only cell, "0", has empty text at count57 height; callers often replace
        // it straight after under the same key.
        Map cellMap = new HashMap<>(5);
        Map cellTextJson = new HashMap<>(5);
        Map cellHeight = new HashMap<>(5);
        cellTextJson.put("text", "");
        cellMap.put("0", cellTextJson);
        cellHeight.put("cells", cellMap);
        cellHeight.put("height", DesformConstants.count57);
        rowMap.put(String.valueOf(rowNum), cellHeight);
    }

    /**
     * 默认基础样式
     *
     * @param mapStyle
     */
    private void addDefaultStyles(List<Map<String, Object>> mapStyle) {
        // Appends six styles in a fixed order: a bordered, centred base; a borderless bold size-18
        // title; a borderless base; a left-aligned style with only a black bottom border; a
        // blue-background, white-text base; and a left-aligned title for sub-table headings. Each
        // variant is a shallow copy of an earlier map, so nested maps are replaced rather than
        // edited.
        Map map = new HashMap<>();
        Map border = new HashMap<>(5);
        Map font = new HashMap<>(5);
        font.put("name", JmConst.FONT_FAMILY);
        font.put("size", 10);
        map.put("font", font);

        // One array is shared by all four sides; DisableCircularReferenceDetect at save time makes
        // fastjson write it in full for each side instead of as a $ref.
        String[] arrs = {"thin", "#bfbfbf"};
        border.put("top", arrs);
        border.put("right", arrs);
        border.put("bottom", arrs);
        border.put("left", arrs);

        map.put("border", border);
        map.put("bgcolor", "#FFFFFF");
        map.put("align", "center");
        //样式1
        mapStyle.add(map);

        Map titleMap = new HashMap<>(map);
        titleMap.remove("border");
        // A new font map is needed because the shallow copy still points at the base font; editing
        // that map would change style 1 to size 18 as well.
        font = new HashMap<>(5);
        font.put("name", JmConst.FONT_FAMILY);
        font.put("size", 18);
        font.put("bold", true);
        titleMap.put("font", font);
        //样式2
        mapStyle.add(titleMap);

        Map leftMap = new HashMap<>(map);
        leftMap.remove("border");
        //样式3
        mapStyle.add(leftMap);

        // Starts from the base copy but swaps in a border map that has only a bottom edge.
        Map rightStyle = new HashMap<>(map);
        border = new HashMap<>(5);
        arrs = new String[]{"thin", "#000000"};
        border.put("bottom", arrs);
        rightStyle.put("border", border);
        rightStyle.put("align", "left");
        //样式4
        mapStyle.add(rightStyle);

        // Keeps the base border map, shared with style 1, and overrides only the colours.
        Map subListMap = new HashMap<>(map);
        subListMap.put("bgcolor", "#5b9cd6");
        subListMap.put("color", "#FFFFFF");
        //样式5
        mapStyle.add(subListMap);

        //子表头
        Map subTitle = new HashMap<>(titleMap);
        subTitle.put("align", "left");
        mapStyle.add(subTitle);

    }

    /**
     * Inserts a new report row with the given id and stores desformCode as its code, which
     * findReportByCode later matches to detect an earlier generation. The name gets a 14-digit
     * yyyyMMddHHmmss stamp appended, so templates made from the same form name differ by their
     * creation time.
     */
    private void insertReport(String reportId, String desformName, Map<String, Object> map, String desformId, String desformCode) {
        String username = jimuTokenClient.getUsername();

        JimuReport report = new JimuReport();
        //名称追加时间戳
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String newsNo  = df.format(new Date());

        report.setId(reportId);
        report.setCode(desformCode);
        report.setViewCount(0L);
        report.setDelFlag(DelFlagConstant.DEL_FLAG_NORMAL);
        report.setTemplate(JmConst.TEMPLATE_FLAG_0);
        report.setName(desformName + newsNo);
        report.setType("printinfo");
        report.setCreateBy(username);
        // The round trip turns the nested Maps and arrays into a JSONObject;
        // DisableCircularReferenceDetect writes objects that appear more than once, such as the
        // shared border arrays and merge pairs, in full instead of as $ref references.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(map, new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
        report.setJsonStrJson(jsonObject);

        Date now = new Date();
        report.setCreateTime(now);
        report.setUpdateTime(now);
        reportDao.insert(report);
    }
    /**
     * Sets only the updater fields unless regeneration is true, in which case the rebuilt layout
     * replaces the stored JSON; name and code are not touched.
     */
    private void updateReport(String reportId, Map<String, Object> map, Boolean regeneration) {
        String username = jimuTokenClient.getUsername();

        JimuReport report = new JimuReport();
        report.setId(reportId);
        if (regeneration) {
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(map,
                    new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
            report.setJsonStrJson(jsonObject);
        }

        Date now = new Date();
        // 更新人和更新时间
        report.setUpdateBy(username);
        report.setUpdateTime(now);
        reportDao.update(report);
    }

    /**
     * 数据集新增
     *
     * @param dbId         jimu_report_db.id
     * @param reportId     jimu_report.id
     * @param dbFiledList  jimu_report_db_field表单
     * @param dbCode       数据集编码
     * @param deformIdUrl  动态数据请求
     */
    private void addReportDb(String dbId, String reportId, List<JmReportDbField> dbFiledList, String dbCode, String deformIdUrl) {
        // Inserts the main dataset with isPage and isList both "0" and with the params "token" and
        // "id". Each JmReportDbField in dbFiledList gets its snowflake id set here, so the
        // caller's objects are changed in place.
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

        // An empty field list still yields the dataset and both params.
        if (null != dbFiledList && dbFiledList.size() > 0) {
            for (JmReportDbField dbField : dbFiledList) {
                dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                dbFieldDao.insert(dbField);
            }
        }
        JmReportDbParam dbParam = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()), dbId, "token", "授权标识", "", 0);
        dbParamDao.insert(dbParam);

        JmReportDbParam dbParam1 = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()), dbId, "id", "编号", "", 0);
        dbParamDao.insert(dbParam1);
    }
    /**
     * Sub-table version of addReportDb: the page and list flags come from the caller ("1" and "1"
     * at both call sites). The only param is "id", labelled as the main record number, with 1 as
     * the last constructor argument where addReportDb passes 0.
     */
    private void addPagedReportDb(String dbId, String reportId, List<JmReportDbField> dbFiledList, String dbCode, String deformIdUrl,String izPage,String izList) {
        JmReportDb reportDb = new JmReportDb();
        reportDb.setId(dbId);
        reportDb.setJimuReportId(reportId);
        reportDb.setDbCode(dbCode);
        reportDb.setDbChName(dbCode);
        reportDb.setApiMethod("0");
        reportDb.setDbType("1");
        //数据集分页和列表设置
        reportDb.setIsPage(izPage);
        reportDb.setIsList(izList);
        reportDb.setApiUrl(deformIdUrl);
        reportDbDao.insert(reportDb);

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
     * 子表单元格添加
     *
     * @param subMap     子表配置信息
     * @param urlPrefix  表单服务地址
     * @param rownum     行索引
     * @param mergeList  合并标题列表
     * @param reportId   模板id
     * @param desformId  在线表单主表id
     */
    private void addSubTables(Map<String, Object> subMap, String desformId, String urlPrefix, int rownum, Map<String, Map> rowMap,
                              Map<String, Map> colsWidthMap, List<String> mergeList,  String reportId) {
        //子表dbCode列表，用于 一对多MANY情况下，同一表下多个子表处理
        List dbCodeList = new ArrayList<>();
        // Adds one sheet block and at most one dataset for each entry in subMap. subMap is a
        // HashMap, so blocks follow its iteration order, not the order of the widgets in the form;
        // rownum advances locally from block to block.
        if (null != subMap && subMap.size() > 0) {
            for (String mapKey : subMap.keySet()) {
                Object subValue = subMap.get(mapKey);
                if (null != subValue) {
                    // A new dataset id for each entry; the field rows point at it even when the
                    // dataset itself is skipped below as a duplicate code.
                    String dbId = SnowflakeIdWorker.generateId().toString();
                    String desformName = "";
                    JSONObject dataObject = JSONObject.parseObject(subValue.toString());

                    String dbCode = "";
                    String subCode = "";
                    String widgetModel = "";

                    List<String> filedNameList = new LinkedList<>();
                    List<String> filedTextList = new LinkedList<>();
                    List<String> filedTypeList = new LinkedList<>();

                    //子表字段
                    List<JmReportDbField> dbFiledList = new ArrayList<>();
                    //设计子表
                    if (dataObject.containsKey("children")) {
                        // Design sub-tables carry their columns inline under children, and their
                        // model is the code; widgetModel stays empty, so the dataset code ends in
                        // plain "sub".
                        desformName = dataObject.getString("name");
                        //子表字段数据
                        JSONArray columns = dataObject.getJSONArray("children");
                        this.collectColumnFields(columns, filedNameList, filedTextList, dbId, dbFiledList, filedTypeList);
                        dbCode = dataObject.getString("model");
                        subCode = dbCode;
                        dbCode = deriveSubDbCode(subCode, widgetModel);
                        // mergeLength is one less than the column count, so the title spans
                        // exactly the sub-table's columns; the returned rownum is the spacer row
                        // after the block.
                        rownum = this.addSubTableRows(rowMap, rownum, dbFiledList.size() - 1, filedNameList,
                                filedTextList, mergeList, desformName, colsWidthMap, dbCode, filedTypeList);
                    } else {
                        //获取子表信息
                        JSONObject options = dataObject.getJSONObject("options");
                        // Other entries point to a separate form through options.sourceCode, and
                        // that form's fields are fetched from the form service.
                        subCode = options.getString("sourceCode");
                        //关联记录组件用其model区分数据集
                        if ("link-record".equals(dataObject.getString("type"))) {
                            // Only link-record widgets add their model, which gives each one its
                            // own hashed dataset code even when two of them read the same source
                            // form.
                            widgetModel = dataObject.getString("model");
                        }
                        dbCode = deriveSubDbCode(subCode, widgetModel);
                        //请求子表明细
                        JSONObject result = this.fetchDesformFields(subCode, urlPrefix);
                        desformName = result.getString("desformName");
                        Object fields = result.get("fields");
                        // With no fields the block is skipped, but the dataset below is still
                        // created, with no fields.
                        if (null != fields) {
                            //处理子表字段
                            JSONArray filedJson = JSONArray.parseArray(fields.toString());
                            this.collectColumnFields(filedJson, filedNameList, filedTextList, dbId, dbFiledList, filedTypeList);
                            rownum = this.addSubTableRows(rowMap, rownum, dbFiledList.size() - 1, filedNameList,
                                    filedTextList, mergeList, desformName, colsWidthMap, dbCode, filedTypeList);
                        }
                    }

                    //子表数据集
                    if (!dbCodeList.contains(dbCode)) {
                        //子表动态数据请求
                        String subDataUrl = buildSubDataUrl(urlPrefix, desformId, subCode, widgetModel);
                        // Entries that map to the same code get separate layout blocks but only
                        // the first one's dataset; the later blocks refer to that same code.
                        this.addPagedReportDb(dbId, reportId, dbFiledList, dbCode, subDataUrl,"1","1");
                    }
                    dbCodeList.add(dbCode);

                    filedNameList.clear();
                    filedTextList.clear();
                    filedTypeList.clear();
                }
            }
        }
    }

    private void collectColumnFields(JSONArray columns, List<String> filedNameList, List<String> filedTextList, String dbId,
                                     List<JmReportDbField> dbFiledList, List<String> filedTypeList) {
        // Fills three parallel lists by column position: filedNameList gets the display names,
        // filedTextList the models and filedTypeList the widget types. Each column also becomes a
        // dataset field with fieldName set to the model and fieldText to the name, linked to dbId
        // but with no id of its own; addPagedReportDb assigns it.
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
     * 单元格填充
     *
     * @param filedJson   表单字段
     * @param dbId        数据集id
     * @param dbFiledList 数据列表
     * @param i           索引
     * @param cellMap     单元格
     * @param cell        当前单元格索引
     * @param dbCode      数据集编码
     * @param cellHeight  高
     * @param rowMap      表数据
     * @param rownum      行
     * @param subMap      子表填充
     */
    private void fillFieldCells(JSONArray filedJson, String dbId,
                                List<JmReportDbField> dbFiledList, int i,
                                Map<String, Object> cellMap, Integer cell,
                                String dbCode, Map<String, Object> cellHeight,
                                Map<String, Map> rowMap, int rownum, Map<String,Object> subMap) {
        // name is the visible label; model is the data key used in the cell expression.
        String filedText = filedJson.getJSONObject(i).getString("name");
        String filedName = filedJson.getJSONObject(i).getString("model");
        String type = filedJson.getJSONObject(i).getString("type");

        //条形码 二维码统一处理
        String display = null;
        // A barcode may read another field's value through sourceModel, and codeType picks the
        // rendering; anything other than "qrcode", including a missing options object, falls back
        // to "barcode".
        if ("barcode".equals(type)) {
            JSONObject options = filedJson.getJSONObject(i).getJSONObject("options");
            if (options != null) {
                // 有来源字段时取来源字段
                String sourceModel = options.getString("sourceModel");
                if(OkConvertUtils.isNotEmpty(sourceModel)){
                    filedName = sourceModel;
                }
                display = options.getString("codeType");
            }
            if (!"qrcode".equals(display)) {
                display = "barcode";
            }
        }

        //子表直接添加
        if ("sub-table-design".equals(type)) {
            // Keyed by model, so two sub-table widgets with the same model leave only the last one
            // in subMap.
            subMap.put(filedName, filedJson.getJSONObject(i));
        }
        // Only link-record widgets in "many" mode get a sub-table block; in other modes they stay
        // a single field cell.
        if ("link-record".equals(type)) {
            JSONObject options = filedJson.getJSONObject(i).getJSONObject("options");
            String showMode = options.getString("showMode");
            if ("many".equals(showMode)) {
                subMap.put(filedName, filedJson.getJSONObject(i));
            }
        }

        // Every field, sub-table and link-record widgets included, also becomes a main-dataset
        // field and a label/value pair in the row.
        JmReportDbField dbField = new JmReportDbField();

        dbField.setJimuReportDbId(dbId);
        dbField.setFieldName(filedName);
        dbField.setFieldText(filedText);
        dbFiledList.add(dbField);
        Map cellTextJson = new HashMap<>(5);
        // The label cell at position cell ends with a colon; the value cell goes at cell + 1.
        cellTextJson.put("text", filedText + ":");
        cellTextJson.put("style", DesformConstants.count2);
        cellMap.put(String.valueOf(cell), cellTextJson);
        cellTextJson = new HashMap<>(5);
        // The dataset field above keeps the raw model; only the expression uses the normalised
        // name.
        if (filedName.contains("-")) {
            filedName = FieldNameUtil.normalize(filedName);
        }
        // Main-form values use the ${dbCode.field} form, e.g. ${ordermain.title}.
        cellTextJson.put("text", "${" + dbCode + "." + filedName + "}");
        cellTextJson.put("style", DesformConstants.count3);
        //添加显示img效果
        if ("hand-sign".equals(type) || "imgupload".equals(type)) {
            cellTextJson.put("display", "img");
        } else if (display != null) {
            //二维码或条形码
            cellTextJson.put("display", display);
        }
        // On the second call for a row, the same cellMap and cellHeight objects are put again
        // under the same key, so both pairs end up in one row.
        cellMap.put(String.valueOf(cell + 1), cellTextJson);
        cellHeight.put("cells", cellMap);
        cellHeight.put("height", DesformConstants.count40);
        rowMap.put(String.valueOf(rownum), cellHeight);
    }

    /**
     * 添加子表头信息
     *
     * @param rowMap         表数据
     * @param rownum         行
     * @param mergeLength    合并单元格长度
     * @param filedNameList  子表字段标题列表
     * @param filedTextList  子表字段列表
     * @param mergeList      合并标题列表
     * @param desformName    子表名称
     * @param colsWidthMap   列宽信息
     * @param dbCode         数据集编码
     */
    private Integer addSubTableRows(Map<String, Map> rowMap, Integer rownum, Integer mergeLength,
                                    List<String> filedNameList, List<String> filedTextList, List<String> mergeList,
                                    String desformName, Map<String, Map> colsWidthMap, String dbCode, List<String> filedTypeList) {
        // Lays out one sub-table block below rownum: the title at rownum+1, the column headings at
        // rownum+2, the value placeholders at rownum+3 and a null spacer at rownum+4, which is
        // returned. Starting from 3, the title is row key "4" and its merge range sits on sheet
        // row 5. putIfAbsent leaves an existing row at rownum alone and adds a null entry only
        // when none is there.
        rowMap.putIfAbsent(String.valueOf(rownum), null);
        //空白行

        rownum = rownum + 1;
        // Each blank row put in this method is replaced later in the same call by a content row
        // under the same key.
        addBlankRow(rowMap,rownum);

        //子表大标题
        int[] mergeTitle = new int[]{0, mergeLength};
        ExcelColumn excelColumn = new ExcelColumn();
        int cell1 = mergeTitle[0] + 1;
        int cell2 = mergeTitle[1] + 1;
        // The range uses rownum + 1 because sheet rows are numbered from 1 while row keys start at
        // 0.
        String merge = ExcelColumn.indexToColumnName(cell1) + (rownum + 1) + ":"
                + ExcelColumn.indexToColumnName(cell2) + (rownum + 1);
        mergeList.add(merge);
        Map cellTextJson = new HashMap<>(5);
        Map cellMap = new HashMap<>();
        // The span starts at column 1 and covers mergeLength + 1 columns, so four fields give
        // columns 1 to 4, matching the heading cells "1" to "4".
        cellTextJson.put("merge", mergeTitle);
        cellTextJson.put("text", desformName);
        cellTextJson.put("style", DesformConstants.count5);
        cellMap.put("1", cellTextJson);
        Map cellHeight = new HashMap<>(5);
        cellHeight.put("cells", cellMap);
        cellHeight.put("height", DesformConstants.count57);
        //子表标题块
        rowMap.put(String.valueOf(rownum), cellHeight);
        rownum = rownum + 1;
        //空白行
        this.addBlankRow(rowMap,rownum);

        int cell = 1;
        //表头字段
        cellMap = new HashMap<>(5);
        for (int i = 0; i < filedNameList.size(); i++) {
            String fileName = filedNameList.get(i);
            //字段标题
            this.addLabelCell(cell, fileName, cellMap);
            // Only a column that already has a width entry is rewritten to count120; columns
            // without one are left without a width.
            if (colsWidthMap.containsKey(String.valueOf(i + 1))) {
                Map colWidthMap = new HashMap<>();
                colWidthMap.put("width", DesformConstants.count120);
                colsWidthMap.put(String.valueOf(i + 1), colWidthMap);
            }
            cell++;
        }
        cellHeight = new HashMap<>(5);
        cellHeight.put("cells", cellMap);
        cellHeight.put("height", DesformConstants.count40);
        rowMap.put(String.valueOf(rownum), cellHeight);

        //表单内容
        rownum = rownum + 1;
        this.addBlankRow(rowMap,rownum);

        cell = 1;
        cellMap = new HashMap<>();
        for (int i = 0; i < filedTextList.size(); i++) {
            String fileName = filedTextList.get(i);
            String type = "text";
            if (filedTypeList.size() >= i) {
                type = filedTypeList.get(i);
            }
            this.addValueCell(cell, fileName, cellMap, dbCode, type);
            cell++;
        }
        cellHeight = new HashMap<>();
        cellHeight.put("cells", cellMap);
        cellHeight.put("height", DesformConstants.count40);
        rowMap.put(String.valueOf(rownum), cellHeight);
        //空白行
        rownum++;
        // A null value marks an empty spacer row; the next block starts after it.
        rowMap.put(String.valueOf(rownum), null);
        return rownum;
    }

    /**
     * 字段标题
     *
     * @param cellNum    当前单元格列表
     * @param filedText  字段标题
     * @param cellMap    对象
     */
    public void addLabelCell(Integer cellNum, String filedText, Map<String, Object> cellMap) {
        // Heading cell showing a column label in the count4 style.
        Map cellTextJson = new HashMap<>(5);
        cellTextJson.put("text", filedText);
        cellTextJson.put("style", DesformConstants.count4);
        cellMap.put(String.valueOf(cellNum), cellTextJson);
    }

    /**
     * 子表 字段名称&值 填充
     *
     * @param cellNum   单元格index
     * @param filedText 列名
     * @param cellMap   对象
     * @param dbCode    数据集编码
     * @param filedType 类型
     */
    public void addValueCell(Integer cellNum, String filedText, Map<String, Object> cellMap, String dbCode, String filedType) {
        // Hyphens become underscores, so "item-name" gives #{itemsub.item_name}. Sub-table values
        // use the #{...} form, while fillFieldCells writes main values as ${...}.
        Map cellTextJson = new HashMap<>(5);
        if (filedText.contains("-")) {
            filedText = filedText.replaceAll("-", "_");
        }
        cellTextJson.put("text", "#{" + dbCode + "." + filedText + "}");
        cellTextJson.put("style", DesformConstants.count0);
        if ("hand-sign".equals(filedType) || "imgupload".equals(filedType)) {
            cellTextJson.put("display", "img");
        }
        cellMap.put(String.valueOf(cellNum), cellTextJson);
    }

    /**
     * 请求子表字段信息
     *
     * @param subCode   表单编码
     * @param urlPrefix 服务地址
     * @return 响应中的result，响应为空时返回null
     */
    private JSONObject fetchDesformFields(String subCode, String urlPrefix) {
        // Called once for each sub-table or link-record source, each time with a fresh token;
        // callers read desformName and fields from the returned object.
        Map headerMap = new HashMap();
        headerMap.put("X-Access-Token", jimuTokenClient.getToken());

        String fieldsUrl = urlPrefix + "/desform/api/fields/" + subCode;
        ResponseEntity responseEntity = HttpClientUtil.getForEntity(fieldsUrl, headerMap, String.class);
        String body = (String) responseEntity.getBody();
        if (OkConvertUtils.isEmpty(body)) {
            return null;
        }
        JSONObject bodyObject = JSONObject.parseObject(body);
        return bodyObject.getJSONObject("result");
    }

    private JimuReport findReportByCode(String desformCode) {
        // Matches on the code that insertReport stored, which is the full desformCode.
        return reportDbDao.getReportByCode(desformCode);
    }

    private void deleteReportData(String reportId) {
        // For each dataset of the report, its field and param rows are deleted by dataset id
        // before the dataset row itself; the report row and its JSON stay for updateReport to
        // overwrite.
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
     * Rewrites dataset fields for an existing report without touching its layout. The main
     * dataset's fields are deleted once in prepareDbId and then inserted again, one per form
     * field. Design sub-tables and "many" link-records get their sub-datasets refreshed or created
     * through saveSubDbFields, each code once per call.
     */
    private void refreshReportFields(JSONArray filedJson, String reportId, String dbCode, String urlPrefix, String desformId) {
        //修改主表字段
        String dbId = this.prepareDbId(reportId, dbCode);
        //子表dbCode列表，用于 一对多MANY情况下，同一表下多个子表处理
        List dbCodeList = new ArrayList<>();
        for (int i = 0; i < filedJson.size(); i++) {
            String filedText = filedJson.getJSONObject(i).getString("name");
            String filedName = filedJson.getJSONObject(i).getString("model");
            String type = filedJson.getJSONObject(i).getString("type");

            // Inserted for every field before the type checks, so link-record widgets not in
            // "many" mode still become main fields. Unlike fillFieldCells, this uses the raw
            // model, without the barcode sourceModel swap.
            this.addDbField(dbId, filedText, filedName);

            //子表或关联记录
            if ("sub-table-design".equals(type) || "link-record".equals(type)) {
                //关联记录只处理一对多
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
                    //子表字段数据
                    JSONArray columns = dataObject.getJSONArray("children");
                    subCode = dataObject.getString("model");
                    //子表dbCode，跟desformCode一样，取最后一个_之后部分，后加sub
                    String dbSubCode = deriveSubDbCode(subCode, "");
                    if (!dbCodeList.contains(dbSubCode)) {
                        //保存子表字段信息
                        this.saveSubDbFields(columns, reportId, dbSubCode, urlPrefix, desformId, subCode, "");
                    }
                    // The code is recorded so a repeat does not pass through prepareDbId again,
                    // which would delete the fields just saved.
                    dbCodeList.add(dbSubCode);
                } else {
                    //获取子表信息
                    JSONObject options = dataObject.getJSONObject("options");
                    subCode = options.getString("sourceCode");
                    // The link-record's own model feeds the hash, as in addSubTables, so refreshed
                    // codes match the ones generated before.
                    String widgetModel = "link-record".equals(type) ? filedName : "";
                    JSONObject result = this.fetchDesformFields(subCode, urlPrefix);
                    Object fields = result.get("fields");
                    if (null != fields) {
                        //处理子表字段
                        JSONArray columns = JSONArray.parseArray(fields.toString());
                        //子表dbCode，跟desformCode一样，取最后一个_之后部分，后加sub
                        String dbSubCode = deriveSubDbCode(subCode, widgetModel);
                        if (!dbCodeList.contains(dbSubCode)) {
                            //保存子表字段信息
                            this.saveSubDbFields(columns, reportId, dbSubCode, urlPrefix, desformId, subCode, widgetModel);
                        }
                        dbCodeList.add(dbSubCode);
                    }
                }
            }
        }
    }

    /**
     * 数据集id预处理
     *
     * @param reportId 模板id
     * @param dbCode  数据集编码
     * @return 数据集id，未找到时返回空字符串
     */
    private String prepareDbId(String reportId, String dbCode) {
        // Looks up the dataset by report and code, deletes all of its field rows so the caller can
        // insert them again, and returns its id.
        JmReportDb reportDb = reportDbDao.getReportDb(reportId, dbCode);
        //未找到带gen_前缀的数据集时，按不带前缀的编码查找并重命名
        if (null == reportDb && dbCode.startsWith("gen_")) {
            // For "gen_2bmain" the lookup falls back to "2bmain", and renameReportDb gives that
            // dataset the prefixed code, so a dataset stored under the unprefixed code is taken
            // over.
            String jmDbCode = dbCode.replace("gen_", "");
            reportDb = renameReportDb(reportId, dbCode, jmDbCode);
        }
        if (null != reportDb) {
            String dbId = reportDb.getId();
            //更新数据集字段数据
            this.dbFieldDao.deleteByReportId(dbId);
            return dbId;
        }
        return "";
    }

    /**
     *
     * @param dbId        数据集id
     * @param filedText   字段描述
     * @param filedName   字段名称
     */
    private void addDbField(String dbId, String filedText, String filedName) {
        // Used by refreshReportFields for main fields; unlike addOrderedDbField it sets no order
        // number.
        JmReportDbField dbField = new JmReportDbField();
        dbField.setJimuReportDbId(dbId);
        dbField.setFieldName(filedName);
        dbField.setFieldText(filedText);
        dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        this.dbFieldDao.insert(dbField);
    }

    /**
     * 保存子表字段信息
     *
     * @param columns 子表数据
     * @param reportId  模板id
     * @param subDbCode 子表dbCode
     * @param urlPrefix 服务地址
     * @param desformId   在线表单id
     * @param subCode   子表编码
     */
    private void saveSubDbFields(JSONArray columns, String reportId, String subDbCode, String urlPrefix, String desformId, String subCode, String widgetModel) {
        // When prepareDbId finds the dataset it has already deleted the old field rows, so this
        // branch only inserts. The existing dataset keeps its flags; only its apiUrl is rewritten
        // to follow the current desformId and widgetModel.
        String subDbId = this.prepareDbId(reportId, subDbCode);
        if (OkConvertUtils.isNotEmpty(subDbId)) {
            for (int j = 0; j < columns.size(); j++) {
                if (OkConvertUtils.isNotEmpty(subDbId)) {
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
            JmReportDb reportDb = new JmReportDb();
            reportDb.setId(subDbId);
            String apiUrl = buildSubDataUrl(urlPrefix, desformId, subCode, widgetModel);
            reportDb.setApiUrl(apiUrl);
            reportDbDao.update(reportDb);
        } else {
            // No dataset has this code yet, so the fields are collected and a dataset is created
            // with flags "1" and "1", as addSubTables does; addPagedReportDb replaces the ids set
            // in this loop with new ones.
            String dbId = String.valueOf(SnowflakeIdWorker.generateId());
            //子表字段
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
            //子表动态数据请求
            String subDataUrl = buildSubDataUrl(urlPrefix, desformId, subCode, widgetModel);
            this.addPagedReportDb(dbId, reportId, dbFiledList, subDbCode, subDataUrl,"1","1");
        }
    }

    /**
     * the url of subtable data
     *
     * @param urlPrefix
     * @param desformId
     * @param subCode
     * @param widgetModel
     */
    private String buildSubDataUrl(String urlPrefix, String desformId, String subCode, String widgetModel) {
        // The replace calls apply to the path literal before urlPrefix is prepended, and ${id}
        // stays as a placeholder. With desformId "d1", subCode "order_item" and widgetModel "w1"
        // the result is urlPrefix +
        // "/desform/api/v2/data/d1/order_item/queryById?id=${id}&widgetModel=w1".
        String subDataUrl = urlPrefix +
                "/desform/api/v2/data/${mainId}/${subCode}/queryById?id=${id}"
                .replace("${mainId}", desformId)
                .replace("${subCode}", subCode);
        if (OkConvertUtils.isNotEmpty(widgetModel)) {
            subDataUrl = subDataUrl + "&widgetModel=" + widgetModel;
        }
        return subDataUrl;
    }

    /**
     * db不能以数字开头
     *
     * @param dbCode dbCode
     */
    private static String normalizeDbCode(String dbCode) {
        // A leading digit gets the "gen_" prefix, so "2bmain" becomes "gen_2bmain"; prepareDbId
        // strips the same prefix when the prefixed code is not found.
        char firstChar = dbCode.charAt(0);
        if (Character.isDigit(firstChar)) {
            dbCode = "gen_" + dbCode;
        }
        return dbCode;
    }

    // 子表数据集编码，关联记录追加组件model的哈希，总长度不超过32
    private static String deriveSubDbCode(String subCode, String widgetModel) {
        // Starts from the part after the last underscore; without widgetModel the result is that
        // part plus "sub", so "demo_item" gives "itemsub".
        String dbCode = subCode.substring(subCode.lastIndexOf("_") + 1);
        if (OkConvertUtils.isNotEmpty(widgetModel)) {
            // %08x gives eight hex digits for any int, negative values included, so the suffix "_"
            // + hash + "sub" is always 12 characters.
            String widgetHash = String.format("%08x", widgetModel.hashCode());
            String suffix = "_" + widgetHash + "sub";
            int prefixLength = Character.isDigit(dbCode.charAt(0)) ? "gen_".length() : 0;
            // Leaves 20 characters for the base, or 16 when normalizeDbCode will add "gen_"; a
            // 22-character base is cut to 20, making the code 32 characters long.
            int maxBaseLength = 32 - prefixLength - suffix.length();
            if (dbCode.length() > maxBaseLength) {
                dbCode = dbCode.substring(0, maxBaseLength);
            }
            return normalizeDbCode(dbCode + suffix);
        }
        return normalizeDbCode(dbCode + "sub");
    }

    private JmReportDb renameReportDb(String reportId, String jmDbCode, String dbCode) {
        // Looks up the dataset under dbCode, which prepareDbId passes as the unprefixed code, and
        // sets its code and name to jmDbCode, the prefixed one. The returned entity is the one
        // read before the update, so its id is right but its dbCode field still holds the old
        // value.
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

    private void addApprovalDbIfMissing(String reportId, String urlPrefix) {
        //缺少审批意见数据集时新增
        List<JmReportDb> jmReportDbs = reportDbDao.selectList(reportId);
        // Any dataset coded approval_pinions counts as present; with none, or with no datasets at
        // all, the approval dataset is added.
        if (null != jmReportDbs && !CollectionUtils.isEmpty(jmReportDbs)) {
            List collect = jmReportDbs.stream().filter(item -> item.getDbCode().equals("approval_pinions")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(collect)) {
                return;
            }
            this.addApprovalDb(reportId, urlPrefix);
        } else {
            this.addApprovalDb(reportId, urlPrefix);
        }

    }
    private void addApprovalDb(String reportId, String urlPrefix) {
        //审批意见数据集
        String dbId = String.valueOf(SnowflakeIdWorker.generateId());
        // Creates a list dataset (isList "1") for approval comments, read from the task comments
        // endpoint with ${procInstId} as its only param and apiConvert set to
        // jimuApprovalCommentsAdapter; its six fields get order numbers 0 to 5.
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
        addOrderedDbField(dbId, "taskId", "流程示例id", 0);
        addOrderedDbField(dbId, "taskName", "任务名称", 1);
        addOrderedDbField(dbId, "approverId", "审批人账号", 2);
        addOrderedDbField(dbId, "approverName", "审批人姓名", 3);
        addOrderedDbField(dbId, "approvalComment", "审批意见", 4);
        addOrderedDbField(dbId, "approvalTime", "审批完成时间", 5);
        JmReportDbParam dbParam1 = new JmReportDbParam(String.valueOf(SnowflakeIdWorker.generateId()), dbId, "procInstId", "流程实例id", "", 0);
        dbParamDao.insert(dbParam1);

    }
    private void addOrderedDbField(String dbId, String fieldName, String fieldText, Integer orderNum) {
        // Same as addDbField, but it sets orderNum so the approval fields keep a fixed order.
        JmReportDbField dbField = new JmReportDbField();
        dbField.setJimuReportDbId(dbId);
        dbField.setFieldName(fieldName);
        dbField.setFieldText(fieldText);
        dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        dbField.setOrderNum(orderNum);
        dbFieldDao.insert(dbField);
    }

}

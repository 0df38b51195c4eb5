package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.JsonFileUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

    private static final Logger logger = LoggerFactory.getLogger(JimuReportServiceImpl.class);

    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDbParamDao dbParamDao;
    @Autowired
    private JimuReportDao reportDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;
    @Autowired
    private IJimuReportDictService dictService;
    @Autowired
    private IJimuReportDictItemService jimuDictItemService;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JimuReportLinkDao jimuReportLinkDao;

    /**
     * 报表导出数据为编码后的json字符串，导出时用于保存
     *
     * @param id 报表id
     * @return String
     * @throws Exception
     */
    @Override
    public String getExportReportConfigJsonString(String id) throws Exception {
        Map dataMap = new HashMap(5);
        // 获取设计器配置数据
        JimuReport report = reportDao.get(id);
        String reportStr = CommonUtils.urlEncodeJson(report);
        dataMap.put("jimu_report", reportStr);
        //获取数据集
        List dbList = reportDbDao.selectList(id);
        String dbListEncoded = CommonUtils.urlEncodeJson(dbList);
        dataMap.put("jimu_report_db_list", dbListEncoded);

        // 查询相关字典信息
        if (dbList != null && dbList.size() > 0) {
            for (JmReportDb db : (List<JmReportDb>) dbList) {
                // 查询数据集字段list
                List dbFieldList = dbFieldDao.listByDbId(db.getId());
                if (dbFieldList != null && dbFieldList.size() > 0) {
                    String key = "jimu_report_db_field_list" + db.getId();
                    String dbFieldListEncoded = CommonUtils.urlEncodeJson(dbFieldList);
                    dataMap.put(key, dbFieldListEncoded);
                    // 查询相关字典信息
                    for (JmReportDbField dbField : (List<JmReportDbField>) dbFieldList) {
                        String dictCode = dbField.getDictCode();
                        putDictData(dataMap, dictCode);
                    }
                }
                // 查询数据集参数list
                List dbParamList = dbParamDao.list(db.getId());
                if (dbParamList != null && dbParamList.size() > 0) {
                    String key = "jimu_report_db_param" + db.getId();
                    String dbParamListEncoded = CommonUtils.urlEncodeJson(dbParamList);
                    dataMap.put(key, dbParamListEncoded);
                    // 查询相关字典信息
                    for (JmReportDbParam dbParam : (List<JmReportDbParam>) dbParamList) {
                        String dictCode = dbParam.getDictCode();
                        putDictData(dataMap, dictCode);
                    }
                }
            }
        }

        // 查询报表联动信息
        List<JimuReportLink> linkDatas = jimuReportLinkDao.getLinkDataByReportId(id);
        JSONObject rows = report.getJsonStrJson().getJSONObject("rows");
        if(OkConvertUtils.isNotEmpty(rows)){
            List<String> linkIds = new ArrayList<>();
            rows.values()
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(row -> row instanceof JSONObject)
                    .map(row -> (JSONObject) row)
                    .forEach(row ->{
                        if(row.containsKey("cells")){
                            JSONObject cells = row.getJSONObject("cells");
                            cells.values()
                                    .stream()
                                    .filter(Objects::nonNull)
                                    .filter(cell -> cell instanceof JSONObject)
                                    .map(cell -> (JSONObject) cell)
                                    .filter(cell -> cell.containsKey("linkIds"))
                                    .forEach(cell ->{
                                        String[] ids = cell.getString("linkIds").split(",");
                                        if(OkConvertUtils.isNotEmpty(ids)){
                                            linkIds.addAll(Arrays.asList(ids));
                                        }
                                    });
                        }
                    });
            if(OkConvertUtils.isNotEmpty(linkIds)) {
                List<JimuReportLink> reportLinks = jimuReportLinkDao.queryByIds(linkIds);
                if(OkConvertUtils.isNotEmpty(reportLinks)){
                    linkDatas.addAll(reportLinks);
                }
            }
        }
        if (OkConvertUtils.isNotEmpty(linkDatas)) {
            // 按id去重
            linkDatas = new ArrayList<>(linkDatas.stream().collect(Collectors.toMap(JimuReportLink::getId,o->o,(existing, replacement) -> existing)).values());
            String linkListEncoded = CommonUtils.urlEncodeJson(linkDatas);
            dataMap.put("jimu_report_link", linkListEncoded);
        }

        return JmReportUtil.mapToJsonString(dataMap);
    }

    /**
     * 设置字典信息json
     *
     * @param dataMap  数据集map
     * @param dictCode 字典code
     */
    private void putDictData(Map<String, Object> dataMap, String dictCode) {
        if (StringUtils.isNotBlank(dictCode)) {
            JimuReportDict dict = dictService.getByCode(dictCode);
            if (OkConvertUtils.isNotEmpty(dict)) {
                String dictEncoded = CommonUtils.urlEncodeJson(dict);
                dataMap.put("jimu_dict" + dictCode, dictEncoded);
                // 获取字典Item
                List dictItemList = jimuDictItemService.selectItemsByMainId(dict.getId());
                String dictItemListEncoded = CommonUtils.urlEncodeJson(dictItemList);
                dataMap.put("jimu_dict_item" + dict.getId(), dictItemListEncoded);
            }
        }
    }


    /**
     * 导入json文件生成报表配置
     *
     * @param file 文件
     * @throws Exception
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void importReportJson(MultipartFile file,String type) throws Exception {
        String originalFilename = file.getOriginalFilename();
        if (null != originalFilename) {
            String suffix = FilenameUtils.getExtension(originalFilename);
            if (!"json".equals(suffix)) {
                throw new JimuReportException("请上传json文件");
            }
            InputStream inputStream = file.getInputStream();
            String content = JsonFileUtil.readStream(inputStream);
            if (StringUtils.isNotBlank(content)) {
                String userName = jimuTokenClient.getUsername();
                String tenantId = jimuTokenClient.getTenantId();
                Map valueMapping = new HashMap(5);
                JSONObject dataJson = JSONObject.parseObject(content);
                //导入report信息
                if (dataJson.containsKey("jimu_report")) {
                    //设置report信息
                    String reportDecode = dataJson.getString("jimu_report");
                    String reportStr = URLDecoder.decode(reportDecode, "UTF-8");
                    JimuReport report = (JimuReport) JSONObject.parseObject(reportStr).toJavaObject(JimuReport.class);
                    String originalReportId = report.getId();
                    report.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                    report.setCode(CommonUtils.formatDate(new Date(), "yyyyMMddHHmmss"));
                    report.setViewCount(0L);
                    report.setTenantId(tenantId);
                    report.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
                    report.setTemplate(JmConst.TEMPLATE_FLAG_0);
                    report.setCreateBy(userName);
                    report.setCreateTime(new Date());
                    if(OkConvertUtils.isNotEmpty(type)){
                        report.setType(type);
                    }else{
                        report.setType("0");
                    }
                    reportDao.insert(report);
                    valueMapping.put(originalReportId, report.getId());

                    // 导入report对应数据集信息
                    importDbs(valueMapping, dataJson, report);

                    // 导入联动信息
                    importLinks(valueMapping, dataJson, report);

                    // 更新report json内容中数据集相关字符
                    String jsonStr = report.getJsonStrJson().toJSONString();
                    String newJsonStr = CommonUtils.replaceWithRegex(jsonStr, valueMapping);
                    report.setJsonStrJson(JSONObject.parseObject(newJsonStr));
                    reportDao.update(report);
                }
            }
        } else {
            throw new JimuReportException("请上传json文件");
        }
    }

    /**
     * 导入联动信息
     *
     * @param valueMapping 值mapping
     * @param dataJson     数据json
     * @param report       报表
     * @throws UnsupportedEncodingException 不支持编码例外
     */
    private void importLinks(Map<String, String> valueMapping, JSONObject dataJson, JimuReport report) throws UnsupportedEncodingException {
        if (dataJson.containsKey("jimu_report_link")) {
            String linkDataStr = dataJson.getString("jimu_report_link");
            if (OkConvertUtils.isNotEmpty(linkDataStr)) {
                String unCodeLinkDataStr = URLDecoder.decode(linkDataStr, "UTF-8");
                List<JimuReportLink> linkDataList = JSONObject.parseArray(unCodeLinkDataStr,JimuReportLink.class);
                linkDataList.forEach(jimuReportLink ->{
                    // 判断是否为主动联动
                    if(jimuReportLink.getLinkType().equalsIgnoreCase("0")){
                        //进行主动联动的导入
                        importSingleLink(valueMapping,report,jimuReportLink);
                        return;
                    }
                    String originId = jimuReportLink.getId();
                    String newId = String.valueOf(SnowflakeIdWorker.generateId());
                    jimuReportLink.setId(newId);
                    jimuReportLink.setReportId(report.getId());
                    String parameter = (String) jimuReportLink.getParameter();
                    if (OkConvertUtils.isNotEmpty(parameter)) {
                        try{
                            JSONObject parameterJson = JSONObject.parseObject(parameter);
                            String mainCode = CommonUtils.replacePlaceholders(parameterJson.getString("main"), valueMapping);
                            parameterJson.put("main", mainCode);
                            String subCode = CommonUtils.replacePlaceholders(parameterJson.getString("sub"), valueMapping);
                            parameterJson.put("sub", subCode);
                            jimuReportLink.setParameter(parameterJson.toJSONString());
                        }catch(Exception ignored){}
                    }
                    jimuReportLinkDao.insert(jimuReportLink);
                    valueMapping.put(originId,newId);
                });
            }
        }

    }


    /**
     * 导入单条主动联动数据，借助"temp_"前缀的临时id与临时报表id关联
     *
     * @param valueMapping   值mapping
     * @param report         报表
     * @param jimuReportLink 联动数据
     */
    private void importSingleLink(Map<String, String> valueMapping, JimuReport report, JimuReportLink jimuReportLink) {
        // 查找当前报表导入前的原始id
        String[] originReportId = {""};
        valueMapping.forEach((key, val) -> {
            if (val.equals(report.getId())) {
                originReportId[0] = key;
            }
        });
        if(jimuReportLink.getReportId().equalsIgnoreCase(originReportId[0])){
            // 联动数据属于当前报表：将挂在临时报表id下的联动数据归到当前报表
            String tempLinkReportId = "temp_" + originReportId[0];
            List<JimuReportLink> existsLinkDatas = jimuReportLinkDao.getLinkDataByReportId(tempLinkReportId);
            if(OkConvertUtils.isNotEmpty(existsLinkDatas)){
                existsLinkDatas.forEach(existsLinkData -> {
                    existsLinkData.setReportId(report.getId());
                    jimuReportLinkDao.update(existsLinkData);
                });
            }else{
                String tempId = "temp_" + jimuReportLink.getId();
                JimuReportLink existsLinkData = jimuReportLinkDao.get(tempId);
                if(OkConvertUtils.isEmpty(existsLinkData)){
                    jimuReportLink.setId(tempId);
                    jimuReportLink.setReportId(report.getId());
                    jimuReportLinkDao.insert(jimuReportLink);
                }
            }
        }else{
            String tempId = "temp_" + jimuReportLink.getId();
            JimuReportLink existsLinkData = jimuReportLinkDao.get(tempId);
            if(OkConvertUtils.isNotEmpty(existsLinkData)){
                String originId = jimuReportLink.getId();
                String newId = String.valueOf(SnowflakeIdWorker.generateId());
                existsLinkData.setId(newId);
                String parameter = (String) existsLinkData.getParameter();
                if (OkConvertUtils.isNotEmpty(parameter)) {
                    parameter = CommonUtils.replacePlaceholders(parameter, valueMapping);
                    existsLinkData.setParameter(parameter);
                }
                valueMapping.put(originId,newId);
                jimuReportLinkDao.update(existsLinkData);
            }else{
                String originId = jimuReportLink.getId();
                String newId = String.valueOf(SnowflakeIdWorker.generateId());
                jimuReportLink.setId(newId);
                // 设置主动联动数据所在报表id
                String tempLinkReportId = "temp_" + jimuReportLink.getReportId();
                jimuReportLink.setReportId(tempLinkReportId);
                String parameter = (String) jimuReportLink.getParameter();
                if (OkConvertUtils.isNotEmpty(parameter)) {
                    parameter = CommonUtils.replacePlaceholders(parameter, valueMapping);
                    jimuReportLink.setParameter(parameter);
                }
                valueMapping.put(originId,newId);
                jimuReportLinkDao.insert(jimuReportLink);
            }
        }
    }

    /**
     * 导入数据集
     *
     * @param valueMapping 值的mapping，用于map key与replace value值之一
     * @param dataJson     导出json数据
     * @param report       报表信息
     * @throws Exception
     */
    private void importDbs(Map<String, String> valueMapping, JSONObject dataJson, JimuReport report) throws Exception {
        // 查询数据集列表
        if (dataJson.containsKey("jimu_report_db_list")) {
            String userName = jimuTokenClient.getUsername();
            jimuTokenClient.getTenantId();
            String dbListDecode = dataJson.getString("jimu_report_db_list");
            String dbListJsonString = URLDecoder.decode(dbListDecode, "UTF-8");
            List dbList = JSONObject.parseArray(dbListJsonString, JmReportDb.class);
            if (!CollectionUtils.isEmpty(dbList)) {
                for (JmReportDb db : (List<JmReportDb>) dbList) {
                    String originalId = db.getId();
                    String originalDbCode = db.getDbCode();
                    String dbId = String.valueOf(SnowflakeIdWorker.generateId());
                    db.setId(dbId);
                    db.setDbCode(JmReportUtil.randomString(10));
                    db.setJimuReportId(report.getId());
                    db.setCreateBy(userName);
                    db.setCreateTime(new Date());
                    reportDbDao.insert(db);
                    valueMapping.put(originalId, dbId);
                    valueMapping.put(originalDbCode, db.getDbCode());
                    // 查询数据集字段
                    String dbFieldKey = "jimu_report_db_field_list" + originalId;
                    if (dataJson.containsKey(dbFieldKey)) {
                        String dbFieldDecode = dataJson.getString(dbFieldKey);
                        String dbFieldListJsonString = URLDecoder.decode(dbFieldDecode, "UTF-8");
                        List dbFieldList = JSONObject.parseArray(dbFieldListJsonString, JmReportDbField.class);
                        for (JmReportDbField dbField : (List<JmReportDbField>) dbFieldList) {
                            dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                            dbField.setJimuReportDbId(dbId);
                            dbField.setCreateBy(userName);
                            dbField.setCreateTime(new Date());
                            dbFieldDao.insert(dbField);
                            //字典
                            String dictCode = importDictByCode(dataJson, dbField.getDictCode());
                            if(StringUtils.isNotBlank(dictCode)){
                                dbField.setDictCode(dictCode);
                                dbFieldDao.update(dbField);
                            }
                        }
                    }
                    // 查询数据集参数
                    String dbParamKey = "jimu_report_db_param" + originalId;
                    if (dataJson.containsKey(dbParamKey)) {
                        String dbParamDecode = dataJson.getString(dbParamKey);
                        String dbParamListJsonString = URLDecoder.decode(dbParamDecode, "UTF-8");
                        List dbParamFieldList = JSONObject.parseArray(dbParamListJsonString, JmReportDbParam.class);
                        for (JmReportDbParam dbParam : (List<JmReportDbParam>) dbParamFieldList) {
                            String dbParamId = String.valueOf(SnowflakeIdWorker.generateId());
                            dbParam.setId(dbParamId);
                            dbParam.setJimuReportHeadId(dbId);
                            dbParam.setCreateBy(userName);
                            dbParam.setCreateTime(new Date());
                            dbParamDao.insert(dbParam);
                            //字典
                            String dictCode = importDictByCode(dataJson, dbParam.getDictCode());
                            if(StringUtils.isNotBlank(dictCode)){
                                dbParam.setDictCode(dictCode);
                                dbParamDao.update(dbParam);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据字典code导入字典
     *
     * @param dataJson dataJson所有数据
     * @param dictCode 字典code
     * @return String
     */
    private String importDictByCode(JSONObject dataJson, String dictCode) {
        try{
            String key = "jimu_dict" + dictCode;
            if (!StringUtils.isNotBlank(dictCode) || !dataJson.containsKey(key)) {
                return "";
            }
            JimuReportDict reportDict = dictService.getByCode(dictCode);
            if (!OkConvertUtils.isEmpty(reportDict)){
                return "";
            }
            String userName = jimuTokenClient.getUsername();
            String tenantId = jimuTokenClient.getTenantId();
            String dictCodeDecode = dataJson.getString(key);
            String dictCodeJsonString = URLDecoder.decode(dictCodeDecode, "UTF-8");
            JimuReportDict dict = (JimuReportDict) JSONObject.parseObject(dictCodeJsonString).toJavaObject(JimuReportDict.class);
            String oldId = dict.getId();
            dict.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            dict.setDictCode(dictCode);
            dict.setCreateBy(userName);
            dict.setCreateTime(new Date());
            dict.setTenantId(tenantId);
            dictService.save(dict);

            String dictItemlistStr = "jimu_dict_item" + oldId;
            String dictItemDecode = dataJson.getString(dictItemlistStr);
            String dictItemJsonString = URLDecoder.decode(dictItemDecode, "UTF-8");
            List<JimuReportDictItem> dictItemList = JSONObject.parseArray(dictItemJsonString, JimuReportDictItem.class);
            dictItemList.forEach(dictItem -> {
                dictItem.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                dictItem.setDictId(dict.getId());
                dictItem.setCreateBy(userName);
                dictItem.setCreateTime(new Date());
                jimuDictItemService.save(dictItem);
            });
            return dict.getDictCode();
        }catch(UnsupportedEncodingException e){
            logger.error(e.getMessage(),e);
        }
        return "";
    }


    /**
     * 构建动态sql
     *
     * @param db      db信息
     * @param mapReq 请求参数
     * @return String 数据库sql
     */
    private String buildDynamicSql(JmReportDb db, Map<String, String[]> mapReq) {
        String temp = db.getDbDynSql().replace("\n", " ");
        //是否存在参数符号
        boolean status = temp.contains("$");
        if (status) {
            //查询动态参数
            List listJrdp = dbParamDao.list(db.getId());
            if (mapReq.size() > 0 && !mapReq.isEmpty()) {
                for (String key : mapReq.keySet()) {
                    String[] keys = mapReq.get(key);
                    String mapStr = OkConvertUtils.join(keys, null, 0, keys.length);
                    temp = temp.replace("${" + key + "}", mapStr);
                }
            } else {
                for (JmReportDbParam jmReportDbParam : (List<JmReportDbParam>) listJrdp) {
                    temp = temp.replace("${" + jmReportDbParam.getParamName() + "}", jmReportDbParam.getParamValue());
                }
            }
        }
        return temp;
    }

    /**
     * 按mapMore将行json中的旧key替换为新key，替换后的行追加在末尾
     *
     * @param rowJson 行json
     * @param mapMore 旧key与新key的对应关系
     * @return 替换后的行json
     **/
    private JSONObject remapRowKeys(JSONObject rowJson, Map<String, String> mapMore) {
        JSONObject rowJsonObject = new JSONObject(Boolean.TRUE);
        mapMore.forEach((k, v) -> {
            rowJsonObject.put(v, rowJson.get(k));
        });
        mapMore.forEach((k, v) -> {
            rowJson.remove(k);
        });

        Iterator rowI = rowJsonObject.keySet().iterator();
        while (rowI.hasNext()) {
            String row = (String) rowI.next();
            rowJson.put(row, rowJsonObject.get(row));
        }
        return rowJson;
    }

    /**
     * 按行号对行排序，以保证后续计算的结果是正确的，如求和
     *
     * @param rowJson 行json
     * @return 按行号排序后的行json
     */
    private JSONObject sortRowsByIndex(JSONObject rowJson) {
        //对index进行排序
        List list = new ArrayList();
        Iterator rowI = rowJson.keySet().iterator();
        while (rowI.hasNext()) {
            String row = (String) rowI.next();
            if (OkConvertUtils.isNotEmpty(row) && !"NaN".equals(row)) {
                list.add(Integer.parseInt(row));
            }
        }
        Collections.sort(list);
        JSONArray jsonArray = new JSONArray();
        JSONObject rowJsonObject = new JSONObject(Boolean.TRUE);
        for (Integer i : (List<Integer>)list) {
            JSONObject jsonObject = rowJson.getJSONObject(String.valueOf(i));
            jsonArray.add(jsonObject);
            rowJsonObject.put(String.valueOf(i), jsonObject);
        }
        return rowJsonObject;
    }

}

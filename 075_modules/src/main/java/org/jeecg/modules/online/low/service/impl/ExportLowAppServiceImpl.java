package org.jeecg.modules.online.low.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.IoUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.bson.types.ObjectId;
import org.jeecg.common.bpm.api.IBpmBaseExtApi;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.drag.api.IDragBaseApi;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.crypto.CipherHelper;
import org.jeecg.modules.online.low.crypto.RecordCache;
import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppAuthField;
import org.jeecg.modules.online.low.entity.LowAppAuthForm;
import org.jeecg.modules.online.low.entity.LowAppAuthOperation;
import org.jeecg.modules.online.low.entity.LowAppAuthRecord;
import org.jeecg.modules.online.low.entity.LowAppAuthRole;
import org.jeecg.modules.online.low.entity.LowAppAuthRoleUser;
import org.jeecg.modules.online.low.entity.LowAppMenu;
import org.jeecg.modules.online.low.mapper.ExportLowAppMapper;
import org.jeecg.modules.online.low.mapper.LowAppMapper;
import org.jeecg.modules.online.low.mapper.LowAppMenuMapper;
import org.jeecg.modules.online.low.service.IExportLowAppService;
import org.jeecg.modules.online.low.service.ILowAppAuthFieldService;
import org.jeecg.modules.online.low.service.ILowAppAuthFormService;
import org.jeecg.modules.online.low.service.ILowAppAuthOperationService;
import org.jeecg.modules.online.low.service.ILowAppAuthRecordService;
import org.jeecg.modules.online.low.service.ILowAppAuthRoleService;
import org.jeecg.modules.online.low.service.ILowAppAuthRoleUserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 *
 * @Description: 应用导入导出
 */
@Service("exportLowAppService")
@Slf4j
public class ExportLowAppServiceImpl implements IExportLowAppService {

    /**
     * Inserts the app row on import, checks whether an imported app id already exists, and is used
     * by the after-commit task to set the deploy time.
     */
    @Autowired
    private LowAppMapper lowAppMapper;

    /**
     * Checks the exporting user's membership, saves imported roles, or creates default roles when
     * the payload carries none.
     */
    @Autowired
    private ILowAppAuthRoleService lowAppAuthRoleService;

    /**
     * Supplies every per-table read used by export and the batch inserts used by import, mostly as
     * lists of column-name maps.
     */
    @Autowired
    private ExportLowAppMapper exportLowAppMapper;

    /**
     * Export reads six form-related collections by form code, and import writes the documents back
     * into the collections of the same names.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private LowAppMenuMapper lowAppMenuMapper;

    @Lazy
    @Autowired
    IDesformBaseApi desformBaseApi;

    @Lazy
    @Autowired
    IDragBaseApi dragBaseApi;

    /**
     * Saves the imported role-user links, plus the link that puts the importing user into the
     * admin role when the payload lacks one.
     */
    @Autowired
    private ILowAppAuthRoleUserService lowAppAuthRoleUserService;
    /**
     * Together with the next three services, saves in batches the form, field, operation and
     * record permission rows that importAuthData reads back from the payload.
     */
    @Autowired
    private ILowAppAuthFormService lowAppAuthFormService;
    @Autowired
    private ILowAppAuthFieldService lowAppAuthFieldService;
    @Autowired
    private ILowAppAuthOperationService lowAppAuthOperationService;
    @Autowired
    private ILowAppAuthRecordService lowAppAuthRecordService;

    /**
     * Resolved lazily and used only from the after-commit task, to activate the imported app's
     * processes.
     */
    @Lazy
    @Autowired
    private IBpmBaseExtApi bpmBaseExtApi;


    // 异步任务线程池
    private static final ExecutorService asyncExecutor = new ThreadPoolExecutor(
            0, // 核心线程数（空闲时允许线程数为 0)
            1024, //  最大线程数
            60, // 空闲线程存活时间
            TimeUnit.SECONDS, // 时间单位
            new SynchronousQueue<Runnable>() // 任务被提交给线程池时，直接将任务交由一个正在等待任务的线程去处理
    );

    /**
     *
     * @param id 应用id
     * @param tenantId 租户id
     * @param response 导出响应对
     */
    @Override
    public void exportLowApp(String id, String tenantId, HttpServletResponse response ) {
        // A null result stops the export with a tip error before any response header is touched.
        LowApp lowApp = exportLowAppMapper.selectByIdAndDelFlag(id);
        if (null == lowApp) {
            throw new JeecgBootBizTipException("导出应用失败，当前应用不存在或已被删除！");
        }
        // 检查当前登录用户是否在该应用中
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // Only a user holding at least one role in this app may export it; an empty role list
        // means the current principal is not a member.
        List<LowAppAuthRole> userRoleList = lowAppAuthRoleService.getUserRoleList(sysUser.getId(), lowApp.getId());
        if (CollectionUtil.isEmpty(userRoleList)) {
            throw new JeecgBootBizTipException("导出应用失败，当前登录用户不在此应用中！");
        }
        // 导出
        Map<String, Object> entityMap = collectAppData(lowApp.getId());
        // The collected data is copied into a new ordered map and the app entity is added last, so
        // it follows every collected list under the key lowApp, which importAppEntity reads.
        Map<String, Object> map = new LinkedHashMap<>(entityMap);
        map.put("lowApp", lowApp);
        // 数据加密
        String encstr = JSON.toJSONString(map);
        // Encryption, header setup and writing share one try, so any checked failure from them
        // surfaces as an unchecked exception.
        try {
            /** 对导出的数据加密 */
            encstr = CipherHelper.encrypt(encstr);
            log.info("加密后的导出数据:" + encstr);
            // If encryption yields an empty string, no headers or body are written and the method
            // returns normally.
            if (StringUtils.isNotEmpty(encstr)) {
                // URLEncoder turns spaces into plus signs, which the filename* form does not
                // decode, so they are replaced with %20; an app named "Sales Board" gives
                // Sales%20Board.qqy.
                String export_name = URLEncoder.encode(lowApp.getAppName() + ".qqy", "UTF-8").replaceAll("\\+", "%20");

                // reset clears any status, headers and buffered body already set on the response,
                // so only the download headers below reach the client.
                response.reset();
                response.setCharacterEncoding("utf-8");
                response.setContentType("application/force-download");// 设置强制下载不打开
                // The filename*=utf-8'' form carries the percent-encoded name, so non-ASCII app
                // names survive in the download.
                response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + export_name);

                // The ciphertext goes out as text in the utf-8 encoding set above; importAppData
                // later decodes the uploaded bytes as UTF-8 before decrypting.
                PrintWriter out = response.getWriter();
                out.write(encstr);
                response.flushBuffer();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 返回此应用的所有数据，包括表单等
     * @param appId low_app表id
     * @return
     */
    private Map<String, Object> collectAppData(String appId) {
        // Keys go into an ordered map, and the import side looks up every list by key, so the
        // names here must match those read by the import methods.
        Map<String, Object> map = new LinkedHashMap<>();
        // 应用菜单
        map.put("appMenu", exportLowAppMapper.getAppMenuByAppId(appId));
        // Kept in a variable because its desform_code values select the MongoDB documents gathered
        // in collectDesignFormData.
        List<Map<String, Object>> designForm = exportLowAppMapper.getDesignFormByAppId(appId);
        // 表单
        map.put("designForm", designForm);
        // 流程信息
        List<Map<String, Object>> flowList = exportLowAppMapper.getFlowListByAppId(appId);
        // 流程xml由字节数组转为字符串
        decodeProcessXml(flowList);
        // 流程列表
        map.put("flowList", flowList);
        // 流程节点列表
        map.put("flowNodeList", exportLowAppMapper.getFlowNodeListByAppId(appId));
        // 流程表单权限
        map.put("flowFormList", exportLowAppMapper.getFlowFormListByAppId(appId));
        // 流程节点表单授权
        map.put("flowNodeAuthList", exportLowAppMapper.getFlowNodeAuthListByAppId(appId));
        // 流程节点配置
        map.put("flowNodeDeployList", exportLowAppMapper.getFlowNodeDeployListByAppId(appId));
        // 仪表盘列表
        map.put("dragList", exportLowAppMapper.getDragListByAppId(appId));
        // 仪表盘组件列表
        List<Map<String, Object>> dragComponentList = exportLowAppMapper.getDragComponentListByAppId(appId);
        // 字典列表
        map.put("dictList", exportLowAppMapper.getDictListByAppId(appId));
        // 字典项列表
        map.put("dictItem", exportLowAppMapper.getDictItemByAppId(appId));
        // 表单相关列
        Map<String, Object> formDataMap = collectDesignFormData(designForm, dragComponentList);
        // The same list object was extended in place by appendChartDragComponents, so it now also
        // holds the components referenced by form chart configs.
        map.put("dragComponentList", dragComponentList);
        // Adds the six MongoDB collection lists under their own keys.
        map.putAll(formDataMap);
        // 应用权限相关
        putAuthData(appId, map);
        return map;
    }

    /**
     * 将流程xml字节数组转换为字符串
     *
     * @param flowList 流程列表
     */
    private void decodeProcessXml(List<Map<String, Object>> flowList) {
        // A null or empty list is left alone; otherwise each row's process_xml, which the cast
        // requires to be a byte array, becomes a UTF-8 string so it serializes as readable JSON,
        // and importFlowData turns it back into bytes.
        if (CollectionUtil.isNotEmpty(flowList)) {
            for (Map<String, Object> flow : flowList) {
                if (flow.containsKey("process_xml")) {
                    try {
                        flow.put("process_xml", new String((byte[]) flow.get("process_xml"), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * 表单相关数据收集
     *
     * @param list 表单列表
     * @return
     */
    private Map<String, Object> collectDesignFormData(List<Map<String, Object>> list, List<Map<String, Object>> dragComponentList) {
        // Builds one list per MongoDB collection, each matched by an $in over the app's form
        // codes; every form row needs a non-null desform_code, and an app with no forms gives an
        // empty code list, which matches no document.
        Map<String, Object> formDataMap = new HashMap<>();
        // 列表页面
        // 获取表单编码
        List<String> desFormCodeList = list.stream().map(e -> e.get("desform_code").toString()).collect(Collectors.toList());
        // Each collection names its form code field differently (desform_code here, then
        // designFormCode, desformCode and code), so each query must use the field of its own
        // collection.
        Query listViewQuery = new Query(Criteria.where("desform_code").in(desFormCodeList));
        // Documents come back as raw maps, so every stored field is exported, including _id and
        // any _class type hint.
        List<Map> designFormListView = mongoTemplate.find(listViewQuery, Map.class, "design_form_list_view");
        // Turns ObjectId keys into strings before fastjson serializes them, so the import side
        // sees a plain string _id.
        normalizeMongoIds(designFormListView);
        formDataMap.put("designFormListView", designFormListView);
        // 页面按钮
        Query formListViewButtonQuery = new Query(Criteria.where("designFormCode").in(desFormCodeList));
        List<Map> designFormListViewButton = mongoTemplate.find(formListViewButtonQuery, Map.class, "design_form_list_view_button");
        normalizeMongoIds(designFormListViewButton);
        formDataMap.put("designFormListViewButton", designFormListViewButton);
        // 表单拓展数据
        Query formSettingQuery = new Query(Criteria.where("desformCode").in(desFormCodeList));
        List<Map> designFormSetting = mongoTemplate.find(formSettingQuery, Map.class, "design_form_setting");
        normalizeMongoIds(designFormSetting);
        formDataMap.put("designFormSetting", designFormSetting);
        // 高级查询
        Query designFormListSuperQueryQuery = new Query(Criteria.where("code").in(desFormCodeList));
        List<Map> designFormListSuperQuery = mongoTemplate.find(designFormListSuperQueryQuery, Map.class, "design_form_list_super_query");
        normalizeMongoIds(designFormListSuperQuery);
        formDataMap.put("designFormListSuperQuery", designFormListSuperQuery);
        // 图表配置
        Query designFormListChartConfigQuery = new Query(Criteria.where("designFormCode").in(desFormCodeList));
        List<Map> designFormListChartConfig = mongoTemplate.find(designFormListChartConfigQuery, Map.class, "design_form_list_chart_config");
        normalizeMongoIds(designFormListChartConfig);
        // Reads each chart config's chartId and pulls the matching dashboard components into the
        // shared component list.
        appendChartDragComponents(designFormListChartConfig, dragComponentList);
        formDataMap.put("designFormListChartConfig", designFormListChartConfig);
        // 表单关联关系
        Query designFormRefTableDefValQuery = new Query(Criteria.where("desformCode").in(desFormCodeList));
        List<Map> designFormRefTableDefVal = mongoTemplate.find(designFormRefTableDefValQuery, Map.class, "design_form_ref_table_def_val");
        normalizeMongoIds(designFormRefTableDefVal);
        formDataMap.put("designFormRefTableDefVal", designFormRefTableDefVal);
        return formDataMap;
    }

    /**
     * Needs every chart config to carry a non-null chartId; with no configs it returns before
     * querying, so the mapper never receives an empty id list.
     */
    private void appendChartDragComponents(List<Map> designFormListChartConfig, List<Map<String, Object>> dragComponentList) {
        List<String> chartIds = designFormListChartConfig.stream()
                .map(e -> e.get("chartId").toString())
                .collect(Collectors.toList());
        if (CollectionUtil.isEmpty(chartIds)) {
            return;
        }
        // Appends to the caller's list in place; collectAppData stores that same list under
        // dragComponentList.
        dragComponentList.addAll(exportLowAppMapper.getDragComponentListByDragCompIdList(chartIds));
    }

    /**
     *  导入qqy格式的数据
     * @param file qqy文件
     * @param tenantId 租户id
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void importLowApp(MultipartFile file, String tenantId,String importAppKey) {
        // The import runs in one transaction rolled back on any exception, so a failure in a later
        // stage also removes the app row and everything inserted before it, and the after-commit
        // activation task never runs.
        try {
            // 获取文件字节流
            byte[] fileBytes;
            // The whole upload is read into memory at once.
            fileBytes = file.getBytes();
            importAppData(fileBytes, tenantId, importAppKey);
        } catch (IOException e) {
            // Only IO failures clear this key's progress records here; exceptions of other types
            // thrown further in pass through unchanged.
            RecordCache.removeRecords(importAppKey);
            throw new JeecgBootBizTipException(e);
        }
    }

    /**
     * 导入加密数据
     * @param fileBytes
     * @param tenantId
     * @param importAppKey
     */
    private void importAppData(byte[] fileBytes, String tenantId, String importAppKey) {
        // 将字节流转换为字符串
        String encryptedText = new String(fileBytes, StandardCharsets.UTF_8);
        // An empty upload imports nothing and ends without error.
        if (StringUtils.isNotEmpty(encryptedText)) {
            // 解密
            String decryptedText = CipherHelper.decrypt(encryptedText);
            // A streaming parser lets each top-level JSON object in the payload be read as its own
            // app map.
            JsonFactory factory = new JsonFactory();
            try (JsonParser parser = factory.createParser(decryptedText)) {
                ObjectMapper mapper = new ObjectMapper();

                while (parser.nextToken() != null) {
                    // The loop condition leaves the parser on an object's opening brace; this
                    // extra advance moves to its first field name, from which Jackson's map
                    // deserializer reads the remaining fields through the closing brace, and the
                    // next loop test finds the end of input or the next object.
                    parser.nextToken();
                    // Jackson builds plain maps, lists, strings and numbers, so a date exported as
                    // epoch milliseconds arrives as a number and later stages convert it where
                    // needed.
                    Map map = mapper.readValue(parser, Map.class);
                    // The current user's username and id stamp creator fields and decide role
                    // membership in the later stages.
                    LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
                    if (map != null) {
                        // tenantId arrives as a string and is converted once per app.
                        importAppEntity(map, oConvertUtils.getInt(tenantId), sysUser, importAppKey);
                    }
                }
            } catch (IOException e) {
                throw new JeecgBootBizTipException(e);
            }
        }
    }

    /**
     * 导入字典
     * @param map
     * @param lowAppId
     * @param tenantId
     * @param sysUser
     * @param importAppKey
     * @return
     */
    private Map<String, String> importDictionaries(Map map, String lowAppId, Integer tenantId, LoginUser sysUser, String importAppKey) {
        // Records the dict stage as import now and as success at the end; an exception in between
        // leaves the record at import.
        log.info("======================字典导入开始==================");
        recordImportStatus(importAppKey, "dict", "import");
        Map<String, String> dictTypMap = new HashMap<>();
        // Dictionary items are only looked at when the dictList key exists.
        if (map.containsKey("dictList")) {
            // 字典导入
            List<Map<String, Object>> dictList = (List<Map<String, Object>>) map.get("dictList");
            if (CollectionUtil.isNotEmpty(dictList)) {
                for (Map<String, Object> dictMap : dictList) {
                    // Each dictionary gets a fresh creation time, the importing user, the target
                    // tenant and the app id, while keeping its exported id.
                    dictMap.put("create_time", new Date());
                    dictMap.put("create_by", sysUser.getUsername());
                    dictMap.put("tenant_id", tenantId);
                    dictMap.put("low_app_id", lowAppId);
                }
                try {
                    // Tries one batch insert first; on any failure it falls back to inserting only
                    // the dictionaries whose ids are not in the table yet.
                    exportLowAppMapper.insertDictBatch(dictList);
                } catch (Exception e) {
                    // 批量插入可能存在部分已存在
                    log.warn("批量插入字典失败：" + e.getMessage());
                    // This may replace the dictItem list in map, so the item list must be read
                    // after it, as the next block does.
                    insertMissingDicts(dictList, map, sysUser.getUsername(), tenantId, lowAppId);
                }
            }
            // 字典项
            if (map.containsKey("dictItem")) {
                // Read only now so that, when the fallback ran, the filtered list is the one
                // inserted.
                List<Map<String, Object>> dictItemList = (List<Map<String, Object>>) map.get("dictItem");
                if (CollectionUtil.isNotEmpty(dictItemList)) {
                    for (Map<String, Object> dictItemMap : dictItemList) {
                        dictItemMap.put("create_time", new Date());
                        dictItemMap.put("create_by", sysUser.getUsername());
                    }
                    // Items get no tenant or app id; they keep their exported dict_id values.
                    exportLowAppMapper.insertDictItemBatch(dictItemList);
                }
            }
        }
        recordImportStatus(importAppKey, "dict", "success");
        log.info("======================字典导入结束==================");
        return dictTypMap;
    }

    /**
     * Dictionaries whose id already exists are neither inserted nor updated, and their items are
     * dropped so the later item batch inserts nothing under them. Example: dictionary A (new) and
     * B (existing) with items a1, b1 and b2 leave the item list as [a1], so only A and a1 are
     * inserted.
     */
    private void insertMissingDicts(List<Map<String, Object>> dictList, Map map, String createBy, Integer tenantId, String appId) {
        List<Map<String, Object>> dictItemList = null;
        if (map.containsKey("dictItem")) {
            // Stays null when there is no dictItem key; it is then written back as null, and
            // importDictionaries skips a null list.
            dictItemList = (List<Map<String, Object>>) map.get("dictItem");
        }
        for (Map<String, Object> m : dictList) {
            String dictId = m.get("id").toString();
            // The count is a Long; comparing it with 0 unboxes it.
            Long existingCount = exportLowAppMapper.selectDictCountByDictId(dictId);
            if (existingCount == 0) {
                // A row inserted here is one the failed batch left out; its fields are stamped
                // again from the arguments.
                m.put("create_time", new Date());
                m.put("create_by", createBy);
                m.put("tenant_id", tenantId);
                m.put("low_app_id", appId);
                exportLowAppMapper.insertDict(m);
            }else{
                // 如果字典主表已存在，去除对应的从表数据
                if (map.containsKey("dictItem") && CollectionUtil.isNotEmpty(dictItemList)) {
                    // Stream.toList gives an unmodifiable list; later code edits only the maps
                    // inside it, never the list itself.
                    dictItemList = dictItemList.stream()
                            .filter(item -> !item.get("dict_id").toString().equals(dictId))
                            .toList();
                }
            }
        }
        // Replaces the payload's item list with the filtered one.
        map.put("dictItem", dictItemList);
    }

    /**
     * 流程导入
     * @param map
     * @param lowAppId
     * @param tenantId
     * @param sysUser
     * @param importAppKey
     */
    private void importFlowData(Map map, String lowAppId, Integer tenantId, LoginUser sysUser, String importAppKey) {
        log.info("============================流程导入开始=========================");
        recordImportStatus(importAppKey, "flow", "import");
        // A missing or null flowList skips every flow table, even when node, form, auth or deploy
        // lists are present.
        Object flowListObj = map.get("flowList");
        if (null != flowListObj) {
            List<Map<String, Object>> flowList = (List<Map<String, Object>>) flowListObj;
            log.info("=====================当前导入表 ext_act_process =========================");
            if (CollectionUtil.isNotEmpty(flowList)) {
                // Every process is bound to the target tenant and the app, and stamped with the
                // importing user and the current time.
                for (Map<String, Object> m : flowList) {
                    m.put("tenant_id", tenantId);
                    m.put("low_app_id", lowAppId);
                    m.put("create_by", sysUser.getUsername());
                    m.put("create_time", new Date());
                    try {
                        Object flowXml = m.get("process_xml");
                        if (flowXml != null) {
                            // Reverses decodeProcessXml: the XML text goes back to UTF-8 bytes,
                            // the form in which export read it.
                            m.put("process_xml", flowXml.toString().getBytes("UTF-8"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    // 判断process_deploy_time字段类型为时间戳时，转换为Date类型
                    Object time = m.get("process_deploy_time");
                    // Jackson yields Long only for numbers beyond int range, as epoch milliseconds
                    // for present-day times are; a Long such as 86400000000 becomes the Date 1000
                    // days after the epoch, and any other type is left as is.
                    if (null != time && time instanceof Long) {
                        m.put("process_deploy_time", new Date((Long) time));
                    }
                }
                // One batch insert for all processes, made before their nodes and forms.
                exportLowAppMapper.insertFlowBatch(flowList);
            }

            // 流程节点导入
            if (map.containsKey("flowNodeList")) {
                // Node, form, auth and deploy rows keep every exported column, ids included, and
                // only get a fresh create_time.
                List<Map<String, Object>> flowNodeList = (List<Map<String, Object>>) map.get("flowNodeList");
                log.info("=====================当前导入表 ext_act_process_node =========================");
                if (CollectionUtil.isNotEmpty(flowNodeList)) {
                    // 给每一个节点添加create_time
                    flowNodeList.forEach(s -> s.put("create_time", new Date()));
                    exportLowAppMapper.insertFlowNodeBatch(flowNodeList);
                }
            }

            // 流程表单权限
            if (map.containsKey("flowFormList")) {
                List<Map<String, Object>> flowFormList = (List<Map<String, Object>>) map.get("flowFormList");
                log.info("=====================当前导入表 ext_act_process_form =========================");
                if (CollectionUtil.isNotEmpty(flowFormList)) {
                    flowFormList.forEach(f -> f.put("create_time", new Date()));
                    exportLowAppMapper.insertFlowFormBatch(flowFormList);
                }
            }

            // 流程节点表单授权
            if (map.containsKey("flowNodeAuthList")) {
                List<Map<String, Object>> flowNodeAuthList = (List<Map<String, Object>>) map.get("flowNodeAuthList");
                log.info("=====================当前导入表 ext_act_process_node_auth =========================");
                if (CollectionUtil.isNotEmpty(flowNodeAuthList)) {
                    flowNodeAuthList.forEach(f -> f.put("create_time", new Date()));
                    exportLowAppMapper.insertFlowNodeAuth(flowNodeAuthList);
                }
            }

            // 流程节点配置
            if (map.containsKey("flowNodeDeployList")) {
                List<Map<String, Object>> flowNodeDeployList = (List<Map<String, Object>>) map.get("flowNodeDeployList");
                log.info("=====================当前导入表 ext_act_process_node_deploy =========================");
                if (CollectionUtil.isNotEmpty(flowNodeDeployList)) {
                    flowNodeDeployList.forEach(f -> f.put("create_time", new Date()));
                    exportLowAppMapper.insertFlowNodeDeploy(flowNodeDeployList);
                }
            }
        }
        // Marks the flow stage done even when no flow list was present.
        recordImportStatus(importAppKey, "flow", "success");
        log.info("============================流程导出结束=========================");
    }

    /**
     * 这个app是当前即将导入的
     * @param map
     * @param tenantId
     * @param sysUser 当前登录用户
     * @param importAppKey 导入记录key
     */
    private void importAppEntity( Map map, Integer tenantId, LoginUser sysUser, String importAppKey) {
            // Runs once per decrypted payload; the app row is inserted first because every later
            // stage is given its id.
            log.info("======================应用导入开始==================");
            log.info("======================当前导入表 low_app ==================");
            // Round-trips through fastjson to turn the parsed lowApp map into a LowApp entity.
            LowApp lowApp = JSONObject.parseObject(JSONObject.toJSONString(map.get("lowApp")), LowApp.class);
            String appId = lowApp.getId();
            // 判断这个导入的应用id是否存在，存在不能导入直接抛出异常
            if (null != lowAppMapper.getTenantIdByLowId(lowApp.getId())) {
                throw new JeecgBootBizTipException("应用 " + lowApp.getAppName() + " 已存在，导入失败！");
            }
            // 记录导入日志
            recordImportStatus(importAppKey, "appName", lowApp.getAppName());
            recordImportStatus(importAppKey, "appId", lowApp.getId());
            recordImportStatus(importAppKey, "app", "import");
            // Tenant, creator, creation time, order, owner and delete flag come from the import
            // target, not from the export.
            lowApp.setTenantId(tenantId);

            lowApp.setCreateBy(sysUser.getUsername());
            lowApp.setCreateTime(new Date());
            // orderNum receives the same constant used for the delete flag.
            lowApp.setOrderNum(CommonConstant.DEL_FLAG_0);
            lowApp.setOwnerId(sysUser.getId());
            lowApp.clearDefaultField();
            lowApp.setDelFlag(CommonConstant.DEL_FLAG_0);
            // id不更新，采用导出时的ID
            lowApp.setId(appId);
            log.info("应用导入数据{}", lowApp);
            lowAppMapper.insert(lowApp);
            log.info("======================当前导入表 low_app_auth ==================");
            log.info("======================应用导入开始==================");
            // 记录导入日志
            recordImportStatus(importAppKey, "app", "success");
            // 字典导入
            importDictionaries(map, appId, tenantId, sysUser, importAppKey);
            // appMenu gates menus, forms, dashboards, flows and roles together; a payload without
            // it yields an app with only its dictionaries and no roles at all.
            if (map.containsKey("appMenu")) {
                // 菜单导入
                importMenus(JSONObject.parseArray(JSONObject.toJSONString(map.get("appMenu")), LowAppMenu.class), appId, importAppKey);
                // 表单导入
                importDesignForms(map, appId, tenantId, importAppKey);
                //仪表盘导入
                importDragData(sysUser, tenantId, appId, map, importAppKey);
                //流程导入
                importFlowData(map, lowApp.getId(), tenantId, sysUser, importAppKey);
                //角色导入
                importAppRoles(map, lowApp.getId(), tenantId, sysUser, importAppKey);
            }
            // 事务提交后异步激活应用中的流程
            HttpServletRequest request  = SpringContextUtils.getHttpServletRequest();
            // The request was captured in the request thread; the task binds it to the worker
            // thread because RequestContextHolder is thread-bound, so code run there can reach the
            // request attributes.
            Runnable activateTask = () -> {
                try {
                    // 异步任务中通过 RequestContextHolder.setRequestAttributes() 将请求属性对象绑定到子线程，
                    // 以便在异步任务中能够获取到获取请求属性信息。
                    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
                    // The deploy time is only updated when activation returns without an
                    // exception.
                    bpmBaseExtApi.batchActivateProcessByAppId(appId);
                    // 更新应用低代码部署时间
                    lowAppMapper.updateDeployTimeByAppId(new Date(), appId);
                } catch (Exception e) {
                    // Failures are only logged; the import stays committed.
                    log.info(e.getMessage());
                    log.error("应用：" + lowApp.getAppName()+ " 中的流程启动失败");
                }
            };
            // Registering needs active transaction synchronization, which the @Transactional
            // import methods provide; afterCommit runs only after a successful commit, so the task
            // sees committed rows and a rolled-back import never activates anything.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    asyncExecutor.execute(activateTask);
                }
            });
    }

    /**
     * 导入看板相关信息
     * @param sysUser
     * @param tenantId
     * @param appId
     * @param map
     * @param importAppKey
     */
    private void importDragData(LoginUser sysUser, Integer tenantId, String appId, Map map, String importAppKey) {
        log.info("============================仪表盘导入开始=========================");
        // A missing dragList gives null, which the emptiness check skips.
        List<Map<String, Object>> dragList = ( List<Map<String, Object>>) map.get("dragList");
        recordImportStatus(importAppKey, "drag", "import");
        if (CollectionUtil.isNotEmpty(dragList)) {
            // Dashboards get the importing user, the current time, the app id and the target
            // tenant.
            for (Map<String, Object> dragMap : dragList) {
                dragMap.put("create_time", new Date());
                dragMap.put("create_by", sysUser.getUsername());
                dragMap.put("low_app_id", appId);
                dragMap.put("tenant_id", tenantId);
            }
            log.info("=====================当前导入表 onl_drag_page =========================");
            exportLowAppMapper.insertDragBatch(dragList);
        }
        // 导入表 onl_drag_page_comp
        if (map.containsKey("dragComponentList")) {
            // Components are imported even when there are no dashboards; they include the chart
            // components added at export and receive only creator fields.
            List<Map<String, Object>> dragCompList = (List<Map<String, Object>>) map.get("dragComponentList");
            log.info("=====================当前导入表 onl_drag_page_comp =========================");
            if (CollectionUtil.isNotEmpty(dragCompList)) {
                for (Map<String, Object> dragCompMap : dragCompList) {
                    dragCompMap.put("create_time", new Date());
                    dragCompMap.put("create_by", sysUser.getUsername());
                }
                exportLowAppMapper.insertDragComponentBatch(dragCompList);
            }
        }
        recordImportStatus(importAppKey, "drag", "success");
        log.info("============================仪表盘导入结束=========================");
    }

    /**
     * 导入应用菜单
     * @param lowAppMenuList
     * @param lowAppId
     * @param importAppKey
     */
    private void importMenus(List<LowAppMenu> lowAppMenuList, String lowAppId,String importAppKey) {
        // Menus are inserted one at a time with their exported ids; only their app id is changed
        // to the imported app.
        log.info("======================菜单导入开始==================");
        log.info("======================当前导入表 low_app_menu ==================");
        recordImportStatus(importAppKey, "menu", "import");
        for(LowAppMenu lowAppMenu : lowAppMenuList) {
            // 设置所属应用id
            lowAppMenu.setAppId(lowAppId);
            lowAppMenuMapper.insert(lowAppMenu);
        }
        recordImportStatus(importAppKey, "menu", "success");
        log.info("======================菜单导入结束==================");
    }

    /**
     * 导入表单及其周边
     * @param map
     * @param lowAppId
     * @param tenantId
     * @param importAppKey
     */
    private void importDesignForms(Map map, String lowAppId, Integer tenantId, String importAppKey) {
        log.info("======================表单导入开始==================");
        Object designFormObj = map.get("designForm");
        // The stage is recorded before the null check, so a payload without designForm still
        // reports form success.
        recordImportStatus(importAppKey, "form", "import");
        if (null != designFormObj) {
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            List<Map<String, Object>> designFormList = (List<Map<String, Object>>) designFormObj;
            log.info("=====================当前导入表 design_form =========================");
            if (CollectionUtil.isNotEmpty(designFormList)) {
                for (Map<String, Object> designFormMap : designFormList) {
                    // Form rows get the app id, the tenant, the creation time and the importing
                    // user.
                    designFormMap.put("low_app_id", lowAppId);
                    designFormMap.put("tenant_id", tenantId);
                    designFormMap.put("create_time", new Date());
                    designFormMap.put("create_by", sysUser.getUsername());
                }
                exportLowAppMapper.insertDesignForm(designFormList);
            }

            // 列表页面
            if (map.containsKey("designFormListView")) {
                List<Map> designFormListViewList = (List<Map>) map.get("designFormListView");
                log.info("=====================当前导入mongodb表 design_form_list_view =========================");
                if (CollectionUtil.isNotEmpty(designFormListViewList)) {
                    for (Map<String, Object> designFormListViewMap : designFormListViewList) {
                        // ObjectId 类型的 id 重新构造，其余转换为字符串
                        if (designFormListViewMap.get("_id") instanceof ObjectId) {
                            // An ObjectId _id is rebuilt from its hex text; anything else is
                            // stored as its string, the form normalizeMongoIds gave it at export.
                            designFormListViewMap.put("_id", new ObjectId(designFormListViewMap.get("_id").toString()));
                        } else {
                            designFormListViewMap.put("_id", designFormListViewMap.get("_id").toString());
                        }
                        // Document creation times are epoch milliseconds, unlike the Date used for
                        // relational rows.
                        designFormListViewMap.put("createTime", System.currentTimeMillis());
                        // MongoTemplate insert, unlike save, raises a duplicate key error for an
                        // _id that already exists, which fails the import.
                        mongoTemplate.insert(designFormListViewMap, "design_form_list_view");
                    }
                }
            }

            // 页面按钮
            if (map.containsKey("designFormListViewButton")) {
                List<Map> designFormListViewButtonList = (List<Map>) map.get("designFormListViewButton");
                log.info("=====================当前导入mongodb表 design_form_list_view_button =========================");
                if (CollectionUtil.isNotEmpty(designFormListViewButtonList)) {
                    for (Map<String, Object> designFormListViewButtonMap : designFormListViewButtonList) {
                        designFormListViewButtonMap.put("_id", designFormListViewButtonMap.get("_id"));
                        // _class is the type hint Spring Data MongoDB reads to map the stored
                        // document back to that model class.
                        designFormListViewButtonMap.put("_class", "org.jeecg.modules.online.desform.mongo.model.ButtonInfo");
                        designFormListViewButtonMap.put("createBy", sysUser.getUsername());
                        designFormListViewButtonMap.put("createTime", System.currentTimeMillis());
                        mongoTemplate.insert(designFormListViewButtonMap, "design_form_list_view_button");
                    }
                }
            }

            // 表单拓展数据
            if (map.containsKey("designFormSetting")) {
                List<Map> designFormSettingList = (List<Map>) map.get("designFormSetting");
                log.info("=====================当前导入mongodb表 design_form_setting =========================");
                if (CollectionUtil.isNotEmpty(designFormSettingList)) {
                    for (Map<String, Object> designFormSettingMap : designFormSettingList) {
                        // Settings documents get no createBy, unlike buttons, super queries and
                        // chart configs.
                        designFormSettingMap.put("_id", designFormSettingMap.get("_id").toString());
                        designFormSettingMap.put("_class", "org.jeecg.modules.online.desform.mongo.model.DesformSetting");
                        designFormSettingMap.put("createTime", System.currentTimeMillis());
                        mongoTemplate.insert(designFormSettingMap, "design_form_setting");
                    }
                }
            }

            // 高级查询
            if (map.containsKey("designFormListSuperQuery")) {
                List<Map> designFormListSuperQueryList = (List<Map>) map.get("designFormListSuperQuery");
                log.info("=====================当前导入mongodb表 design_form_list_super_query =========================");
                if (CollectionUtil.isNotEmpty(designFormListSuperQueryList)) {
                    for (Map<String, Object> designFormListSuperQueryMap : designFormListSuperQueryList) {
                        designFormListSuperQueryMap.put("_id", designFormListSuperQueryMap.get("_id").toString());
                        designFormListSuperQueryMap.put("_class", "org.jeecg.modules.online.desform.mongo.model.SuperQuery");
                        designFormListSuperQueryMap.put("createBy", sysUser.getUsername());
                        designFormListSuperQueryMap.put("createTime", System.currentTimeMillis());
                        mongoTemplate.insert(designFormListSuperQueryMap, "design_form_list_super_query");
                    }
                }
            }

            // 图表配置
            if (map.containsKey("designFormListChartConfig")) {
                List<Map> designFormListChartConfigList = (List<Map>) map.get("designFormListChartConfig");
                log.info("=====================当前导入mongodb表 design_form_list_chart_config =========================");
                if (CollectionUtil.isNotEmpty(designFormListChartConfigList)) {
                    for (Map<String, Object> designFormListChartConfigMap : designFormListChartConfigList) {
                        // Chart configs keep their chartId, which points at the dashboard
                        // components imported by importDragData.
                        designFormListChartConfigMap.put("_id", designFormListChartConfigMap.get("_id").toString());
                        designFormListChartConfigMap.put("_class", "org.jeecg.modules.online.desform.mongo.model.DesignFormListChartConfig");
                        designFormListChartConfigMap.put("createBy", sysUser.getUsername());
                        designFormListChartConfigMap.put("createTime", System.currentTimeMillis());
                        mongoTemplate.insert(designFormListChartConfigMap, "design_form_list_chart_config");
                    }
                }
            }

            // 表单关联关系
            if (map.containsKey("designFormRefTableDefVal")) {
                List<Map> designFormRefTableDefValList = (List<Map>) map.get("designFormRefTableDefVal");
                log.info("=====================当前导入mongodb表 design_form_ref_table_def_val =========================");
                if (CollectionUtil.isNotEmpty(designFormRefTableDefValList)) {
                    for (Map<String, Object> designFormRefTableDefValMap : designFormRefTableDefValList) {
                        designFormRefTableDefValMap.put("_id", designFormRefTableDefValMap.get("_id").toString());
                        designFormRefTableDefValMap.put("_class", "org.jeecg.modules.online.desform.mongo.model.DesignFormRefTableDefVal");
                        designFormRefTableDefValMap.put("createTime", System.currentTimeMillis());
                        mongoTemplate.insert(designFormRefTableDefValMap, "design_form_ref_table_def_val");
                    }
                }
            }

        }
        recordImportStatus(importAppKey, "form", "success");
        log.info("======================表单导入结束==================");

    }

    /**
     * Progress for each import key is a set of name/value records: any status other than "success"
     * is appended with addRecord, while "success" goes through replaceRecord keyed by the type.
     * Example: ("dict", "import") followed by ("dict", "success") leaves the dict stage reading
     * success.
     */
    public void recordImportStatus(String importAppKey, String type, String status) {
        Map<String, String> record = new HashMap<>();
        if (!status.equals("success")) {
            record.put("name", type);
            record.put("value", status);
            RecordCache.addRecord(importAppKey, record);
        } else {
            record.put("name", type);
            record.put("value", status);
            RecordCache.replaceRecord(importAppKey, type, record);
        }

    }

    /**
     * 将_id转换为字符串
     * @param list
     */
    public void normalizeMongoIds( List<Map> list) {
        // A String id is kept, and every other _id is cast to ObjectId, so an _id of any other
        // type fails the export with a ClassCastException.
        if (CollectionUtil.isNotEmpty(list)) {
            for (Map<String, Object> map : list) {
                Object id = map.get("_id");
                if (id instanceof String) {
                    map.put("_id", map.get("_id").toString());
                } else {
                    map.put("_id", ((ObjectId) id).toString());
                }
            }
        }
    }

    /**
     *
     * @param appId
     * @param map 放入应用权限相关数据
     */
    private void putAuthData(String appId, Map<String, Object> map) {
        // These six keys are the ones importAppRoles and importAuthData read, so a renamed key on
        // either side drops that data from imports.
        map.put("lowAppAuthRoleList", exportLowAppMapper.getLowAppAuthRole(appId));
        map.put("lowAppAuthUserRoleList", exportLowAppMapper.getLowAppAuthUserRole(appId));
        map.put("lowAppAuthFormList", exportLowAppMapper.getLowAppAuthForm(appId));
        map.put("lowAppAuthFormFieldList", exportLowAppMapper.getLowAppAuthFormField(appId));
        map.put("lowAppAuthFormOperationList", exportLowAppMapper.getLowAppAuthFormOperation(appId));
        map.put("lowAppAuthFormRecordList", exportLowAppMapper.getLowAppAuthFormRecord(appId));
    }

    /**
     * 导入应用相关权限
     * @param map
     * @param appId
     * @param tenantId
     * @param sysUser
     * @param importAppKey
     */
    private void importAppRoles(Map map, String appId, Integer tenantId, LoginUser sysUser, String importAppKey) {
        // Without the role key, default roles are created and the importer joins admin; a
        // non-empty list is imported as is; an empty list falls back to the defaults; a key
        // holding null does neither, leaving the app without roles.
        log.info("============================应用角色导入开始=========================");
        if (map.containsKey("lowAppAuthRoleList")) {
            if (null != map.get("lowAppAuthRoleList")) {
                List<LowAppAuthRole> roleList = JSONObject.parseArray(JSONObject.toJSONString(map.get("lowAppAuthRoleList")), LowAppAuthRole.class);
                if (CollectionUtil.isNotEmpty(roleList)) {
                    // Stays empty if no imported role has the code admin; with several such roles,
                    // the last one wins.
                    String adminId = "";
                    for (LowAppAuthRole role : roleList) {
                        role.setTenantId(tenantId);
                        role.setAppId(appId);
                        role.setCreateBy(sysUser.getUsername());
                        if ("admin".equals(role.getCode())) {
                            adminId = role.getId();
                        }
                    }
                    // Roles keep their exported ids and codes, with tenant, app and creator taken
                    // from the import.
                    lowAppAuthRoleService.saveBatch(roleList);
                    if (map.containsKey("lowAppAuthUserRoleList")) {
                        Object lowAppAuthUserRoleListObj = map.get("lowAppAuthUserRoleList");
                        // flag becomes 1 when any imported link already points at the importing
                        // user, so that user is not added a second time.
                        int flag = 0;
                        if (null != lowAppAuthUserRoleListObj) {
                            // Links get the app id and the importing user as creator; a present
                            // but null list saves nothing and adds no admin link.
                            List<LowAppAuthRoleUser> lowAppAuthUserRoleList = JSONObject.parseArray(JSONObject.toJSONString(map.get("lowAppAuthUserRoleList")), LowAppAuthRoleUser.class);
                            for (LowAppAuthRoleUser roleUser : lowAppAuthUserRoleList) {
                                roleUser.setAppId(appId);
                                roleUser.setCreateBy(sysUser.getUsername());
                                if (roleUser.getRelationId().equals(sysUser.getId())) {
                                    flag = 1;
                                }
                            }
                            lowAppAuthRoleUserService.saveBatch(lowAppAuthUserRoleList);
                            // 如果导入的角色用户中没有当前导入的用户
                            if (flag == 0) {
                                //没有这个管理员将其加入admin
                                LowAppAuthRoleUser lowAppAuthRoleUser = new LowAppAuthRoleUser(adminId, "sys_user", sysUser.getId(), appId);
                                // Example: roles admin (id r1) and member, with links only for
                                // user u9 and importer u1; flag stays 0, so the link (r1,
                                // sys_user, u1, app) is added.
                                lowAppAuthRoleUserService.save(lowAppAuthRoleUser);
                            }
                        }
                    } else {
                        //没有这个管理员将其加入admin
                        LowAppAuthRoleUser lowAppAuthRoleUser = new LowAppAuthRoleUser(adminId, "sys_user", sysUser.getId(), appId);
                        // Without any link list, the importer becomes the only member, of the
                        // admin role.
                        lowAppAuthRoleUserService.save(lowAppAuthRoleUser);
                    }
                    // Form permissions are imported only together with a non-empty role list.
                    importAuthData(map, sysUser);
                }else {
                    lowAppAuthRoleService.createDefaultRoles(appId);
                    lowAppAuthRoleService.addUser2AdminRole(sysUser, appId);
                }
            }
        }else{
            lowAppAuthRoleService.createDefaultRoles(appId);
            lowAppAuthRoleService.addUser2AdminRole(sysUser, appId);
        }
        log.info("============================应用角色导入结束=========================");
    }

    /**
     * Each of the four lists is converted through fastjson into its entity type and saved in a
     * batch; only the creator is changed, and ids and every other field keep their exported
     * values.
     */
    private void importAuthData(Map map, LoginUser sysUser) {
        if (map.containsKey("lowAppAuthFormList")) {
            Object formListObj = map.get("lowAppAuthFormList");
            if (null != formListObj) {
                List<LowAppAuthForm> lowAppAuthFormList = JSONObject.parseArray(JSONObject.toJSONString(formListObj), LowAppAuthForm.class);
                if (CollectionUtil.isNotEmpty(lowAppAuthFormList)) {
                    lowAppAuthFormList.forEach(lowAppAuthForm -> lowAppAuthForm.setCreateBy(sysUser.getUsername()));
                    lowAppAuthFormService.saveBatch(lowAppAuthFormList);
                }
            }
        }
        if (map.containsKey("lowAppAuthFormFieldList")) {
            Object formFieldListObj = map.get("lowAppAuthFormFieldList");
            if(null != formFieldListObj){
                List<LowAppAuthField> lowAppAuthFieldList = JSONObject.parseArray(JSONObject.toJSONString(formFieldListObj), LowAppAuthField.class);
                if (CollectionUtil.isNotEmpty(lowAppAuthFieldList)) {
                    lowAppAuthFieldList.forEach(lowAppAuthField -> lowAppAuthField.setCreateBy(sysUser.getUsername()));
                    lowAppAuthFieldService.saveBatch(lowAppAuthFieldList);
                }
            }
        }
        if(map.containsKey("lowAppAuthFormOperationList")){
            Object formOperationListObj = map.get("lowAppAuthFormOperationList");
            if (null != formOperationListObj) {
                List<LowAppAuthOperation> lowAppAuthOperationList = JSONObject.parseArray(JSONObject.toJSONString(formOperationListObj), LowAppAuthOperation.class);
                if (CollectionUtil.isNotEmpty(lowAppAuthOperationList)) {
                    lowAppAuthOperationList.forEach(lowAppAuthOperation -> lowAppAuthOperation.setCreateBy(sysUser.getUsername()));
                    lowAppAuthOperationService.saveBatch(lowAppAuthOperationList);
                }
            }
        }
        if(map.containsKey("lowAppAuthFormRecordList")){
            Object formRecordListObj = map.get("lowAppAuthFormRecordList");
            if (null != formRecordListObj) {
                List<LowAppAuthRecord> lowAppAuthRecordList = JSONObject.parseArray(JSONObject.toJSONString(formRecordListObj), LowAppAuthRecord.class);
                if (CollectionUtil.isNotEmpty(lowAppAuthRecordList)) {
                    lowAppAuthRecordList.forEach(lowAppAuthRecord -> lowAppAuthRecord.setCreateBy(sysUser.getUsername()));
                    lowAppAuthRecordService.saveBatch(lowAppAuthRecordList);
                }
            }
        }
    }

    /**
     *
     * @param ids 要导出的应用ids
     * @param tenantId 租户id
     * @param response
     */
    @Override
    public void batchExportLowApp(String ids, String tenantId, HttpServletResponse response) {
        // 设置响应头
        // 以便浏览器在接收到响应后会将内容作为文件下载而不是直接显示在浏览器中
        response.reset();
        // The download headers are set before any id is checked.
        response.setCharacterEncoding("utf-8");
        // 设置应用为强制下载
        response.setContentType("application/force-download");

        try {
            // 获得传入id的数组
            String[] arrIds = ids.split(",");
            // 设置文件名
            // Zip 压缩文件名为 "批量导出时间戳.zip"
            response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + URLEncoder.encode("批量导出"+ new Date().getTime() +".zip", "UTF-8").replaceAll("\\+", "%20"));
            // Example: "a,b" gives two ids, while "," splits into none, so the response carries
            // headers but no zip body.
            if (arrIds.length > 0) {
                // Zip entries are written directly onto the servlet output stream.
                ZipArchiveOutputStream zos = new ZipArchiveOutputStream(response.getOutputStream());
                // Zip64 records are added only when an entry or the archive exceeds the classic
                // zip size or count limits.
                zos.setUseZip64(Zip64Mode.AsNeeded);
                // Each id goes through the same existence and membership checks and data
                // collection as the single export; the tip exceptions these throw are wrapped in
                // RuntimeException by the last catch.
                for(String id : arrIds) {
                    // 遍历每一个应用的ID，查询数据库中是否存在对应的应用
                    LowApp lowApp = exportLowAppMapper.selectByIdAndDelFlag(id);
                    // 如果应用不存在，则抛出异常，提示导出应用失败
                    if (null == lowApp) {
                        throw new JeecgBootBizTipException("导出应用失败，当前应用不存在或已被删除！");
                    }

                    // 获取当前登录用户
                    LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
                    // 调用应用角色服务，检查当前登录用户是否在应用中
                    List<LowAppAuthRole> userRoleList = lowAppAuthRoleService.getUserRoleList(sysUser.getId(), lowApp.getId());
                    if (CollectionUtil.isEmpty(userRoleList)) {
                        throw new JeecgBootBizTipException("导出应用失败，当前登录用户不在此应用中！");
                    }
                    // 导出
                    Map<String, Object> entityMap = collectAppData(lowApp.getId());
                    Map<String, Object> map = new LinkedHashMap<>(entityMap);
                    map.put("lowApp", lowApp);
                    // 将应用数据转换成json字符串并加密
                    String lowAppJson = CipherHelper.encrypt(JSON.toJSONString(map));

                    // 创建一个新的 ZIP 条目，并设置其名称为应用名称加上 ".qqy" 后缀
                    zos.putArchiveEntry(new ZipArchiveEntry( lowApp.getAppName() + ".qqy"));

                    // 初始化字节数组和流
                    byte[] bytes = null;
                        // 如果 JSON 字符串不为空，则将其转换为字节数组
                        if (lowAppJson != null) {
                            // A null ciphertext leaves both the bytes and the stream null, and the
                            // entry is closed with no content.
                            bytes = lowAppJson.getBytes();
                        }
                        InputStream is = null;
                        if (bytes != null) {
                            // 创建一个从字节数组创建的输入流
                            is = new ByteArrayInputStream(bytes);
                        }
                    try {
                        // 定义一个缓冲区，用于读取输入流的数据
                        byte[] buffer = new byte[1024];
                        // Copies the ciphertext into the current entry in 1024-byte chunks.
                        int r = 0;
                        if (is != null) {
                            // 循环从输入流中读取数据，直到读取完毕
                            while ((r = is.read(buffer)) != -1) {
                                // 将读取到的数据写入到输出流中，以 ZIP 条目的形式保存
                                zos.write(buffer, 0, r);
                            }
                        }
                    }finally {
                        // 关闭输入流
                        IoUtil.close(is);
                    }

                    // 关闭当前 ZIP 条目
                    zos.closeArchiveEntry();
                    // Flushes after each entry before the next app is collected.
                    zos.flush();
                }
                // 刷新响应缓冲区
                response.flushBuffer();
                // 关闭 ZIP 输出流
                zos.close();
            }
        } catch (IOException e) {
            // IO failures are printed and swallowed, so the caller sees a normal return; any other
            // exception is rethrown wrapped.
            e.printStackTrace();
        } catch (Exception e) {
            // 如果捕获到其他异常，则将其转换为 RuntimeException 抛出
            throw new RuntimeException(e);
        }
    }

    /**
     *
     * @param file 用户上传的文件，zip或qqy格式
     * @param tenantId 租户id
     * @param importAppKey
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void importBatchLowApp(MultipartFile file, String tenantId, String importAppKey) {
        // 上传文件的原始文件名
        String fileName = file.getOriginalFilename();
        // 文件后缀，初始为 null
        String fileSuffix = null;
        // 初始化文件后缀为空字符串
        fileSuffix = "";
        // 如果 fileName 不为空，则提取文件后缀
        if (fileName != null) {
            // The suffix is the text after the last dot, compared case-sensitively: report.v2.zip
            // gives zip and .qqy gives qqy, while a name with no dot is taken whole, so a file
            // named just zip counts as a zip; a null name leaves an empty suffix, which is
            // rejected.
            String[] nameParts = fileName.split("\\.");
            if (nameParts.length > 1) {
                // 取文件名中最后一个点后面的部分作为文件后缀
                fileSuffix = nameParts[nameParts.length-1];
            } else {
                fileSuffix = nameParts[0];
            }
        }
        // 如果 fileSuffix 为空或者不是 "zip" 或 "qqy"，则抛出异常
        if (oConvertUtils.isEmpty(fileSuffix) || !(fileSuffix.equals("zip") || fileSuffix.equals("qqy"))) {
            throw new JeecgBootBizTipException("请上传zip或者qqy后缀的文件");
        } else if("qqy".equals(fileSuffix)) {
            // A .qqy upload goes to importLowApp through a direct self-call, so it runs inside
            // this method's transaction rather than through the Spring proxy.
            importLowApp(file, tenantId, importAppKey);
        } else {
            // 使用 try-with-resources 确保资源自动关闭
            try (InputStream inputStream = file.getInputStream();
                 ZipInputStream zipInput = new ZipInputStream(inputStream, Charset.forName("GBK"))) {
                // GBK is the charset ZipInputStream uses for entry names that lack the zip UTF-8
                // flag; it affects names only, not entry content.
                ZipEntry entry;
                // 遍历 ZIP 文件中的每一个条目
                while ((entry = zipInput.getNextEntry()) != null) {
                    // 为当前条目创建一个新的字节数组输出流
                    ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
                    // 检查当前条目是否为目录
                    if (!entry.isDirectory()) {
                        // 如果不是目录，则读取条目数据到字节数组输出流
                        byte[] buffer = new byte[1024];
                        // Every non-directory entry, whatever its name, is read fully into memory
                        // and imported as one encrypted app payload within the shared transaction,
                        // so one failing entry rolls back every app imported before it.
                        int bytesRead;
                        // read returns -1 at the end of the entry, which also ends this loop.
                        while ((bytesRead = zipInput.read(buffer)) > 0) {
                            // 将读取到的数据写入到当前条目的字节数组输出流中
                            entryBytes.write(buffer, 0, bytesRead);
                        }
                        // 导入当前条目的应用数据
                        importAppData(entryBytes.toByteArray(), tenantId, importAppKey);
                    }
                    // 关闭当前条目
                    zipInput.closeEntry();
                }
            } catch (IOException e) {
                // 如果发生异常，移除记录并抛出异常
                RecordCache.removeRecords(importAppKey);
                // As in importLowApp, IO failures clear this key's progress records before being
                // rethrown as a tip error.
                throw new JeecgBootBizTipException(e);
            }
        }
    }
}

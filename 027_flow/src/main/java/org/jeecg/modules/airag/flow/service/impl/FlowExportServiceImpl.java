/*
 * Packs an AI flow and the model and MCP plugin records its nodes use into a Base64 file, and
 * unpacks such a file back into the database. On export, the design JSON's nodes are scanned for
 * model and plugin ids, the matching rows are loaded, and these rows go into a "flowCorrelation"
 * map next to the flow entity under "flowConfig". That map is serialised to JSON, UTF-8 encoded
 * and Base64 encoded. Import reads the uploaded file, decodes it and inserts the flow. It then
 * inserts only those model and plugin rows whose ids the mapper lookup does not return.
 */
package org.jeecg.modules.airag.flow.service.impl;

import cn.hutool.core.codec.Base64Decoder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.flow.entity.AiragFlow;
import org.jeecg.modules.airag.flow.mapper.AiragFlowMapper;
import org.jeecg.modules.airag.flow.service.IAiragFlowExportService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service("airagFlowExportServiceImpl")
@Slf4j
public class FlowExportServiceImpl implements IAiragFlowExportService {

    @Autowired
    AiragFlowMapper airagFlowMapper;

    /**
     * Builds the export payload and returns it as a Base64 string. A flow with an empty design, or
     * one without a "nodes" array, is exported with only "flowConfig" and no "flowCorrelation"
     * key.
     */
    @Override
    public String exportFlow(String flowId,Integer izExportAppKey) {
        AiragFlow airagFlow = airagFlowMapper.selectById(flowId);
        if(null==airagFlow){
            throw new JeecgBootBizTipException("AI流程实例未找到！");
        }
        String design = airagFlow.getDesign();
        Map resultMap = new HashMap<>();
        if(oConvertUtils.isNotEmpty(design)){
            JSONObject flowObject = JSONObject.parseObject(design);
            if(flowObject.containsKey("nodes")){
                JSONArray nodeArray= flowObject.getJSONArray("nodes");
                // Node ids gathered here decide which model and MCP rows travel with the flow, so
                // import can recreate them in another system.
                Map map=buildFlowCorrelation(nodeArray,izExportAppKey);
                resultMap.put("flowCorrelation",map);
            }
        }
        resultMap.put("flowConfig",airagFlow);
        String jsonString = JSON.toJSONString(resultMap);
        byte[] arr = null;
        try {
            // UTF-8 is a charset every JVM must support, so this catch exists only because the
            // String-name overload declares the checked exception.
            arr = jsonString.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new JeecgBootBizTipException("导出失败："+e.getMessage());
        }
        return Base64.encodeBase64String(arr);
    }

    /**
     * Walks every node and sends the options of "llm", "knowledge" and "classifier" nodes to
     * collectResourceIds. Nodes of other types, nodes without "properties" and properties without
     * "options" add nothing. Each id list and its fetched rows are put in the result only when the
     * list is non-empty. A flow with no models therefore has no "modeIdList" or "modeData" keys,
     * and import skips that part.
     */
    private Map<String, Object>  buildFlowCorrelation(JSONArray nodeArray,Integer izExportAppKey) {
        List<String> modeIdList = new ArrayList<>();
        List<String> pluginIdList = new ArrayList<>();
        for (int i=0;i<nodeArray.size();i++){
            JSONObject jsonObject=nodeArray.getJSONObject(i);
            if(null!=jsonObject&&jsonObject.containsKey("properties")){
                String type= jsonObject.getString("type");
                JSONObject propertiesObject=jsonObject.getJSONObject("properties");
                if(propertiesObject.containsKey("options")){
                    JSONObject optionsObject=propertiesObject.getJSONObject("options");
                    if("llm".equals(type)||"knowledge".equals(type)){
                        collectResourceIds(optionsObject, modeIdList, pluginIdList);
                    }
                    if("classifier".equals(type)){
                        collectResourceIds(optionsObject, modeIdList, pluginIdList);
                    }
                }
            }
        }
        Map resultMap = new HashMap();
        if(!CollectionUtils.isEmpty(modeIdList)){
            List<Map<String, Object>> modeData =airagFlowMapper.selectModelByIds(modeIdList);
            if(!CollectionUtils.isEmpty(modeData)){
                // izExportAppKey =0 不导出AppKey
                if(CommonConstant.STATUS_0_INT.equals(izExportAppKey)){
                    modeData.forEach(item->{
                        item.put("credential","");
                    });
                }
            }
            resultMap.put("modeIdList", modeIdList);
            resultMap.put("modeData", modeData);
        }
        if(!CollectionUtils.isEmpty(pluginIdList)){
            List<Map<String, Object>> mcpData = airagFlowMapper.selectMcpByIds(pluginIdList);
            resultMap.put("mcpData", mcpData);
            resultMap.put("pluginIdList", pluginIdList);
        }
        return resultMap;
    }

    /**
     * Appends the model's modeId and each plugin's pluginId when they are non-empty. Ids are not
     * de-duplicated: two llm nodes using the same model add its id twice.
     */
    private void collectResourceIds(JSONObject optionsObject, List<String> modeIdList, List<String> pluginIdList) {
        if (optionsObject.containsKey("model")) {
            //模型ID
            String modeId = optionsObject.getJSONObject("model").getString("modeId");
            if (oConvertUtils.isNotEmpty(modeId)) {
                modeIdList.add(modeId);
            }
        }
        if (optionsObject.containsKey("plugins")) {
            //mcpId
            JSONArray pluginsArray = optionsObject.getJSONArray("plugins");
            for (int i=0;i<pluginsArray.size();i++){
                JSONObject pluginObject=pluginsArray.getJSONObject(i);
                String pluginId=pluginObject.getString("pluginId");
                if (oConvertUtils.isNotEmpty(pluginId)) {
                    pluginIdList.add(pluginId);
                }
            }
        }
    }

    /**
     * Only the extension is checked before decoding. Any IOException while reading is logged and
     * rethrown as a business tip exception, which the rollbackFor setting covers.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void importFlow(MultipartFile file, String tenantId) {
        String originalFilename = file.getOriginalFilename();
        String suffix = FilenameUtils.getExtension(originalFilename);
        if (null != originalFilename) {
            // The comparison is case-sensitive, so "flow.JEECGAI" is rejected as well as any other
            // extension.
            if (!"jeecgai".equals(suffix)) {
                throw new JeecgBootBizTipException("请上传jeecgai文件");
            }
            try {
                InputStream inputStream = file.getInputStream();
                String content = readStream(inputStream);
                // An empty file imports nothing and raises no error.
                if (oConvertUtils.isNotEmpty(content)) {
                    String flow = Base64Decoder.decodeStr(content, Charset.forName("utf-8"));
                    importFlowData(flow,tenantId);
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                throw new JeecgBootBizTipException("导入失败:"+e.getMessage());
            }
        } else {
            throw new JeecgBootBizTipException("请上传jeecgai文件");
        }
    }

    /**
     * Needs a logged-in Shiro subject, because the username stamps every inserted row. The
     * flow-exists check runs before any model or plugin import, so a duplicate flow id aborts the
     * whole import.
     */
    private void importFlowData(String flow,String tenantId) {
        if(oConvertUtils.isNotEmpty(flow)){
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            JSONObject flowObject = JSONObject.parseObject(flow);
            if(flowObject.containsKey("flowConfig")){
                JSONObject flowConfigObject = flowObject.getJSONObject("flowConfig");
                String flowId = flowConfigObject.getString("id");
                AiragFlow airagFlow = airagFlowMapper.selectById(flowId);
                if(null!=airagFlow){
                    throw new JeecgBootBizTipException("插入失败，该流程已存在！");
                }
                // Round-trips the exported JSON into the entity, keeping its original id. Creation
                // audit fields are then set to the importing user and tenant, and the update
                // fields are cleared.
                AiragFlow aiFlow = JSONObject.parseObject(flowConfigObject.toJSONString(), AiragFlow.class);
                aiFlow.setCreateTime(new Date());
                aiFlow.setUpdateTime(null);
                aiFlow.setUpdateBy(null);
                aiFlow.setTenantId(tenantId);
                aiFlow.setCreateBy(sysUser.getUsername());
                airagFlowMapper.insert(aiFlow);
            }
            // Models and plugins are imported even when "flowConfig" is missing from the file.
            if(flowObject.containsKey("flowCorrelation")){
                JSONObject flowCorrelationObject = flowObject.getJSONObject("flowCorrelation");
                if(flowCorrelationObject.containsKey("modeData")){
                    importModelData(flowCorrelationObject,tenantId,sysUser.getUsername());
                }
                if(flowCorrelationObject.containsKey("mcpData")){
                    importMcpData(flowCorrelationObject,tenantId,sysUser.getUsername());
                }
            }
        }
    }

    /**
     * 插入mcp数据
     * @param jsonObject
     * @param tenantId
     * @param username
     */
    private void importMcpData(JSONObject jsonObject, String tenantId, String username) {
        // Both the id list and the rows are needed: the ids drive the lookup and the rows are what
        // gets inserted.
        if(!jsonObject.containsKey("pluginIdList") || !jsonObject.containsKey("mcpData")){
            return;
        }
        //MCP数据
        JSONArray mcpData = jsonObject.getJSONArray("mcpData");
        if(oConvertUtils.isEmpty(mcpData)){
            return;
        }
        //MCP数据ID
        List<String> pluginIds = (List<String>)jsonObject.getObject("pluginIdList", List.class);
        // Rows whose id is in this returned list are skipped by buildImportRecords.
        List<String> pluginIdList = airagFlowMapper.getMcpIdsByIds(pluginIds);
        //mcp数据
        List<JSONObject> pluginDataList = buildImportRecords(pluginIdList,mcpData,tenantId,username);
        if(CollectionUtils.isEmpty(pluginDataList)){
            return;
        }
        try {
            //批量插入
            airagFlowMapper.insertBatchMcp(pluginDataList);
        } catch (Exception e) {
            log.error("ai模型配置批量插入失败，原因：" + e.getMessage(), e);
        }
    }

    /**
     * 插入模型数据
     * @param jsonObject
     * @param tenantId
     * @param username
     */
    private void importModelData(JSONObject jsonObject,String tenantId,String username) {
        if(!jsonObject.containsKey("modeIdList") || !jsonObject.containsKey("modeData")){
            return;
        }
        //模型数据
        JSONArray modeData = jsonObject.getJSONArray("modeData");
        if(CollectionUtils.isEmpty(modeData)){
            return;
        }
        // An empty id list means nothing is looked up or inserted, even when rows are present.
        List<String> modeList =(List<String>) jsonObject.getObject("modeIdList",List.class);
        if(CollectionUtils.isEmpty(modeList)){
            return;
        }
        //模型ID
        List<String> modeIdList = airagFlowMapper.getModelIdsByIds(modeList);
        List<JSONObject> modelDataList = buildImportRecords(modeIdList, modeData, tenantId, username);
        if(CollectionUtils.isEmpty(modelDataList)){
            return;
        }
        try {
            //批量插入
            airagFlowMapper.insertBatchModel(modelDataList);
        } catch (Exception e) {
            log.error("ai模型配置批量插入失败，原因：" + e.getMessage(), e);
        }
    }

    /**
     * 过滤重复忽数据
     * @param idList 数据ID
     * @param importData 导入数据
     * @return 返回排除重复数据的集合
     */
    private List<JSONObject> buildImportRecords(List<String> idList, JSONArray importData, String tenantId, String username) {
        List<JSONObject> modelDataList = new ArrayList<>();
        for (int i = 0; i < importData.size(); i++) {
            Object item = importData.get(i);
            if (item == null) {
                continue;
            }
            JSONObject obj = item instanceof JSONObject
                    ? (JSONObject) item
                    : JSONObject.parseObject(JSONObject.toJSONString(item));
            String id = obj.getString("id");
            //过滤重复忽数据
            if (idList.contains(id)) {
                continue;
            }
            obj.put("create_time", new Date());
            obj.put("create_by", username);
            obj.put("tenant_id", tenantId);
            modelDataList.add(obj);
        }
        return modelDataList;
    }

    /**
     * Lines are joined with no separator, so Base64 text wrapped over several lines becomes one
     * continuous string before decoding. A read error is logged and yields "", which importFlow
     * treats as an empty file.
     */
    public String readStream(InputStream stream ){
        BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line = "";
        StringBuilder responseStrBuilder = new StringBuilder();
        try {
            while ((line = br.readLine()) != null) {
                responseStrBuilder.append(line);
            }
            stream.close();
        } catch (IOException e) {
            log.error(e.getMessage(),e);
            return "";
        }
        return responseStrBuilder.toString();
    }
}

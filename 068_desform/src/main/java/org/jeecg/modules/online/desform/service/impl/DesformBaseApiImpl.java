/*
 * Exposes design-form operations behind IDesformBaseApi by delegating to the form, data,
 * list-view, button, chart-config, OA, translation and drag-page services. Around those calls it
 * only converts, splits and remaps data. Record reads copy entity properties into
 * DesignFormDataVo, and comma-separated id strings are split before batch lookups or deletes. The
 * low-code app copy methods read the old-to-new mappings carried by a LowAppCopyMenu (form codes,
 * ids, process ids, dict codes, tenant) and apply them to form JSON, list buttons and chart
 * configs. deleteDesignFormForAppCopy removes a copied form again. Most collaborators are injected
 * lazily.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.dto.DragRelIdsDTO;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.drag.api.IDragBaseApi;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.translate.DesformTranslateService;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.DesignFormListChartConfig;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListChartConfigService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.service.oa.OaSignService;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service("desformBaseApiImpl")
public class DesformBaseApiImpl implements IDesformBaseApi {
    
    @Lazy
    @Autowired
    IDesignFormService designFormService;
    @Lazy
    @Autowired
    IDesignFormDataService dataService;
    @Lazy
    @Autowired
    IDesignFormListViewService designFormListViewService;
	@Lazy
	@Autowired
	OaSignService oaSignService;
    @Lazy
    @Autowired
    IDragBaseApi dragBaseApi;
    
    @Autowired
    IDesignFormListViewButtonService designFormListViewButtonService;
    @Autowired
    IDesignFormListChartConfigService designFormListChartConfigService;
    @Lazy
    @Autowired
    DesformTranslateService translService;

    /**
     * Returns an empty VO rather than null when no record matches, so callers must inspect its
     * fields to detect a missing record.
     */
    @Override
    public DesignFormDataVo getDataById(String desformCode, String id) {
        DesignFormData data = dataService.getById(desformCode, id);
        DesignFormDataVo vo = new DesignFormDataVo();
        if(data!=null) {
            BeanUtils.copyProperties(data, vo);
        }
        return vo;
    }

    /**
     * 查询表单指定字段数据
     *
     * @param desformCode
     * @param dataId
     * @param fieldNames
     * @return
     */
    @Override
    public JSONObject getFieldDataById(String desformCode, String dataId, Collection<String> fieldNames) {
        return dataService.getFieldDataById(desformCode,dataId,fieldNames);
    }

    /**
     * The record is wrapped in a one-element list because the translation and link-field calls
     * take lists. The VO is copied from that list entry only after both calls have run. A missing
     * record skips the copy and yields an empty VO.
     */
    @Override
    public DesignFormDataVo getTranslateDataById(String desformCode, String id) {
        DesignFormData data = dataService.getById(desformCode, id);
        List<DesignFormData> listDesignFormData = new ArrayList<>();
        DesignForm designForm = designFormService.getByCode(desformCode);
        listDesignFormData.add(data);
        translService.translateData(designForm, listDesignFormData);
        dataService.queryLinkFieldData(designForm,listDesignFormData,true);
        DesignFormDataVo vo = new DesignFormDataVo();
        if(data!=null) {
            BeanUtils.copyProperties(listDesignFormData.get(0), vo);
        }
        return vo;
    }

    @Override
    public List<DesignFormDataVo> getDataByIds(String desformCode, String ids) {
        // Splits on commas with no trimming: "a,b" gives ["a","b"], while "a, b" keeps the leading
        // space in " b".
        List<String> idList = Arrays.asList(ids.split(","));
        List<DesignFormData> dataList = dataService.getByIds(desformCode, idList);
        List<DesignFormDataVo> voList = new ArrayList<>(dataList.size());
        for (DesignFormData data : dataList) {
            DesignFormDataVo vo = new DesignFormDataVo();
            BeanUtils.copyProperties(data, vo);
            voList.add(vo);
        }
        return voList;
    }

    /**
     * The id and code are set after construction so the update is keyed by the method arguments.
     */
    @Override
    public boolean updateDataById(String desformCode, String id, JSONObject jsonData) {
        DesignFormData data = new DesignFormData(desformCode, jsonData);
        data.setId(id);
        data.setDesformCode(desformCode);
        return dataService.updateById(data);
    }

    @Override
    public boolean deleteDataById(String desformCode, String ids) {
        // Same comma split as getDataByIds, so ids with spaces around commas keep those spaces.
        List<String> idList = Arrays.asList(ids.split(","));
        return dataService.removeBatchByIds(desformCode, idList);
    }

    @Override
    public JSONObject translateListDataByJsonArray(String desformCode, JSONArray dataList) {
        // Passing null for onlyFields selects full translation of every field.
        return translateListDataByJsonArray2(desformCode, null, dataList);
    }

    /**
     * Each JSON row is wrapped in a DesignFormData for the translation service. An unknown form
     * code throws before any row is built. onlyFields such as "a,b,a" becomes the set {a,b}, so
     * translation is limited to those fields. Link-field data is queried after translation. The
     * method returns the translation service's result, not the row list.
     */
    @Override
    public JSONObject translateListDataByJsonArray2(String desformCode, String onlyFields, JSONArray dataList) {
        DesignForm designForm = designFormService.getByCode(desformCode);
        if(designForm == null) {
            throw new JeecgBootException(desformCode + " 不存在");
        }
        List<DesignFormData> data = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject jsonObject = dataList.getJSONObject(i);
            DesignFormData designFormData = new DesignFormData(desformCode, jsonObject);
            data.add(designFormData);
        }
        JSONObject translated;
        if(oConvertUtils.isNotEmpty(onlyFields)) {
            Set<String> fieldSet = new HashSet<>(Arrays.asList(onlyFields.split(",")));
            translated = translService.translateFields(designForm, data, fieldSet);
        } else {
            translated = translService.translateData(designForm, data);
        }
        dataService.queryLinkFieldData(designForm,data,true);
        return translated;
    }

    @Override
    public boolean deleteDesignForm(String designFormCode){
        return designFormService.deleteAll(designFormCode);
    }

    /*******************************低代码应用相关***********************************/

    @Override
    public boolean realDeleteDesignForm(String desformCode) {
        return designFormService.realDeleteAll(desformCode);
    }
    
    @Override
    public LowAppCopyMenu copyDesignForm(LowAppCopyMenu lowAppCopyMenu) {
        return designFormService.copyDesignForm(lowAppCopyMenu);
    }
    
    /**
     * Iterates the new codes, which are the mapping's values, and skips empty ones. Each remaining
     * form's JSON is rewritten using the form-code, app-id and dict-code mappings together. A null
     * or empty mapping does nothing.
     */
    @Override
    public void updateDesignFormJson(LowAppCopyMenu lowAppCopyMenu) {
        Map<String,String> formCodeMapping = lowAppCopyMenu.getFormCodeMapping();
        if(formCodeMapping!=null && formCodeMapping.size()>0) {
            for (String code : formCodeMapping.values()) {
                if(oConvertUtils.isEmpty(code)) {
                    continue;
                }
                designFormService.updateDesignFormJson(code, formCodeMapping, lowAppCopyMenu.getAppIdMapping(),lowAppCopyMenu.getDictCodeMapping());
            }
        }
    }

    @Override
    public void coverDesignForm(LowAppCopyMenu lowAppCopyMenu) {
        designFormService.coverDesignForm(lowAppCopyMenu);
    }
    
    @Override
    public List<JSONObject> getViewListByCode(String desformCode) {
        return designFormListViewService.getAllView(desformCode);
    }
    
    /**
     * 复制低代码应用菜单时，修改工作流icon按钮processId
     * @param lowAppCopyMenu
     */
    @Override
    public void updateLowAppButtonProcessId(LowAppCopyMenu lowAppCopyMenu) {
        List<String> designFormCodeList = lowAppCopyMenu.getDesignFormCodeList();
        if(designFormCodeList.size()>0) {
            //key=原流程id  value=新流程id
            Map<String,String> processIdMap = lowAppCopyMenu.getProcessIdMapping();
            List<ButtonInfo> list = designFormListViewButtonService.queryButtonByCode(designFormCodeList);
            if(list!=null && list.size()>0) {
                for(ButtonInfo info : list) {
                    String processId = info.getProcessId();
                    if(oConvertUtils.isEmpty(processId)) {
                        continue;
                    }
                    String newProcessId = processIdMap.get(processId);
                    if(oConvertUtils.isNotEmpty(newProcessId)) {
                        designFormListViewButtonService.updateProcessId(info.getId(),newProcessId);
                    }
                }
            }
        }
    }
    
    /**
     * 复制列表图表
     * @param lowAppCopyMenu
     */
    @Override
    public void copyLowAppChart(LowAppCopyMenu lowAppCopyMenu) {
        Map<String,String> formCodeMap = lowAppCopyMenu.getFormCodeMapping();
        Map<String,String> formIdMap = lowAppCopyMenu.getFormIdMapping();
        Map<String,String> dragIdMap = lowAppCopyMenu.getDragIdMapping();
        Map<String,String> viewIdMap = lowAppCopyMenu.getViewIdMapping();
        Map<String,String> processIdMap = lowAppCopyMenu.getProcessIdMapping();
        Map<String,String> dictCodeMapping = lowAppCopyMenu.getDictCodeMapping();
        List<String> oldCodeList = new ArrayList<>(formCodeMap.keySet());
        
        if(oldCodeList!=null && oldCodeList.size()>0) {
            List<DesignFormListChartConfig> list = designFormListChartConfigService.queryChartListByFormCode(oldCodeList);
            if(list!=null && list.size()>0) {
                List<DesignFormListChartConfig> saveList = new ArrayList<>();
                for(DesignFormListChartConfig config : list) {
                    DesignFormListChartConfig configCopy = new DesignFormListChartConfig();
                    BeanUtils.copyProperties(config,configCopy);
                    // Clearing the id keeps the copy from being saved under the original's id. The
                    // copy also gets a fresh creation time.
                    configCopy.setId(null);
                    configCopy.setCreateTime(new Date());
                    String code = config.getDesignFormCode();
                    String newCode = formCodeMap.get(code);
                    // A code absent from the mapping leaves the copy on the original form code.
                    if(newCode!=null) {
                        configCopy.setDesignFormCode(newCode);
                    }
                    
                    String id = config.getChartId();
                    // All the mappings and the tenant id travel with the chart id, so the copied
                    // page can have its own references remapped as well.
                    DragRelIdsDTO dragRelIdsDTO = new DragRelIdsDTO(id,formCodeMap,formIdMap,dragIdMap,viewIdMap,processIdMap,dictCodeMapping);
                    dragRelIdsDTO.setTenantId(lowAppCopyMenu.getTenantId());
                    String newChartId = dragBaseApi.copyPageCrossApp(dragRelIdsDTO);
                    configCopy.setChartId(newChartId);
                    saveList.add(configCopy);
                }
                designFormListChartConfigService.batchSave(saveList);
            }
        }
    }
    
    /**
     * 复制低代码应用菜单-> 回滚(删除设计器配置)
     * @param menuUrl 表单编码
     * @param deleteMongo 是否删除mongodb
     */
    @Override
    public void deleteDesignFormForAppCopy(String menuUrl, Boolean deleteMongo) {
        DesignForm form = designFormService.getByCode(menuUrl);
        if(form==null) {
            form = designFormService.getByIdCache(menuUrl);
        }
        if(form==null) {
            return;
        }
        designFormService.removeById(form.getId());
        // The list-view config is removed by the form's stored code, which may differ from menuUrl
        // when the id lookup matched.
        if(deleteMongo) {
            designFormListViewService.deleteDesignFormMongoConfig(form.getDesformCode());
        }
    }

    /**
     * 批量禁用被复制表单的其他租户的功能
     * @param copyMenu
     */
    @Override
    public void batchDisabledOtherTenantLinkRecords(LowAppCopyMenu copyMenu) {
        // An empty tenant id or tenant 0 skips the whole operation.
        if(oConvertUtils.isEmpty(copyMenu.getTenantId()) || Integer.valueOf(0).equals(copyMenu.getTenantId())) {
            return;
        }
        Map<String,String> formCodeMapping = copyMenu.getFormCodeMapping();
        if(formCodeMapping!=null && formCodeMapping.size()>0) {
            for (String code : formCodeMapping.values()) {
                // 根据租户id禁用其他租户的关联记录
                designFormService.disabledOtherTenantLinkRecords(code, copyMenu.getTenantId());
            }
        }

    }

    /**
     * 获取指定用户一定时间范围内的请假信息
     *
     * @param usernames      用户名
     * @param rangeBeginTime 时间范围开始
     * @param rangeEndTime   时间范围结束
     * @param bizStatus      业务状态
     */
	@Override
	public List<JSONObject> oaQueryUsersLeaveListByRange(String usernames, String rangeBeginTime, String rangeEndTime, String bizStatus) {
		List<?> list = oaSignService.queryOaLeaveModels(usernames, rangeBeginTime, rangeEndTime, bizStatus);
		if(list == null){
			return Collections.emptyList();
		}
		return list.stream().map(JSON::toJSONString).map(JSON::parseObject).toList();
	}

    /**
     * 根据在线表单数据id查询对应的表单设计器数据id
     *
     * @param cgformCode     表单code
     * @param onlineDataIds  在线表单数据id：用,隔开
     */
    @Override
    public Map<String, String> queryDesformDataIdByOnlineDataId(String cgformCode, String onlineDataIds) {
        // Empty input returns a new empty mutable map without calling the OA service.
        if(oConvertUtils.isEmpty(onlineDataIds)){
            return new HashMap<>();
        }
        // Blank entries are dropped and duplicates collapse: "a,,a,b" becomes {a,b}.
        Set<String> onlineDataIdList = Arrays.stream(onlineDataIds.split(",")).filter(oConvertUtils::isNotEmpty).collect(Collectors.toSet());
        return oaSignService.mapDesformDataIds(cgformCode, onlineDataIdList);
    }
}

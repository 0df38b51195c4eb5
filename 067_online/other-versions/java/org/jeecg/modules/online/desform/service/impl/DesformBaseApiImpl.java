/*
 * Bridges an external desform API to the local form-definition and form-data services, plus
 * list-view, button and chart-config services. Record methods look up rows by form code and copy
 * their properties into DesignFormDataVo objects; multi-id methods take one comma-separated string
 * and split it before delegating. The app-copy methods read the mappings carried by
 * LowAppCopyMenu, where keys are source values and values are their copies (form codes, form ids,
 * page ids, view ids, process ids, dictionary codes). They use them to rewrite copied form JSON,
 * button process ids and chart configs. No state is kept between calls beyond the injected
 * services.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jeecg.common.api.dto.DragRelIdsDTO;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.drag.api.IDragBaseApi;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.DesignFormListChartConfig;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListChartConfigService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("desformBaseApiImpl")
public class DesformBaseApiImpl implements IDesformBaseApi {

    private static final Logger log = LoggerFactory.getLogger(DesformBaseApiImpl.class);

    @Autowired
    IDesignFormService designFormService;
    @Autowired
    IDesignFormDataService dataService;
    @Lazy
    @Autowired
    IDesignFormListViewService designFormListViewService;
    @Lazy
    @Autowired
    IDragBaseApi dragBaseApi;
    @Autowired
    IDesignFormListViewButtonService designFormListViewButtonService;

    @Autowired
    IDesignFormListChartConfigService designFormListChartConfigService;

    /**
     * When no record matches, an empty vo is returned instead of null, so callers must check its
     * fields rather than the reference.
     */
    @Override
    public DesignFormDataVo getDataById(String desFormCode, String id) {
        DesignFormData data = dataService.getById(desFormCode, id);
        DesignFormDataVo vo = new DesignFormDataVo();
        if (data != null) {
            BeanUtils.copyProperties(data, vo);
        }
        return vo;
    }

    /**
     * The record is wrapped in a one-element list because translation only has a list form. The vo
     * is copied from element 0 after translateListData runs, so it reflects any changes that call
     * made to that object. The list is built and translated before the null check, so a missing
     * record still reaches translateListData as a null element.
     */
    @Override
    public DesignFormDataVo getTranslateDataById(String desFormCode, String id) {
        DesignFormData data = dataService.getById(desFormCode, id);
        List<DesignFormData> listDesignFormData = new ArrayList<>();
        DesignForm designForm = designFormService.getByCode(desFormCode);
        listDesignFormData.add(data);
        dataService.translateListData(designForm, listDesignFormData);
        DesignFormDataVo vo = new DesignFormDataVo();
        if (data != null) {
           BeanUtils.copyProperties(listDesignFormData.get(0), vo);
        }
        return vo;
    }

    @Override
    public List<DesignFormDataVo> getDataByIds(String desFormCode, String ids) {
        // For example, "a,b" becomes ["a", "b"], while an empty string becomes a single empty id
        // [""]; Arrays.asList yields a fixed-size list.
        List<String> idList = Arrays.asList(ids.split(","));
        List<DesignFormData> dataList = dataService.getByIds(desFormCode, idList);
        // Presized to the number of fetched records, which can be fewer than the ids requested
        // when some are not found.
        List<DesignFormDataVo> voList = new ArrayList<>(dataList.size());
        for (DesignFormData data : dataList) {
            DesignFormDataVo vo = new DesignFormDataVo();
            BeanUtils.copyProperties(data, vo);
            voList.add(vo);
        }
        return voList;
    }

    @Override
    public boolean updateDataById(String desFormCode, String id, JSONObject jsonData) {
        // The id is set after construction, and the code is set again explicitly, so updateById
        // receives both the target row and its form.
        DesignFormData data = new DesignFormData(desFormCode, jsonData);
        data.setId(id);
        data.setDesformCode(desFormCode);
        return dataService.updateById(data);
    }

    @Override
    public boolean deleteDataById(String desFormCode, String ids) {
        // Same comma splitting as getDataByIds; the result is the service's single boolean for the
        // whole batch.
        List<String> idList = Arrays.asList(ids.split(","));
        return dataService.removeBatchByIds(desFormCode, idList);
    }

    @Override
    public JSONObject translateListDataByJsonArray(String desFormCode, JSONArray jsonArray) {
        DesignForm designForm = designFormService.getByCode(desFormCode);
        // Fails fast on an unknown code, since translation needs the form definition.
        if (designForm == null) {
            throw new JeecgBootException(desFormCode + " 不存在");
        }

        List<DesignFormData> data = new ArrayList<>();
        // Each JSON element is wrapped as a DesignFormData under the same form code without being
        // saved; only the translated JSONObject is returned.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            DesignFormData designFormData = new DesignFormData(desFormCode, jsonObject);
            data.add(designFormData);
        }
        return dataService.translateListData(designForm, data);
    }
    @Override
    public boolean deleteDesignForm(String code) {
        return designFormService.deleteAll(code);
    }

    @Override
    public LowAppCopyMenu copyDesignForm(LowAppCopyMenu copyMenu) {
        return designFormService.copyDesignForm(copyMenu);
    }

    @Override
    public void updateDesignFormJson(LowAppCopyMenu copyMenu) {
        Map<String, String> formCodeMapping = copyMenu.getFormCodeMapping();
        // A null or empty mapping does nothing. Otherwise each copied (new) form code is rewritten
        // with both the form-code and dictionary-code mappings, so references to other copied
        // forms also point to their new codes.
        if (formCodeMapping != null && formCodeMapping.size() > 0) {
            for (String code : formCodeMapping.values()) {
                designFormService.updateDesignFormJson(code, formCodeMapping, copyMenu.getDictCodeMapping());
            }
        }
    }

    @Override
    public void coverDesignForm(LowAppCopyMenu copyMenu) {
        designFormService.coverDesignForm(copyMenu);
    }

    @Override
    public List<JSONObject> getViewListByCode(String desformCode) {
        return designFormListViewService.getAllView(desformCode);
    }

    @Override
    public void updateLowAppButtonProcessId(LowAppCopyMenu lowAppCopyMenu) {
        //复制的表单code列表
        List<String> designFormCodeList =  lowAppCopyMenu.getDesignFormCodeList();
        // getDesignFormCodeList must not be null. Buttons are loaded for all copied forms in one
        // query.
        if (designFormCodeList.size() > 0) {
            //新老流程id映射关系
            Map<String, String> processIdMap = lowAppCopyMenu.getProcessIdMapping();
            List<ButtonInfo> list = designFormListViewButtonService.queryButtonByCode(designFormCodeList);
            if (list != null && list.size() > 0) {
                for (ButtonInfo info : list) {
                    String processId = info.getProcessId();
                    // A button is updated only if it has a process id and that id has a mapping
                    // entry; buttons without a mapped process are left unchanged. The process-id
                    // mapping must be non-null whenever some button has a process id.
                    if (oConvertUtils.isEmpty(processId)) {
                        continue;
                    }
                    String newProcessId = processIdMap.get(processId);
                    if (oConvertUtils.isNotEmpty(newProcessId)) {
                        designFormListViewButtonService.updateProcessId(info.getId(), newProcessId);
                    }
                }
            }
        }

    }

    @Override
    public void copyLowAppChart(LowAppCopyMenu lowAppCopyMenu){
        //表单老code和新code
        Map<String, String> formCodeMap = lowAppCopyMenu.getFormCodeMapping();
        //表单新id和旧id
        Map<String, String> formIdMap = lowAppCopyMenu.getFormIdMapping();
        //drag页面id
        Map<String ,String> dragIdMap = lowAppCopyMenu.getDragIdMapping();
        //列表视图id
        Map<String ,String> viewIdMap = lowAppCopyMenu.getViewIdMapping();
        //流程id
        Map<String ,String> processIdMap = lowAppCopyMenu.getProcessIdMapping();
        //字典
        Map<String ,String> dictCodeMapping = lowAppCopyMenu.getDictCodeMapping();

        // Charts are looked up by the source form codes, the mapping's keys. formCodeMap must not
        // be null, or this throws.
        List<String> oldCodeList =  new ArrayList<>(formCodeMap.keySet());
        if (oldCodeList != null && oldCodeList.size() > 0) {
            List<DesignFormListChartConfig> list = designFormListChartConfigService.queryChartListByFormCode(oldCodeList);
            if (list != null && list.size() > 0) {
                List<DesignFormListChartConfig> saveList = new ArrayList<>();
                for (DesignFormListChartConfig config : list) {
                    DesignFormListChartConfig temp = new DesignFormListChartConfig();
                    BeanUtils.copyProperties(config, temp);
                    // The copy gets a null id and a fresh create time, so the source config is
                    // left unchanged and the copy does not reuse the source id.
                    temp.setId(null);
                    temp.setCreateTime(new Date());
                    String code = config.getDesignFormCode();
                    String newCode = formCodeMap.get(code);
                    // A chart whose form code has no mapping keeps the source code.
                    if (newCode != null) {
                        temp.setDesignFormCode(newCode);
                    }
                    String id = config.getChartId();
                    //获取新报表id
                    DragRelIdsDTO dragRelIdsDTO = new DragRelIdsDTO(id,formCodeMap, formIdMap, dragIdMap, viewIdMap, processIdMap,dictCodeMapping);
                    dragRelIdsDTO.setTenantId(lowAppCopyMenu.getTenantId());
                    // The chart page itself is copied across apps using every mapping and the
                    // copy's tenant, and the copy config points at the new page id.
                    String newChartId = dragBaseApi.copyPageCrossApp(dragRelIdsDTO);
                    temp.setChartId(newChartId);
                    saveList.add(temp);
                }
                // All copies are saved together after the loop, so a failure in any page copy
                // means none of the configs are saved.
                designFormListChartConfigService.batchSave(saveList);
            }
        }

    }

    @Override
    public void deleteDesignFormForAppCopy(String formCode, Boolean deleteMongo) {
        // formCode may hold either a form code or a form id; the id lookup is the fallback, and
        // finding neither is a silent no-op.
        DesignForm form = designFormService.getByCode(formCode);
        if(form==null){
            //按code查不到时按ID查询
            form = designFormService.getByIdCache(formCode);
        }
        if(form==null){
            return;
        }
        //删除表单
        designFormService.removeById(form.getId());
        if (deleteMongo) {
            // The form's stored code is used here, so this also works when the form was found by
            // id. deleteMongo is unboxed, so it must not be null.
            designFormListViewService.deleteDesignFormMongoConfig(form.getDesformCode());
        }
    }

    @Override
    public void batchDisabledOtherTenantLinkRecords(LowAppCopyMenu copyMenu) {
        // A tenant id that is empty or 0 skips the whole step.
        if (oConvertUtils.isEmpty(copyMenu.getTenantId()) || Integer.valueOf(0).equals(copyMenu.getTenantId())) {
            return;
        }
        Map<String, String> formCodeMapping = copyMenu.getFormCodeMapping();
        if (formCodeMapping != null && formCodeMapping.size() > 0) {
            // Runs once per copied (new) form code, with the copy's tenant id.
            for (String code : formCodeMapping.values()) {
                designFormService.disabledOtherTenantLinkRecords(code, copyMenu.getTenantId());
            }
        }
    }
}

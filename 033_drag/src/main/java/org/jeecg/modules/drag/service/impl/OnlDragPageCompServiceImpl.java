/*
 * Stores the component configurations of drag-built pages, mostly by passing calls through to
 * OnlDragPageCompDao. A page's template is a JSON array whose items point at component rows
 * through pageCompId. Deleting a component therefore also drops the matching item from the owning
 * page's template, saves the page and evicts that page's cache entry. createDefChart clones two
 * fixed template components into new rows bound to a form. replaceConfigValue rewrites ids inside
 * a component's nested config through caller-supplied old-to-new maps before saving the row.
 */
package org.jeecg.modules.drag.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.dao.OnlDragPageCompDao;
import org.jeecg.modules.drag.dao.OnlDragPageDao;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.service.IOnlDragPageCompService;
import org.jeecg.modules.drag.util.IdGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description 页面组件配置相关服务
 */
@Service(value = "onlDragPageCompServiceImpl")
public class OnlDragPageCompServiceImpl implements IOnlDragPageCompService {
    private static final Logger log = LoggerFactory.getLogger(OnlDragPageCompServiceImpl.class);

    @Autowired
    private OnlDragPageCompDao onlDragPageCompDao;
    @Autowired
    private OnlDragPageDao onlDragPageDao;

    @Override
    public void addOnlPageComp(OnlDragPageComp onlDragPageComp) {
        onlDragPageCompDao.insert(onlDragPageComp);
    }

    /**
     * Runs in one transaction, so the component row delete and the page template update commit or
     * roll back together. The cache entry evicted is keyed by the argument's pageId, so callers
     * must fill both pageId and id.
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "drag:cache:page", key = "#onlDragPageComp.pageId")
    @Override
    public void deleteOnlPageComp(OnlDragPageComp onlDragPageComp) {
        // A null argument does nothing. Otherwise the owning page is loaded by pageId and its
        // template parsed as an array, so the page must exist and hold a template.
        if (onlDragPageComp != null) {
            OnlDragPage onlDragPage = onlDragPageDao.get(onlDragPageComp.getPageId());
            String id = onlDragPageComp.getId();
            JSONArray jsonArray = JSONArray.parseArray(onlDragPage.getTemplate());
            for (int i = 0; i < jsonArray.size(); i++) {
                // Each template item whose pageCompId equals the component id triggers the row
                // delete and is removed from the array in place.
                if (id.equals(jsonArray.getJSONObject(i).getString("pageCompId"))) {
                    onlDragPageCompDao.deleteById(id);
                    jsonArray.remove(i);
                }
            }
            // The template is serialized and the page saved even when no item matched.
            onlDragPage.setTemplate(jsonArray.toJSONString());
            onlDragPage.setUpdateCount(null);
            onlDragPageDao.update(onlDragPage);
        }
    }

    @Override
    public List<OnlDragPageComp> queryByPageId(String id) {
        return onlDragPageCompDao.queryByPageId(id);
    }

    @Override
    public OnlDragPageComp getById(String id) {
        return onlDragPageCompDao.get(id);
    }

    @Override
    public void updateById(OnlDragPageComp onlDragPageComp) {
        onlDragPageCompDao.update(onlDragPageComp);
    }

    @Override
    public void deleteById(String id) {
        onlDragPageCompDao.deleteById(id);
    }

    /**
     * Returns null when the id has no row. Otherwise all properties are copied onto a fresh object
     * and the id cleared, so the insert creates a new row, and the returned object carries the id
     * the insert fills in.
     */
    @Override
    public OnlDragPageComp copyById(String id) {
        OnlDragPageComp onlDragPageComp = new OnlDragPageComp();
        OnlDragPageComp dragPageComp = onlDragPageCompDao.get(id);
        if (dragPageComp == null) {
            return null;
        }
        BeanUtils.copyProperties(dragPageComp, onlDragPageComp);
        onlDragPageComp.setId(null);
        onlDragPageCompDao.insert(onlDragPageComp);
        return onlDragPageComp;
    }

    /**
     * Loads the stored components named in componentIds and writes one new row per component, with
     * the same component type and an edited copy of its config. The new row ids are returned in
     * the order queryByIds yields them, so fewer ids come back when a template row is missing.
     * Everything runs in one transaction: a template whose config lacks a nested config object
     * makes config.put throw, which rolls back the rows already inserted.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public List<String> createDefChart(String cgformName,  String configCode) {
        List<String> compIds = new ArrayList<>(2);
        String[] componentIds = {"763678099293241344", "763699587304030208"};
        List<OnlDragPageComp> onlDragPageComps = onlDragPageCompDao.queryByIds(componentIds);
        onlDragPageComps.stream().forEach(onlDragPageComp -> {
            OnlDragPageComp pageComp = new OnlDragPageComp();
            JSONObject jsonObject = JSONObject.parseObject(onlDragPageComp.getConfig());
            // The copied config gets its own id from IdGenerator instead of keeping the template's
            // id. Its nested config is then pointed at the form: formId and tableName both become
            // configCode, and formName becomes cgformName.
            jsonObject.put("id", IdGenerator.nextId());
            JSONObject config = jsonObject.getJSONObject("config");
            config.put("formId", configCode);
            config.put("formName", cgformName);
            config.put("tableName", configCode);
            pageComp.setComponent(onlDragPageComp.getComponent());
            pageComp.setConfig(jsonObject.toJSONString());
            onlDragPageCompDao.insert(pageComp);
            compIds.add(pageComp.getId());
        });
        return compIds;
    }

    /**
     * 根据formCodeMap更换formId和tableName。
     * 根据dragIdMap更换key和value。
     * 根据viewIdMap更换view。
     * 根据bpmIdMap更换key和value。
     */
    @Override
    public void replaceConfigValue(OnlDragPageComp comp, Map<String, String> formCodeMap, Map<String, String> formIdMap, Map<String, String> dragIdMap, Map<String, String> viewIdMap, Map<String, String> bpmIdMap) {
        // The stored config is a wrapper object whose "config" key holds the settings; only that
        // nested object is searched and edited.
        String component = comp.getComponent();
        JSONObject config = JSONObject.parseObject(comp.getConfig());
        JSONObject jsonObject = config == null ? null : config.getJSONObject("config");
        // A missing wrapper, or a missing or empty nested config, saves the component unchanged
        // and replaces nothing.
        if (jsonObject == null || jsonObject.isEmpty()) {
            onlDragPageCompDao.update(comp);
            return;
        }
        // For JCustomButton, each chartData entry is an action, and its operationType picks the id
        // to swap. Types 1 and 2 map the worksheet key and value through formCodeMap, and the view
        // through viewIdMap; view is only checked when a worksheet object exists. Type 3 maps
        // customPage through dragIdMap, and type 6 maps bizFlow through bpmIdMap. For example,
        // with formCodeMap {A: B}, a worksheet with key A ends with both key and value set to B.
        if ("JCustomButton".equals(component)) {
            JSONArray chartData = jsonObject.getJSONArray("chartData");
            if (chartData != null && chartData.size() > 0) {
                for (int m = 0; m < chartData.size(); m++) {
                    JSONObject oldData = (JSONObject) chartData.get(m);
                    String operationType = oldData.getString("operationType");
                    if("1".equals(operationType) || "2".equals(operationType)) {
                        JSONObject worksheet = oldData.getJSONObject("worksheet");
                        if (worksheet != null) {
                            String oldKey = worksheet.getString("key");
                            // Blank or unmapped keys leave the entry as it is, so maps that cover
                            // only some ids are enough.
                            if (StringUtils.isNotBlank(oldKey) && formCodeMap.containsKey(oldKey)) {
                                worksheet.put("key", formCodeMap.get(oldKey));
                                worksheet.put("value", formCodeMap.get(oldKey));
                            }
                            String oldView = oldData.getString("view");
                            if (StringUtils.isNotBlank(oldView) && viewIdMap.containsKey(oldView)) {
                                oldData.put("view", viewIdMap.get(oldView));
                            }
                        }
                    } else if ("3".equals(operationType)) {
                        JSONObject customPage = oldData.getJSONObject("customPage");
                        if (customPage != null) {
                            String oldKey = customPage.getString("key");
                            if (StringUtils.isNotBlank(oldKey) && dragIdMap.containsKey(oldKey)) {
                                customPage.put("key", dragIdMap.get(oldKey));
                                customPage.put("value", dragIdMap.get(oldKey));
                            }
                        }
                    } else if ("6".equals(operationType)) {
                        JSONObject bizFlow = oldData.getJSONObject("bizFlow");
                        if (bizFlow != null) {
                            String oldKey = bizFlow.getString("key");
                            if (StringUtils.isNotBlank(oldKey) && bpmIdMap.containsKey(oldKey)) {
                                bizFlow.put("key", bpmIdMap.get(oldKey));
                                bizFlow.put("value", bpmIdMap.get(oldKey));
                            }
                        }
                    }
                }
            }
        } else if ("JCarousel".equals(component)) {
            // For JCarousel, a single worksheet sits directly in the nested config and is mapped
            // through formCodeMap in the same way.
            JSONObject worksheet = jsonObject.getJSONObject("worksheet");
            if (worksheet != null) {
                String oldKey = worksheet.getString("key");
                if (StringUtils.isNotBlank(oldKey) && formCodeMap.containsKey(oldKey)) {
                    worksheet.put("key", formCodeMap.get(oldKey));
                    worksheet.put("value", formCodeMap.get(oldKey));
                }
            }
        } else {
            // For any other component, formId is looked up in formCodeMap. On a hit, formId
            // becomes the mapped value, and tableName becomes formCodeMap's value for the old
            // tableName, which is null when that name is not a key.
            String oldFormId = jsonObject.getString("formId");
            log.info("修改formId= {}", oldFormId);
            String oldLowAppId = jsonObject.getString("appId");
            log.info("修改appId= {}", oldLowAppId);
            String oldTableName = jsonObject.getString("tableName");
            log.info("修改tableName= {}", oldTableName);
            log.info("formCodeMap= {}", formCodeMap);
            if (StringUtils.isNotBlank(oldFormId) && formCodeMap.containsKey(oldFormId)) {
                jsonObject.put("formId", formCodeMap.get(oldFormId));
                jsonObject.put("tableName", formCodeMap.get(oldTableName));
            }
            if (StringUtils.isNotBlank(oldLowAppId)) {
            }
        }
        log.info("修改后的配置项id= {}", comp.getId());
        log.info("修改后的配置项json= {}", jsonObject.toJSONString());
        // The edited nested object is put back into the wrapper before serializing, so every field
        // that was not replaced keeps its value.
        config.put("config", jsonObject);
        comp.setConfig(config.toJSONString());
        onlDragPageCompDao.update(comp);
    }

}

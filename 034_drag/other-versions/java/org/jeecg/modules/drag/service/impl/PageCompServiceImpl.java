/*
 * Stores and edits the components placed on drag pages, and keeps the owning page's JSON template
 * in step when a component is removed. Besides plain DAO pass-throughs, it can copy a component
 * into a new row and create components from two preset ones bound to a given form. It can also
 * rewrite the ids inside a component's config using old-to-new maps. A config is a JSON object
 * whose nested "config" object holds the form, worksheet, page and flow references these methods
 * edit. deleteOnlPageComp and createDefChart run in transactions that roll back on any Exception.
 */
package org.jeecg.modules.drag.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.dao.OnlDragPageCompDao;
import org.jeecg.modules.drag.dao.OnlDragPageDao;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.service.IOnlDragPageCompService;
import org.jeecg.modules.drag.util.IdGenerator;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service("onlDragPageCompServiceImpl")
public class PageCompServiceImpl implements IOnlDragPageCompService {

    @Autowired
    private OnlDragPageCompDao onlDragPageCompDao;

    @Autowired
    private OnlDragPageDao onlDragPageDao;

    @Override
    public void addOnlPageComp(OnlDragPageComp onlDragPageComp) {
        onlDragPageCompDao.insert(onlDragPageComp);
    }

    /**
     * <p>
     * 根据页面组件配置的ID删除组件
     * </p>
     *
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteOnlPageComp(OnlDragPageComp onlDragPageComp) {
        // Null input is ignored. Otherwise the page named by pageId is loaded and its template, a
        // JSON array whose entries carry a pageCompId, is scanned. A matching entry is removed
        // from the array and the component row is deleted by id, then the rewritten template is
        // saved on the page.
        if (onlDragPageComp != null) {
            OnlDragPage onlDragPage = onlDragPageDao.get(onlDragPageComp.getPageId());
            String pageCompId = onlDragPageComp.getId();
            /**删除模板中的组件关联项**/
            JSONArray array = JSONArray.parseArray(onlDragPage.getTemplate());
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (pageCompId.equals(json.getString("pageCompId"))) {
                    this.onlDragPageCompDao.deleteById(pageCompId);
                    array.remove(i);
                }
            }
            onlDragPage.setTemplate(array.toJSONString());
            onlDragPage.setUpdateCount(null);
            // This page update runs inside the method's transaction. If it fails, the component
            // deletions above are rolled back too.
            onlDragPageDao.update(onlDragPage);
        }
    }

    @Override
    public List<OnlDragPageComp> queryByPageId(String pageId) {
        List<OnlDragPageComp> onlDragPageComps = onlDragPageCompDao.queryByPageId(pageId);
        return onlDragPageComps;
    }

    @Override
    public OnlDragPageComp getById(String id) {
        return onlDragPageCompDao.get(id);
    }

    @Override
    public void updateById(OnlDragPageComp dragPageComp) {
        onlDragPageCompDao.update(dragPageComp);
    }

    @Override
    public void deleteById(String id) {
        onlDragPageCompDao.deleteById(id);
    }

    @Override
    public OnlDragPageComp copyById(String id) {
        OnlDragPageComp onlDragPageCompCopy = new OnlDragPageComp();
        // A missing source returns null without inserting anything.
        OnlDragPageComp onlDragPageComp = this.onlDragPageCompDao.get(id);
        if (onlDragPageComp == null){
            return null;
        }
        // copyProperties copies the matching bean properties of the source onto the new object.
        // The id is then cleared, so the insert writes a separate row rather than reusing the
        // source's id.
        BeanUtils.copyProperties(onlDragPageComp, onlDragPageCompCopy);
        onlDragPageCompCopy.setId(null);
        this.onlDragPageCompDao.insert(onlDragPageCompCopy);
        return onlDragPageCompCopy;
    }

    /**
     * 根据预置组件创建图表
     * @param name formName
     * @param code tableName
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<String> createDefChart(String name, String code) {
        // This capacity matches the two preset ids below; if the DAO finds fewer presets, fewer
        // new ids are returned.
        List<String> newIds = new ArrayList<>(2);
        String[] defIds = {"763678099293241344", "763699587304030208"};
        List<OnlDragPageComp> odpList = onlDragPageCompDao.queryByIds(defIds);
        // Each preset's config gets a fresh top-level id from IdGenerator. Its nested config is
        // then pointed at the given form. Only the component type and the rewritten config are
        // carried into the new row. For example, name "Orders" and code "t_order" give formId
        // "t_order", formName "Orders" and tableName "t_order".
        odpList.stream().forEach(onlDragPageComp -> {
            OnlDragPageComp pageComp = new OnlDragPageComp();
            String config = onlDragPageComp.getConfig();
            JSONObject configJsonObj = JSONObject.parseObject(config);
            configJsonObj.put("id", IdGenerator.nextId());
            JSONObject compConfig = configJsonObj.getJSONObject("config");
            compConfig.put("formId", code);
            compConfig.put("formName", name);
            compConfig.put("tableName", code);
            pageComp.setComponent(onlDragPageComp.getComponent());
            pageComp.setConfig(configJsonObj.toJSONString());
            this.onlDragPageCompDao.insert(pageComp);
            // The id is read back after insert, and ids are collected in the order the DAO listed
            // the presets.
            newIds.add(pageComp.getId());
        });
        return newIds;
    }

    @Override
    public void replaceConfigValue(OnlDragPageComp onlDragPageComp, Map<String, String> formCodeMap, Map<String, String> formIdMap, Map<String, String> dragIdMap, Map<String, String> viewIdMap, Map<String, String> bpmIdMap) {
        // The component's config is re-pointed after ids have changed, using maps from old to new
        // values. Only the nested config object is edited, and only when it exists and is not
        // empty. The component row is written back with the DAO in every case.
        String component = onlDragPageComp.getComponent();
        String config = onlDragPageComp.getConfig();
        JSONObject configObj = JSONObject.parseObject(config);
        JSONObject compConfigObj = configObj.getJSONObject("config");
        if (compConfigObj != null && !compConfigObj.isEmpty()) {
            // For custom buttons, each chartData entry is handled by its operationType. Types "1"
            // and "2" remap a worksheet through formCodeMap and a view through viewIdMap. Type "3"
            // remaps a custom page through dragIdMap, and "6" remaps a business flow through
            // bpmIdMap. Other types are left unchanged.
            if ("JCustomButton".equals(component)) {
                JSONArray btnArr = compConfigObj.getJSONArray("chartData");
                if (btnArr != null && btnArr.size() > 0) {
                    for (int i = 0; i < btnArr.size(); i++) {
                        JSONObject btn = (JSONObject) btnArr.get(i);
                        String operationType = btn.getString("operationType");
                        // worksheet
                        if ("1".equals(operationType) || "2".equals(operationType)) {
                            JSONObject worksheet = btn.getJSONObject("worksheet");
                            if (worksheet != null) {
                                String key = worksheet.getString("key");
                                // Both key and value are set to the mapped id. For example,
                                // {key:"a", value:"a"} with formCodeMap a→b becomes {key:"b",
                                // value:"b"}. A blank key, or one absent from the map, leaves the
                                // object as it was.
                                if (StringUtils.isNotBlank(key) && formCodeMap.containsKey(key)) {
                                    worksheet.put("key", formCodeMap.get(key));
                                    worksheet.put("value", formCodeMap.get(key));
                                }

                                // The view id sits on the button itself, not inside worksheet. It
                                // is only remapped when a worksheet object is present.
                                String view = btn.getString("view");
                                if (StringUtils.isNotBlank(view) && viewIdMap.containsKey(view)) {
                                    btn.put("view", viewIdMap.get(view));

                                }
                            }
                        } else if ("3".equals(operationType)) {
                            JSONObject worksheet = btn.getJSONObject("customPage");
                            if (worksheet != null) {
                                String key = worksheet.getString("key");
                                if (StringUtils.isNotBlank(key) && dragIdMap.containsKey(key)) {
                                    worksheet.put("key", dragIdMap.get(key));
                                    worksheet.put("value", dragIdMap.get(key));
                                }
                            }
                        } else if ("6".equals(operationType)) {
                            JSONObject bizFlow = btn.getJSONObject("bizFlow");
                            if (bizFlow != null) {
                                String key = bizFlow.getString("key");
                                if (StringUtils.isNotBlank(key) && bpmIdMap.containsKey(key)) {
                                    bizFlow.put("key", bpmIdMap.get(key));
                                    bizFlow.put("value", bpmIdMap.get(key));
                                }


                            }
                        }
                    }
                }
            } else if ("JCarousel".equals(component)) {
                // A carousel keeps one worksheet reference directly in its nested config, remapped
                // through formCodeMap the same way as button worksheets.
                JSONObject worksheet = compConfigObj.getJSONObject("worksheet");
                if (worksheet != null) {
                    String key = worksheet.getString("key");
                    if (StringUtils.isNotBlank(key) && formCodeMap.containsKey(key)) {
                        worksheet.put("key", formCodeMap.get(key));
                        worksheet.put("value", formCodeMap.get(key));
                    }
                }


            } else {
                String formId = compConfigObj.getString("formId");
                String appId = compConfigObj.getString("appId");
                String tableName = compConfigObj.getString("tableName");
                // For other components, formId is remapped through formCodeMap. Under the same
                // condition, tableName is set to formCodeMap's value for the old tableName, which
                // is null when that name is not itself a key.
                if (StringUtils.isNotBlank(formId) && formCodeMap.containsKey(formId)) {
                    compConfigObj.put("formId", formCodeMap.get(formId));
                    compConfigObj.put("tableName", formCodeMap.get(tableName));
                }
                if (StringUtils.isNotBlank(appId)) {
                    // TODO 组件未使用appId
                }
            }
            // The fastjson objects above were edited in place. Putting the nested object back and
            // serializing the whole config stores every remap at once.
            configObj.put("config", compConfigObj);
            onlDragPageComp.setConfig(configObj.toJSONString());
        }
        onlDragPageCompDao.update(onlDragPageComp);
    }
}

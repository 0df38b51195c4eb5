/*
 * Stores page components (a component name plus a JSON config string) through OnlDragPageCompDao
 * and keeps the owning page's JSON template in step through OnlDragPageDao. Each template entry
 * links to its component through its pageCompId key. Deleting a component also removes its entry
 * from the page template, while copyById and createDefChart insert new rows built from existing
 * ones. replaceConfigValue rewrites the ids and codes inside a component's config using old-to-new
 * maps chosen by component type, then saves the component.
 */
package org.jeecg.modules.drag.service.a;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.dao.OnlDragPageCompDao;
import org.jeecg.modules.drag.dao.OnlDragPageDao;
import org.jeecg.modules.drag.e.p;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.service.IOnlDragPageCompService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("onlDragPageCompServiceImpl")
public class OnlDragPageCompServiceImpl implements IOnlDragPageCompService {

    private static final Logger logger = LoggerFactory.getLogger(OnlDragPageCompServiceImpl.class);
    @Autowired
    private OnlDragPageCompDao onlDragPageCompDao;
    @Autowired
    private OnlDragPageDao onlDragPageDao;
    @Override
    public void addOnlPageComp(OnlDragPageComp onlDragPageComp) {
        onlDragPageCompDao.insert(onlDragPageComp);
    }

    /**
     * 删除页面组件，并从页面模板中移除对应项
     * @param onlDragPageComp
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteOnlPageComp(OnlDragPageComp onlDragPageComp) {
        // A null argument is ignored; otherwise the page is loaded by the component's pageId and
        // its template is parsed as a JSON array.
        if (onlDragPageComp != null) {
            OnlDragPage onlDragPage = onlDragPageDao.get(onlDragPageComp.getPageId());
            String id = onlDragPageComp.getId();
            JSONArray jsonArray = JSONArray.parseArray(onlDragPage.getTemplate());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String pageCompId = jsonObject.getString("pageCompId");
                // The component row is deleted only when a template entry carries its id as
                // pageCompId, and that entry is then dropped from the array.
                if (id.equals(pageCompId)) {
                    onlDragPageCompDao.deleteById(id);
                    jsonArray.remove(i);
                }
            }
            // The template is reserialized and the page saved even when no entry matched; the
            // transaction keeps the row delete and the page update together.
            onlDragPage.setTemplate(jsonArray.toJSONString());
            onlDragPage.setUpdateCount(null);
            onlDragPageDao.update(onlDragPage);
        }
    }

    @Override
    public List<OnlDragPageComp> queryByPageId(String pageId) {
        return onlDragPageCompDao.queryByPageId(pageId);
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

    @Override
    public OnlDragPageComp copyById(String id) {
        OnlDragPageComp newPageComp = new OnlDragPageComp();
        OnlDragPageComp pageComp = onlDragPageCompDao.get(id);

        // 源组件不存在时直接返回
        if (pageComp == null) {
            return null;
        }

        // All matching properties, including pageId and config, are copied; the id is then cleared
        // so the copy is inserted without the source's id.
        BeanUtils.copyProperties(pageComp, newPageComp);
        newPageComp.setId(null);
        onlDragPageCompDao.insert(newPageComp);

        return newPageComp;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<String> createDefChart(String name, String code) {
        // The capacity of 2 matches the two fixed source components listed below; one id is
        // collected for each component the DAO returns.
        List<String> compIdList = new ArrayList<>(2);
        String[] chart = new String[]{"763678099293241344", "763699587304030208"};
        onlDragPageCompDao.queryByIds(chart).stream().forEach(comp -> {
            OnlDragPageComp onlDragPageComp = new OnlDragPageComp();
            JSONObject jsonObject = JSONObject.parseObject(comp.getConfig());
            // Each copy's top-level id is set to the value from p.a(), and its nested config is
            // pointed at the given form: formId and tableName both take code, and formName takes
            // name.
            jsonObject.put("id", p.a());
            JSONObject config = jsonObject.getJSONObject("config");
            config.put("formId", code);
            config.put("formName", name);
            config.put("tableName", code);
            // Only component and config are set on the new row, so it carries no pageId; the id
            // read after insert is the one added to the result.
            onlDragPageComp.setComponent(comp.getComponent());
            onlDragPageComp.setConfig(jsonObject.toJSONString());
            onlDragPageCompDao.insert(onlDragPageComp);
            compIdList.add(onlDragPageComp.getId());
        });

        return compIdList;
    }

    /**
     * 替换pageComp对象里面组件中的config的值
     *
     * @param onlDragPageComp
     * @param formCodeMap     旧code -> 新code的键值对 特别是自定义按钮comp 用的表名
     * @param formIdMap       旧id -> 新id的键值对
     * @param dragIdMap       旧diagram表主键id -> 新主键id的键值对
     * @param viewIdMap       旧viewId -> 新viewId的键值对
     * @param bpmIdMap        旧bizFlow key -> 新key的键值对
     * */
    @Override
    public void replaceConfigValue(OnlDragPageComp onlDragPageComp,
                                   Map<String, String> formCodeMap,
                                   Map<String, String> formIdMap,
                                   Map<String, String> dragIdMap,
                                   Map<String, String> viewIdMap,
                                   Map<String, String> bpmIdMap) {

        String component = onlDragPageComp.getComponent();

        // The stored config is a JSON object whose nested "config" object holds the references; a
        // null or empty nested object skips all remapping.
        JSONObject pageCompJsonObject = JSONObject.parseObject(onlDragPageComp.getConfig());
        JSONObject configJsonObject = pageCompJsonObject.getJSONObject("config");
        if (configJsonObject != null && !configJsonObject.isEmpty()) {

            // A JCustomButton holds a chartData array of operations, each remapped by its
            // operationType: "1" and "2" use formCodeMap on worksheet and viewIdMap on view, "3"
            // uses dragIdMap on customPage, and "6" uses bpmIdMap on bizFlow. Other types are left
            // alone.
            if ("JCustomButton".equals(component)) {
                // 自定义按钮组件，一个组件有多个操作，需要遍历
                JSONArray chartData = configJsonObject.getJSONArray("chartData");
                if (chartData != null && chartData.size() > 0) {
                    for (int i = 0; i < chartData.size(); i++) {
                        JSONObject chartDataItem = (JSONObject) chartData.get(i);

                        String operationType = chartDataItem.getString("operationType");
                        if ("1".equals(operationType) || "2".equals(operationType)) {
                            JSONObject businessObj = chartDataItem.getJSONObject("worksheet");
                            if (businessObj != null) {
                                String op = businessObj.getString("key");
                                if (StringUtils.isNotBlank(op) && formCodeMap.containsKey(op)) {
                                    // Both key and value take the mapped entry; for example,
                                    // formCodeMap {"old_tbl":"new_tbl"} turns
                                    // {"key":"old_tbl","value":"old_tbl"} into "new_tbl" for both.
                                    // A blank or unmapped key stays as is.
                                    businessObj.put("key", formCodeMap.get(op));
                                    businessObj.put("value", formCodeMap.get(op));
                                }

                                // The view id is only looked at when a worksheet object is
                                // present.
                                String view = chartDataItem.getString("view");
                                if(StringUtils.isNotBlank(view) && viewIdMap.containsKey(view)) {
                                    chartDataItem.put("view", viewIdMap.get(view));
                                }
                            }
                        } else if ("3".equals(operationType)) {
                            JSONObject businessObj = chartDataItem.getJSONObject("customPage");
                            if (businessObj != null) {
                                String op = businessObj.getString("key");
                                if (StringUtils.isNotBlank(op) && dragIdMap.containsKey(op)) {
                                    businessObj.put("key", dragIdMap.get(op));
                                    businessObj.put("value", dragIdMap.get(op));
                                }
                            }
                        } else if ("6".equals(operationType)) {
                            JSONObject businessObj = chartDataItem.getJSONObject("bizFlow");
                            if (businessObj != null) {
                                String op = businessObj.getString("key");
                                if (StringUtils.isNotBlank(op) && bpmIdMap.containsKey(op)) {
                                    businessObj.put("key", bpmIdMap.get(op));
                                    businessObj.put("value", bpmIdMap.get(op));
                                }
                            }
                        }
                    }
                }
            } else if ("JCarousel".equals(component)) {
                // A JCarousel has a single worksheet object, remapped through formCodeMap in the
                // same way.
                JSONObject businessObj = configJsonObject.getJSONObject("worksheet");
                if (businessObj != null) {
                    String op = businessObj.getString("key");

                    if (StringUtils.isNotBlank(op) && formCodeMap.containsKey(op)) {
                        businessObj.put("key", formCodeMap.get(op));
                        businessObj.put("value", formCodeMap.get(op));
                    }
                }
            } else {
                String formId   = configJsonObject.getString("formId");
                logger.info("修改formId= {}", formId);
                String appId    = configJsonObject.getString("appId");
                logger.info("修改appId= {}", appId);
                String tableName = configJsonObject.getString("tableName");
                logger.info("修改tableName= {}", tableName);

                logger.info("formCodeMap= {}", formCodeMap);
                // For every other component, formId is remapped when it is a formCodeMap key, and
                // tableName is then set to the formCodeMap entry looked up with the old tableName.
                if (StringUtils.isNotBlank(formId) && formCodeMap.containsKey(formId)) {
                    configJsonObject.put("formId", formCodeMap.get(formId));
                    configJsonObject.put("tableName", formCodeMap.get(tableName));
                }

                if (StringUtils.isNotBlank(appId)) {
                    // appId 暂不处理
                }
            }

            logger.info("修改后的配置项id= {}", onlDragPageComp.getId());
            logger.info("修改后的配置项json= {}", configJsonObject.toJSONString());
            // The edited nested object is put back and the whole config reserialized, since only
            // the string handed to setConfig reaches the DAO.
            pageCompJsonObject.put("config", configJsonObject);
            onlDragPageComp.setConfig(pageCompJsonObject.toJSONString());
        }
        // The DAO update runs whether or not anything was remapped, including when the nested
        // config was empty.
        onlDragPageCompDao.update(onlDragPageComp);

    }
}

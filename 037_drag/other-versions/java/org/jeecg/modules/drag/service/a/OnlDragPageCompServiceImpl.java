/*
 * Manages page components through OnlDragPageCompDao and keeps them in step with the owning page,
 * whose template is a JSON array of entries that point at components by pageCompId. Most methods
 * pass straight to the DAO. deleteOnlPageComp edits the page template and the component table in
 * one transaction. copyById clones a row without its id. createDefChart clones two fixed template
 * components and points them at a given table. replaceConfigValue rewrites references inside a
 * component's config through old-to-new maps and then saves it.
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
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.service.IOnlDragPageCompService;
import org.jeecg.modules.drag.util.m;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("onlDragPageCompServiceImpl")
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

    @Transactional(rollbackFor = {Exception.class})
    @Override
    public void deleteOnlPageComp(OnlDragPageComp onlDragPageComp) {
        // A null argument is ignored; otherwise the owning page must exist, or getTemplate throws
        // and the transaction rolls back.
        if (onlDragPageComp != null) {
            OnlDragPage onlDragPage = onlDragPageDao.get(onlDragPageComp.getPageId());
            String id = onlDragPageComp.getId();

            JSONArray onlineArr = JSONArray.parseArray(onlDragPage.getTemplate());

            // The component row is deleted only when its id appears among the template entries; if
            // nothing matches, no row is deleted and the template is written back as it was.
            for (int i = 0; i < onlineArr.size(); i++) {
                //通过id去修改数据
                if (id.equals(onlineArr.getJSONObject(i).getString("pageCompId"))) {
                    //删除组件项
                    onlDragPageCompDao.deleteById(id);
                    //删除配置项
                    onlineArr.remove(i);
                }
            }
            // The page is saved in every non-null case; since this runs in the same transaction as
            // the deletes, a failing page update also undoes them.
            onlDragPage.setTemplate(onlineArr.toJSONString());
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
        OnlDragPageComp newOnlDragPageComp = new OnlDragPageComp();

        OnlDragPageComp onlDragPageComp = onlDragPageCompDao.get(id);

        // A missing source yields null and inserts nothing.
        if (onlDragPageComp == null) {
            return null;
        }
        // copyProperties copies every property, including id and pageId, so the clone stays on the
        // same page; nulling the id next keeps the source's id out of the insert.
        BeanUtils.copyProperties(onlDragPageComp, newOnlDragPageComp);

        newOnlDragPageComp.setId(null);
        onlDragPageCompDao.insert(newOnlDragPageComp);

        return newOnlDragPageComp;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<String> createDefChart(String tableName, String tableCode) {
        List<String> pageCompIdList = new ArrayList<>(2);
        // 默认图表ID
        String[] defChartIds = {"763678099293241344", "763699587304030208"};
        // The returned list holds one id for each row queryByIds returns, so it can hold fewer
        // than two.
        List<OnlDragPageComp> compList = onlDragPageCompDao.queryByIds(defChartIds);
        compList.stream().forEach((compItem -> {
            // The new component gets only component and config from its template; its other
            // fields, such as pageId, stay unset.
            OnlDragPageComp comp = new OnlDragPageComp();
            JSONObject configObj = JSONObject.parseObject(compItem.getConfig());
            String randomId = m.a();
            configObj.put("id", randomId);
            // Every template needs a nested config object, or the put below throws and the
            // transaction rolls back all inserts. Example: createDefChart("Orders", "orders_t")
            // sets formId and tableName to "orders_t" and formName to "Orders".
            JSONObject config = configObj.getJSONObject("config");
            config.put("formId", tableCode);
            config.put("formName", tableName);
            config.put("tableName", tableCode);

            comp.setComponent(compItem.getComponent());
            comp.setConfig(configObj.toJSONString());

            onlDragPageCompDao.insert(comp);
            // The id is read after insert, so the list holds the id as it stands once the DAO has
            // run.
            pageCompIdList.add(comp.getId());
        }));

        return pageCompIdList;
    }

    /**
     * 修改配置项
     *
     * @param comp          配置
     * @param formCodeMap   key:原code   value:更换之后的code
     * @param formIdMap     key:原id   value:更换之后id
     * @param dragIdMap     key:原预览id   value:更换之后预览id
     * @param viewIdMap     key:原视图id   value:更换之后视图id
     * @param bpmIdMap      key:原流程code   value:更换之后流程code
     */
    @Override
    public void replaceConfigValue(OnlDragPageComp comp, Map<String, String> formCodeMap, Map<String, String> formIdMap, Map<String, String> dragIdMap, Map<String, String> viewIdMap, Map<String, String> bpmIdMap) {
        String componentName = comp.getComponent();
        JSONObject configObj = JSONObject.parseObject(comp.getConfig());
        JSONObject objectConfig = configObj.getJSONObject("config");

        // With no nested config, or an empty one, no field is rewritten; the component still goes
        // through update at the end.
        if (objectConfig != null && !objectConfig.isEmpty()) {
            // Every map below is looked up by the old value; a missing key leaves the field as it
            // was, and a map must be non-null once its branch reads it.
            if ("JCustomButton".equals(componentName)) {
                JSONArray chartDatas = objectConfig.getJSONArray("chartData");

                if (chartDatas != null && chartDatas.size() > 0) {
                    // Each chartData element must be a JSON object, or the cast throws.
                    for (int j = 0; j < chartDatas.size(); j++) {
                        JSONObject chartData = (JSONObject) chartDatas.get(j);
                        String operationType = chartData.getString("operationType");
                        //1在线表单、2视图表单
                        if ("1".equals(operationType) || "2".equals(operationType)) {
                            // Both key and value of the worksheet take the new form code. The view
                            // id is remapped only inside a present worksheet, so a button with a
                            // view but no worksheet keeps its old view id.
                            JSONObject worksheet = chartData.getJSONObject("worksheet");
                            if (worksheet != null) {
                                String formCode = worksheet.getString("key");
                                if (StringUtils.isNotBlank(formCode)) {
                                    if (formCodeMap.containsKey(formCode)) {
                                        worksheet.put("key", formCodeMap.get(formCode));
                                        worksheet.put("value", formCodeMap.get(formCode));
                                    }
                                }
                                //修改视图ID
                                String viewId = chartData.getString("view");
                                if (StringUtils.isNotBlank(viewId)) {
                                    if (viewIdMap.containsKey(viewId)) {
                                        chartData.put("view", viewIdMap.get(viewId));
                                    }
                                }
                            }

                        } else if ("3".equals(operationType)) {
                            // 3自定义页面
                            JSONObject customPage = chartData.getJSONObject("customPage");
                            if (customPage != null) {
                                String key = customPage.getString("key");
                                if (StringUtils.isNotBlank(key)) {
                                    if (dragIdMap.containsKey(key)) {
                                        customPage.put("key", dragIdMap.get(key));
                                        customPage.put("value", dragIdMap.get(key));
                                    }
                                }
                            }
                        } else if ("6".equals(operationType)) {
                            // 6工作流发起
                            JSONObject bizFlow = chartData.getJSONObject("bizFlow");
                            if (bizFlow != null) {
                                String key = bizFlow.getString("key");
                                if (StringUtils.isNotBlank(key)) {
                                    if (bpmIdMap.containsKey(key)) {
                                        bizFlow.put("key", bpmIdMap.get(key));
                                        bizFlow.put("value", bpmIdMap.get(key));
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("JCarousel".equals(componentName)) {
                // A carousel holds one form reference directly in config.worksheet rather than per
                // button, and only the form code is remapped.
                JSONObject worksheet = objectConfig.getJSONObject("worksheet");
                if (worksheet != null) {
                    String formCode = worksheet.getString("key");
                    if (StringUtils.isNotBlank(formCode)) {
                        if (formCodeMap.containsKey(formCode)) {
                            worksheet.put("key", formCodeMap.get(formCode));
                            worksheet.put("value", formCodeMap.get(formCode));
                        }
                    }
                }
            } else {
                // Other components hold their form reference in formId; when formCodeMap knows it,
                // tableName is also looked up in that map, using its own value as the key.
                // Example: formId "f1" and tableName "f1" with {f1→f2} end with both set to "f2".
                String formId = objectConfig.getString("formId");
                log.info("修改formId= {}", formId);
                String appId = objectConfig.getString("appId");
                log.info("修改appId= {}", appId);
                String tableName = objectConfig.getString("tableName");
                log.info("修改tableName= {}", tableName);
                log.info("formCodeMap= {}", formCodeMap);
                if (StringUtils.isNotBlank(formId)) {
                    if (formCodeMap.containsKey(formId)) {
                        objectConfig.put("formId", formCodeMap.get(formId));
                        objectConfig.put("tableName", formCodeMap.get(tableName));
                    }
                }
                if (StringUtils.isNotBlank(appId)) {
                }
            }
            log.info("修改后的配置项id= {}", comp.getId());
            log.info("修改后的配置项json= {}", objectConfig.toJSONString());

            configObj.put("config", objectConfig);
            comp.setConfig(configObj.toJSONString());
        }
        onlDragPageCompDao.update(comp);
    }
}

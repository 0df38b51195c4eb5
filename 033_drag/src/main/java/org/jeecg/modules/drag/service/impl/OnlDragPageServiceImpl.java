package org.jeecg.modules.drag.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragPageCompDao;
import org.jeecg.modules.drag.dao.OnlDragPageDao;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "onlDragPageServiceImpl")
public class OnlDragPageServiceImpl implements IOnlDragPageService {
    private static final Logger log = LoggerFactory.getLogger(OnlDragPageServiceImpl.class);

    @Autowired
    private OnlDragPageDao onlDragPageDao;
    @Autowired
    private OnlDragPageCompDao onlDragPageCompDao;

    /**
     * Inserted before the path is set, because the path embeds the id the insert generates. That
     * takes a second write.
     */
    @Override
    public OnlDragPage addOnlPage(OnlDragPage onlDragPage) {
        // 模版处理
        JSONArray jsonArray = JSONArray.parseArray(onlDragPage.getTemplate());
        if (jsonArray != null) {
            // 处理组件配置
            DragChartDataUtil.removeConfigById(jsonArray, null);
            // 设置回模版
            onlDragPage.setTemplate(jsonArray.toJSONString());
        }
        onlDragPage.setIzTemplate("0");
        onlDragPage.setVisitsNum(0);
        onlDragPageDao.insert(onlDragPage);
        onlDragPage.setPath(String.format("/drag/page/view/%s", onlDragPage.getId()));
        onlDragPageDao.update(onlDragPage);
        return onlDragPage;
    }

    /**
     * Cached by the id of the argument. A later call with the same id returns the cached page and
     * ignores the template passed in.
     */
    @Cacheable(value = "drag:cache:page", key = "#onlDragPage.id", unless = "#result == null")
    @Override
    public OnlDragPage getOneOnlPage(OnlDragPage onlDragPage) {
        // 模版处理，附加页面配置项
        JSONArray jsonArray = JSONArray.parseArray(onlDragPage.getTemplate());
        if(jsonArray != null) {
            List<OnlDragPageComp> configList = onlDragPageCompDao.queryByPageId(onlDragPage.getId());
            // toMap rejects null values, so a null config becomes "{}". It also throws on a
            // repeated component id.
            Map<String, String> configMap = configList.stream().collect(Collectors.toMap(OnlDragPageComp::getId, p -> Optional.ofNullable(p.getConfig()).orElse("{}")));
            DragChartDataUtil.attachPageConfig(jsonArray, configMap);
            onlDragPage.setTemplate(jsonArray.toJSONString());
        }
        return onlDragPage;
    }

    /**
     * Evicts the cached page. The page row and its components are removed in one transaction. A
     * page with no components deletes only its row.
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "drag:cache:page", key = "#id")
    @Override
    public void deleteOne(String id) {
        onlDragPageDao.deleteById(id);
        // 页面组件配置集合
        List<OnlDragPageComp> onlDragPageComps = onlDragPageCompDao.queryByPageId(id);
        // 组件ID集合
        List<String> dbCompIds = onlDragPageComps.stream().map(OnlDragPageComp::getId).collect(Collectors.toList());
        // 移除组件配置
        for (int i = 0; i < dbCompIds.size(); i++) {
            onlDragPageCompDao.deleteById(dbCompIds.get(i));
        }
    }

    /**
     * With a blank template, the components are left alone and only the page row is updated.
     * Otherwise every existing component of the page is deleted before the template is turned into
     * new rows, so the fresh rows are not removed too.
     */
    @CacheEvict(value = "drag:cache:page", key = "#onlDragPage.id")
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean editOnlPageById(OnlDragPage onlDragPage) {
        // 获取模版信息
        String newTemplate = onlDragPage.getTemplate();
        if (StringUtils.isNotBlank(newTemplate)) {
            // 删除页面组件配置
            List<OnlDragPageComp> onlDragPageComps = onlDragPageCompDao.queryByPageId(onlDragPage.getId());
            // 组件ID集合
            List<String> dbCompIds = onlDragPageComps.stream().map(OnlDragPageComp::getId).collect(Collectors.toList());
            // 移除组件配置
            for (int i = 0; i < dbCompIds.size(); i++) {
                onlDragPageCompDao.deleteById(dbCompIds.get(i));
            }
            // 模版处理，将组件配置项保存到DragPageComp表中
            JSONArray jsonArray = JSONArray.parseArray(newTemplate);
            if (jsonArray != null) {
                createCompsFromTemplate(jsonArray, onlDragPage.getId());
                // 设置回模版
                onlDragPage.setTemplate(jsonArray.toJSONString());
            }
        }
        onlDragPage.setPath(String.format("/drag/page/view/%s", onlDragPage.getId()));
        // 乐观锁更新数据
        int update = onlDragPageDao.update(onlDragPage);
        if (update == 0) {
            throw new RuntimeException("触发乐观锁，数据修改失败！");
        }
        return update == 1;
    }

    /**
     * Protection code, template flag and visit count are reset on the copy. The source page's
     * components stay with the source.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public OnlDragPage copyPage(OnlDragPage onlDragPage) {
        OnlDragPage copyOnlDragPage = new OnlDragPage();
        BeanUtils.copyProperties(onlDragPage, copyOnlDragPage);
        copyOnlDragPage.setId(null);
        copyOnlDragPage.setName(onlDragPage.getName());
        copyOnlDragPage.setProtectionCode(null);
        copyOnlDragPage.setIzTemplate("0");
        copyOnlDragPage.setCreateTime(new Date());
        copyOnlDragPage.setVisitsNum(0);
        onlDragPageDao.insert(copyOnlDragPage);
        // Needs the id assigned by the insert above, so that the copied components point at the
        // new page. The following update then saves the rewritten template and the path.
        copyCompsToPage(copyOnlDragPage);
        copyOnlDragPage.setPath(String.format("/drag/page/view/%s", copyOnlDragPage.getId()));
        onlDragPageDao.update(copyOnlDragPage);
        return copyOnlDragPage;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public OnlDragPage backupsPage(String id, String operationId) {
        // Returns null when the source page does not exist.
        OnlDragPage onlDragPage = onlDragPageDao.get(id);
        if (onlDragPage == null) {
            return null;
        }
        // revertPage recovers the original id by removing the same operationId from this id, so
        // both sides must use the same operationId.
        String newOnlDragPageId = DragChartDataUtil.appendSuffix(id, operationId);
        String newLowAppId = DragChartDataUtil.appendSuffix(onlDragPage.getLowAppId(), operationId);
        // 创建仪表盘
        OnlDragPage copyOnlDragPage = new OnlDragPage();
        BeanUtils.copyProperties(onlDragPage, copyOnlDragPage);
        copyOnlDragPage.setId(newOnlDragPageId);
        copyOnlDragPage.setLowAppId(newLowAppId);
        onlDragPageDao.insert(copyOnlDragPage);
        copyCompsToPage(copyOnlDragPage);
        copyOnlDragPage.setPath(String.format("/drag/page/view/%s", copyOnlDragPage.getId()));
        onlDragPageDao.update(copyOnlDragPage);
        return copyOnlDragPage;
    }

    /**
     * Evicts every cached page, because both the original id and the backup id change here. The
     * original page and its components are deleted first and then rebuilt from the backup under
     * the original id. The backup itself is kept. If the backup is missing, the call ends after
     * the original has been deleted.
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "drag:cache:page", allEntries = true)
    @Override
    public void revertPage(String newOnlDragPageId, String operationId) {
        log.info("带有后缀的仪表盘id= {}", newOnlDragPageId);
        String oldOnlDragPageId = DragChartDataUtil.removeSubstring(newOnlDragPageId, operationId);
        log.info("原始的仪表盘id= {}", oldOnlDragPageId);
        // This is a call on this, so deleteOne's own cache and transaction annotations do not
        // apply. It runs inside this method's transaction, and the allEntries eviction covers it.
        this.deleteOne(oldOnlDragPageId);
        OnlDragPage onlDragPage = onlDragPageDao.get(newOnlDragPageId);
        if (onlDragPage == null) {
            return;
        }
        OnlDragPage copyOnlDragPage = new OnlDragPage();
        BeanUtils.copyProperties(onlDragPage, copyOnlDragPage);
        copyOnlDragPage.setId(oldOnlDragPageId);
        copyOnlDragPage.setLowAppId(DragChartDataUtil.removeSubstring(onlDragPage.getLowAppId(), operationId));
        onlDragPageDao.insert(copyOnlDragPage);
        this.copyCompsToPage(copyOnlDragPage);
        copyOnlDragPage.setPath(String.format("/drag/page/view/%s", copyOnlDragPage.getId()));
        onlDragPageDao.update(copyOnlDragPage);
    }

    /**
     * 根据formCodeMap更换formId和tableName。
     * 根据dragIdMap更换key和value。
     * 根据viewIdMap更换view。
     * 根据bpmIdMap更换key和value。
     */
    @Override
    public void replacePageValue(String newOnlDragPageId, Map<String, String> formCodeMap, Map<String, String> formIdMap, Map<String, String> dragIdMap, Map<String, String> viewIdMap, Map<String, String> bpmIdMap) {
        OnlDragPage onlDragPage = onlDragPageDao.get(newOnlDragPageId);
        log.info("修改后的仪表盘id= {}", onlDragPage.getId());
        JSONArray jsonArray = JSONArray.parseArray(onlDragPage.getTemplate());
        if (jsonArray != null && jsonArray.size() > 0) {
            jsonArray.forEach(obj -> {
                JSONObject oldObj = (JSONObject) obj;
                String oldPageCompId = oldObj.getString("pageCompId");
                log.info("需要替换的pageCompId：{}", oldPageCompId);
                if (StringUtils.isNotBlank(oldPageCompId)) {
                    OnlDragPageComp comp = onlDragPageCompDao.get(oldPageCompId);
                    if (comp != null) {
                        String component = comp.getComponent();
                        JSONObject config = JSONObject.parseObject(comp.getConfig());
                        if ("JCustomButton".equals(component)) {
                            JSONArray chartData = config.getJSONArray("chartData");
                            if (chartData != null && chartData.size() > 0) {
                                for (int m = 0; m < chartData.size(); m++) {
                                    JSONObject oldData = (JSONObject) chartData.get(m);
                                    String operationType = oldData.getString("operationType");
                                    if("1".equals(operationType) || "2".equals(operationType)) {
                                        JSONObject worksheet = oldData.getJSONObject("worksheet");
                                        if (worksheet != null) {
                                            // 替换表单Id
                                            String oldKey = worksheet.getString("key");
                                            if (StringUtils.isNotBlank(oldKey) && formCodeMap.containsKey(oldKey)) {
                                                worksheet.put("key", formCodeMap.get(oldKey));
                                                worksheet.put("value", formCodeMap.get(oldKey));
                                            }
                                            // 替换关联报表Id
                                            String oldView = oldData.getString("view");
                                            if (StringUtils.isNotBlank(oldView) && viewIdMap.containsKey(oldView)) {
                                                worksheet.put("view", viewIdMap.get(oldView));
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
                            JSONObject worksheet = config.getJSONObject("worksheet");
                            if (worksheet != null) {
                                // 替换表单Id
                                String oldKey = worksheet.getString("key");
                                if (StringUtils.isNotBlank(oldKey) && formCodeMap.containsKey(oldKey)) {
                                    worksheet.put("key", formCodeMap.get(oldKey));
                                    worksheet.put("value", formCodeMap.get(oldKey));
                                }
                            }
                        } else {
                            String oldFormId = config.getString("formId");
                            String oldLowAppId = config.getString("appId");
                            String oldLowAppType = config.getString("appType");
                            String oldTableName = config.getString("tableName");
                            if (StringUtils.isNotBlank(oldFormId) && formCodeMap.containsKey(oldFormId)) {
                                config.put("formId", formCodeMap.get(oldFormId));
                                config.put("tableName", formCodeMap.get(oldTableName));
                            }
                            // An app type of "current" with an appId set points the component at
                            // this page's lowAppId.
                            if (StringUtils.isNotBlank(oldLowAppType) && StringUtils.isNotBlank(oldLowAppId) && oldLowAppType.equals("current")) {
                                config.put("appId", onlDragPage.getLowAppId());
                            }
                        }
                        log.info("修改后的配置项id= {}", comp.getId());
                        log.info("修改后的配置项json= {}", config.toJSONString());
                        comp.setConfig(config.toJSONString());
                        onlDragPageCompDao.update(comp);
                    }
                }
            });
        }
    }

    @Override
    public void updateVisitsNum(OnlDragPage onlDragPage) {
        onlDragPageDao.updateVisitsNum(onlDragPage);
    }
    /**
     * Gives each referenced component a new row under the given page and rewrites pageCompId in
     * the template. The rewrite is in memory only, so the caller must update the page afterwards.
     * An entry whose component is not found keeps its old pageCompId. Returns null when the
     * template is not a JSON array.
     */
    private List<OnlDragPageComp> copyCompsToPage(OnlDragPage onlDragPage) {
        List<OnlDragPageComp> onlDragPageComps = new ArrayList<>();
        JSONArray jsonArray = JSONArray.parseArray(onlDragPage.getTemplate());
        if (jsonArray != null) {
            jsonArray.forEach(obj -> {
                JSONObject jsonObject = (JSONObject)obj;
                String pageCompId = jsonObject.getString("pageCompId");
                OnlDragPageComp comp = onlDragPageCompDao.get(pageCompId);
                if (comp != null) {
                    comp.setId(null);
                    comp.setPageId(onlDragPage.getId());
                    comp.setCreateTime(new Date());
                    onlDragPageCompDao.insert(comp);
                    jsonObject.put("pageCompId", comp.getId());
                }
            });
            onlDragPage.setTemplate(jsonArray.toJSONString());
            return onlDragPageComps;
        }
        return null;
    }

    /**
     * Each template entry becomes one component row, with a missing config stored as "". The
     * config is then removed so the template keeps only the pageCompId reference. This relies on
     * insert writing the generated id back.
     */
    public void createCompsFromTemplate(JSONArray jsonArray, String pageId) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            OnlDragPageComp onlDragPageComp = new OnlDragPageComp();
            onlDragPageComp.setComponent(jsonObject.getString("component"));
            onlDragPageComp.setConfig(jsonObject.containsKey("config") ? jsonObject.getString("config"): "");
            onlDragPageComp.setPageId(pageId);
            // 插入页面配置数据，返回主键填充到组件项中
            onlDragPageCompDao.insert(onlDragPageComp);
            jsonObject.put("pageCompId", onlDragPageComp.getId());
            if (jsonObject.containsKey("config")) {
                jsonObject.remove("config");
            }
        }
    }

    @Override
    public DragPage<OnlDragPage> pageList(OnlDragPage onlDragPage, Integer pageNo, Integer pageSize) {
        MiniDaoPage<OnlDragPage> onlDragPageMiniDaoPage = onlDragPageDao.getAll(onlDragPage, pageNo, pageSize);
        return new DragPage<>(onlDragPageMiniDaoPage);
    }

    @Override
    public OnlDragPage getById(String id) {
        return onlDragPageDao.get(id);
    }

    @Override
    public Map getShareInfo(String id, String type) {
        Map<String, Object> result = new HashMap<>(2);
        // The page must exist, and shareInfo is always null.
        OnlDragPage onlDragPage = onlDragPageDao.get(id);
        result.put("title", onlDragPage.getName());
        result.put("path", onlDragPage.getPath());
        result.put("shareInfo", null);
        return result;
    }

    @Override
    public OnlDragPage getPageById(String id) {
        return onlDragPageDao.getById(id);
    }

    @Override
    public Integer count() {
        return onlDragPageDao.count();
    }

    /**
     * Evicts the cached page so the next read reflects this write.
     */
    @CacheEvict(value = "drag:cache:page", key = "#onlDragPage.id")
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void saveCompToPage(OnlDragPage onlDragPage) {
        onlDragPageDao.update(onlDragPage);
    }

}

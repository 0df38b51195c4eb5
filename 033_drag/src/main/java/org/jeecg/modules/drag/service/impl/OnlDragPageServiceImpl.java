/*
 * Manages drag-built pages whose template is a JSON array of component items linked to
 * OnlDragPageComp rows through pageCompId. Saving moves each item's inline config into its own row
 * and keeps only the id in the template, and reading attaches those configs back; pages are cached
 * in drag:cache:page by id. Copy, backup and revert clone a page with its component rows and
 * rewrite the template's pageCompId values; the view path is set after the insert because it
 * embeds the id. Export packs the page, its components, the referenced datasets with fields,
 * params and dictionaries into one encoded map, which import replays under new page and component
 * ids. Batch deletion also removes datasets that no remaining page uses.
 */
package org.jeecg.modules.drag.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.collection.CollectionUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.constant.ApiConstants;
import org.jeecg.modules.drag.dao.OnlDragDatasetHeadDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetItemDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetParamDao;
import org.jeecg.modules.drag.dao.OnlDragShareDao;
import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.util.DragRedisUtil;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.drag.dao.OnlDragPageCompDao;
import org.jeecg.modules.drag.dao.OnlDragPageDao;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service(value = "onlDragPageServiceImpl")
public class OnlDragPageServiceImpl implements IOnlDragPageService {
    private static final Logger log = LoggerFactory.getLogger(OnlDragPageServiceImpl.class);

    @Autowired
    private OnlDragPageDao onlDragPageDao;
    @Autowired
    private OnlDragPageCompDao onlDragPageCompDao;
    /**
     * Injected lazily, so Spring injects a proxy and resolves the real bean on first use rather
     * than when this service is created.
     */
    @Lazy
    @Autowired
    private IOnlDragDatasetHeadService dataSetHeadService;
    @Autowired
    private OnlDragShareDao shareDao;
    @Autowired
    private OnlDragDatasetHeadDao onlDragDatasetHeadDao;
    @Autowired
    private OnlDragDatasetItemDao onlDragDatasetItemDao;
    @Autowired
    private OnlDragDatasetParamDao onlDragDatasetParamDao;
    /**
     * Used to delete page cache keys directly during batch deletion, outside the cache
     * annotations.
     */
    @Autowired
    private DragRedisUtil redisUtil;
    /**
     * The token client and the dictionary services are also injected lazily. The client supplies
     * the current user name and tenant id for imported rows.
     */
    @Lazy
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Lazy
    @Autowired
    private IJimuReportDictService dictService;
    @Lazy
    @Autowired
    private IJimuReportDictItemService jimuDictItemService;

    /**
     * When the template parses to an array, DragChartDataUtil.removeConfigById is applied with a
     * null id before the template is stored.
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
        // New pages start as non-templates with zero visits.
        onlDragPage.setIzTemplate("0");
        onlDragPage.setVisitsNum(0);
        // The page is inserted first so that it gets an id, then updated, because the view path is
        // built from that id.
        onlDragPageDao.insert(onlDragPage);
        onlDragPage.setPath(String.format("/drag/page/view/%s", onlDragPage.getId()));
        onlDragPageDao.update(onlDragPage);
        return onlDragPage;
    }

    /**
     * Cached by the id. A later call with the same id returns the cached page.
     */
    @Cacheable(value = "drag:cache:page", key = "#id", unless = "#result == null")
    @Override
    public OnlDragPage getOneOnlPage(String id) {
        // A missing page returns null, and the unless clause keeps null out of the cache, so a
        // page created later under that id is still found.
        OnlDragPage onlDragPage = getById(id);
        return onlDragPage == null ? null : getOneOnlPage(onlDragPage);
    }

    @Override
    public OnlDragPage getOneOnlPage(OnlDragPage onlDragPage) {
        // 模版处理，附加页面配置项
        JSONArray jsonArray = JSONArray.parseArray(onlDragPage.getTemplate());
        if(jsonArray != null) {
            List<OnlDragPageComp> configList = onlDragPageCompDao.queryByPageId(onlDragPage.getId());
            // Maps each component row id to its config, using {} when the config is null;
            // attachPageConfig then puts those configs back onto the template items.
            // Collectors.toMap throws on a duplicate id. The page passed in is modified and
            // returned.
            Map<String, String> configMap = configList.stream().collect(Collectors.toMap(OnlDragPageComp::getId, p -> Optional.ofNullable(p.getConfig()).orElse("{}")));
            DragChartDataUtil.attachPageConfig(jsonArray, configMap);
            onlDragPage.setTemplate(jsonArray.toJSONString());
        }
        return onlDragPage;
    }

    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "drag:cache:page", key = "#id")
    @Override
    public void deleteOne(String id) {
        // Deletes the page row and then each of its component rows, all in one transaction. Share
        // records and datasets are left alone, unlike deletePages.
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

    @CacheEvict(value = "drag:cache:page", key = "#onlDragPage.id")
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean editOnlPageById(OnlDragPage onlDragPage) {
        // 获取模版信息
        String newTemplate = onlDragPage.getTemplate();
        // A blank template skips all component handling, and only the page's other fields and path
        // are written.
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
                // createCompsFromTemplate inserts one row per item, writes pageCompId into the
                // item and strips its config, so the stored template holds only references.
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

    @Transactional(rollbackFor = Exception.class)
    @Override
    public OnlDragPage copyPage(OnlDragPage onlDragPage) {
        OnlDragPage copyOnlDragPage = new OnlDragPage();
        // All properties are copied, then the id is cleared so the insert creates a new row. The
        // copy also drops the protection code, becomes a non-template, gets a new create time and
        // restarts at zero visits.
        BeanUtils.copyProperties(onlDragPage, copyOnlDragPage);
        copyOnlDragPage.setId(null);
        copyOnlDragPage.setName(onlDragPage.getName());
        copyOnlDragPage.setProtectionCode(null);
        copyOnlDragPage.setIzTemplate("0");
        copyOnlDragPage.setCreateTime(new Date());
        copyOnlDragPage.setVisitsNum(0);
        onlDragPageDao.insert(copyOnlDragPage);
        // copyCompsToPage needs the new page id, so it runs after the insert. It only changes the
        // copy's template in memory; the update below stores the template together with the path.
        copyCompsToPage(copyOnlDragPage);
        copyOnlDragPage.setPath(String.format("/drag/page/view/%s", copyOnlDragPage.getId()));
        onlDragPageDao.update(copyOnlDragPage);
        return copyOnlDragPage;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public OnlDragPage backupsPage(String id, String operationId) {
        OnlDragPage onlDragPage = onlDragPageDao.get(id);
        if (onlDragPage == null) {
            return null;
        }
        // Unlike copyPage, the backup gets a derived id and lowAppId: appendSuffix combines each
        // source value with operationId. This lets revertPage recover the source id with
        // removeSubstring. A missing source page returns null.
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

    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "drag:cache:page", allEntries = true)
    @Override
    public void revertPage(String newOnlDragPageId, String operationId) {
        // All entries of the page cache are evicted, which covers both the suffixed id and the
        // restored id.
        log.info("带有后缀的仪表盘id= {}", newOnlDragPageId);
        String oldOnlDragPageId = DragChartDataUtil.removeSubstring(newOnlDragPageId, operationId);
        log.info("原始的仪表盘id= {}", oldOnlDragPageId);
        // Called through this, so the call skips the proxy and deleteOne's own cache eviction does
        // not run; the allEntries eviction above covers it. The original page and its components
        // are removed first. If the suffixed backup then turns out to be missing, the method
        // returns with the original already deleted, and the transaction commits that.
        this.deleteOne(oldOnlDragPageId);
        OnlDragPage onlDragPage = onlDragPageDao.get(newOnlDragPageId);
        if (onlDragPage == null) {
            return;
        }
        // The backup is copied back under the original id and the original lowAppId, and its
        // components are cloned into new rows. The backup page itself stays in place.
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
        // The page must exist, since its id is read right away. For each template item with a
        // pageCompId, the referenced component's config is remapped through the given maps and the
        // row updated. Items whose component row is missing are skipped.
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
                        // Unlike replaceConfigValue, keys are read from the top level of the
                        // stored config, not from a nested config object. A null config skips only
                        // this item, because the return leaves the lambda and not the method.
                        JSONObject config = JSONObject.parseObject(comp.getConfig());
                        if (config == null) {
                            return;
                        }
                        // JCustomButton and JCarousel ids are mapped by operationType exactly as
                        // in replaceConfigValue.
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
                            // formId and tableName are mapped as in replaceConfigValue. In
                            // addition, appId is set to this page's lowAppId when appType is
                            // "current" and appId is not blank.
                            String oldFormId = config.getString("formId");
                            String oldLowAppId = config.getString("appId");
                            String oldLowAppType = config.getString("appType");
                            String oldTableName = config.getString("tableName");
                            if (StringUtils.isNotBlank(oldFormId) && formCodeMap.containsKey(oldFormId)) {
                                config.put("formId", formCodeMap.get(oldFormId));
                                config.put("tableName", formCodeMap.get(oldTableName));
                            }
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
     * Clones each component referenced by the template into a new row owned by the given page and
     * points the template item at the new id. Items whose component row is missing keep their old
     * pageCompId. Only the passed object's template changes, so callers must update the page
     * afterwards. Returns an empty list when the template parses, and null otherwise.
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
                    // The loaded row is reused as the new record: clearing its id makes the insert
                    // create a fresh row, and the id filled in by the insert is written back into
                    // the template.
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
     * Modifies the array in place. Each item becomes a component row holding its component type
     * and its config as a string, or an empty string when there is no config key. The item then
     * gets the generated pageCompId and loses its config. For example, an item with component X
     * and a config object ends with only component X and the new row id as pageCompId.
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
        // Page criteria and paging are passed straight to the DAO, and the MiniDaoPage result is
        // wrapped in DragPage.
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
        // The page must exist, since its name and path are read without a null check.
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

    @CacheEvict(value = "drag:cache:page", key = "#onlDragPage.id")
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void saveCompToPage(OnlDragPage onlDragPage) {
        onlDragPageDao.update(onlDragPage);
    }

    @Override
    public void updateVisitsNum(String id, Integer increaseCount) {
        // 获取仪表数据
        OnlDragPage onlDragPageVisitsNum = getByIdForVisitsNum(id);
        if (null != onlDragPageVisitsNum) {
            int visits = ValueUtil.defaultIfNull(onlDragPageVisitsNum.getVisitsNum(), 0);
            int totalValue = increaseCount + visits;
            onlDragPageVisitsNum.setVisitsNum(totalValue);
            onlDragPageDao.updateVisitsNum(onlDragPageVisitsNum);
        }
    }

    @Override
    public void removeOne(String id) {
        // Soft delete: update receives an object carrying only the id and delFlag set to
        // ApiConstants.enabledFlag. recoveryDelete below sets ApiConstants.disabledFlag the same
        // way.
        OnlDragPage onlDragPage = new OnlDragPage();
        onlDragPage.setDelFlag(ApiConstants.enabledFlag);
        onlDragPage.setId(id);
        onlDragPageDao.update(onlDragPage);
    }

    @Override
    public void recoveryDelete(String id) {
        OnlDragPage onlDragPage = new OnlDragPage();
        onlDragPage.setDelFlag(ApiConstants.disabledFlag);
        onlDragPage.setId(id);
        onlDragPageDao.update(onlDragPage);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void clearRecovery(OnlDragPage onlDragPage) {
        // queryIdList selects the page ids matching the given criteria, and an empty result skips
        // deletion entirely.
        List<String> ids = onlDragPageDao.queryIdList(onlDragPage);
        if (!CollectionUtils.isEmpty(ids)) {
            deletePages(ids);
        }
    }

    /**
     * 批量删除大屏，并清理关联的、不再被引用的数据集
     */
    private void deletePages(List<String> pageIds) {
        // 收集待删除大屏组件中引用的数据集，及对应的待删除大屏ID
        List<OnlDragPageComp> pageComps = onlDragPageCompDao.queryByPageIds(pageIds);
        // Dataset references are read from the component rows, so they must be collected before
        // those rows are deleted.
        Map<String, Set<String>> dataSetPageMap = collectDataSetPages(pageComps);
        // 查询数据集的总引用次数
        Map<String, Integer> usageCountMap = dataSetPageMap.isEmpty()
                ? Collections.emptyMap()
                : dataSetHeadService.queryUsageCount(new ArrayList<>(dataSetPageMap.keySet()));
        onlDragPageCompDao.deleteByPageIds(pageIds);
        shareDao.deleteByDragIds(pageIds);
        onlDragPageDao.deleteByIds(pageIds);
        // 删除不再被其它大屏引用的数据集
        deleteUnusedDataSets(dataSetPageMap, usageCountMap);
        // 清除缓存
        for (String pageId : pageIds) {
            // Spring's Redis cache stores entries as cacheName::key, so each removed page's
            // drag:cache:page entry is deleted directly by that key.
            String key = String.format("drag:cache:page::%s", pageId);
            if (redisUtil.hasKey(key)) {
                redisUtil.delete(key);
            }
        }
    }

    /**
     * 从大屏组件中收集数据集ID及其关联的大屏ID
     */
    private Map<String, Set<String>> collectDataSetPages(List<OnlDragPageComp> pageComps) {
        Map<String, Set<String>> dataSetPageMap = new HashMap<>();
        if (CollectionUtils.isEmpty(pageComps)) {
            return dataSetPageMap;
        }
        for (OnlDragPageComp pageComp : pageComps) {
            // Blank configs are skipped, and only a top-level dataSetId counts. The result maps
            // each dataset id to the set of deleted pages that use it.
            if (org.apache.commons.lang3.StringUtils.isBlank(pageComp.getConfig())) {
                continue;
            }
            // A config that fails to parse is logged and skipped, so its dataset is never
            // considered for deletion.
            try {
                String dataSetId = JSONObject.parseObject(pageComp.getConfig()).getString("dataSetId");
                if (org.apache.commons.lang3.StringUtils.isNotBlank(dataSetId)) {
                    dataSetPageMap.computeIfAbsent(dataSetId, key -> new HashSet<>())
                            .add(pageComp.getPageId());
                }
            } catch (Exception e) {
                log.warn("大屏组件配置解析失败，跳过数据集清理，组件ID：{}", pageComp.getId());
            }
        }
        return dataSetPageMap;
    }

    /**
     * 删除不再被其它大屏引用的数据集，并清理空的数据集分组
     */
    private void deleteUnusedDataSets(Map<String, Set<String>> dataSetPageMap, Map<String, Integer> usageCountMap) {
        Set<String> groupIds = new HashSet<>();
        for (Map.Entry<String, Set<String>> entry : dataSetPageMap.entrySet()) {
            // A dataset is kept when its total usage exceeds the number of deleted pages that use
            // it. For example, usage 3 with 2 such pages means another page still refers to it,
            // while usage 2 with 2 pages means none is left. A dataset with no count is treated as
            // 0 and deleted.
            int totalUsageCount = usageCountMap.getOrDefault(entry.getKey(), 0);
            if (totalUsageCount > entry.getValue().size()) {
                continue;
            }
            // A dataset row that is already gone is skipped. Otherwise its parent group is
            // remembered, so the group can be checked once all deletes are done.
            OnlDragDatasetHead dataSetHead = onlDragDatasetHeadDao.get(entry.getKey());
            if (dataSetHead == null) {
                continue;
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(dataSetHead.getParentId())) {
                groupIds.add(dataSetHead.getParentId());
            }
            // A failed delete throws OnlDragException. Because clearRecovery is transactional,
            // this rolls back the page, component and share deletions as well.
            Result<?> result = dataSetHeadService.delDragDataSetHead(entry.getKey());
            if (!result.isSuccess()) {
                throw new OnlDragException(result.getMessage());
            }
        }
        for (String groupId : groupIds) {
            // A group is removed only when countParent reports nothing left under it, checked
            // after all dataset deletes have run.
            if (onlDragDatasetHeadDao.countParent(groupId) == 0) {
                Result<?> result = dataSetHeadService.delDragDataSetHeadGroup(groupId);
                if (!result.isSuccess()) {
                    throw new OnlDragException(result.getMessage());
                }
            }
        }
    }

    @Override
    public Map<String, Integer> getCount() {
        Map<String, Integer> map = new HashMap<>(4);
        //获取不同状态大屏的数量
        Integer pageNum = onlDragPageDao.countByStyle("default");
        Integer bigScreenNum = onlDragPageDao.countByStyle("bigScreen");
        map.put("pageNum", pageNum);
        map.put("bigScreenNum", bigScreenNum);
        return map;
    }

    @Override
    public String getDragConfigJsonString(String id) {
        // Builds the map that importDragJson reads back. onl_drag holds the page, onl_drag_comps
        // its components and onl_drag_db_list the referenced dataset heads. Each dataset's fields
        // and params go under their own keys, and dictionaries are added by putDictData. The whole
        // map is then encoded by ValueUtil.encodeMap.
        Map<String, Object> dataMap = new HashMap<>(5);
        OnlDragPage onlDragPage = onlDragPageDao.get(id);
        String dragStr = ValueUtil.toJsonString(onlDragPage);
        dataMap.put("onl_drag", dragStr);
        List<OnlDragPageComp> dragPageComps = onlDragPageCompDao.queryByPageId(id);
        String dragCompsStr = ValueUtil.toJsonString(dragPageComps);
        dataMap.put("onl_drag_comps", dragCompsStr);
        // Configs that fail to parse are dropped. dataSetId is read from the top level of each
        // config, and a dataset used by several components appears once per component in the list.
        List<String> ids = dragPageComps.stream()
                .map(comp -> {
                    try {
                        return JSONObject.parseObject(comp.getConfig());
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .filter(json -> json.containsKey("dataSetId"))
                .map(json -> json.getString("dataSetId"))
                .collect(Collectors.toList());
        if (CollectionUtil.isNotEmpty(ids)) {
            List<OnlDragDatasetHead> headList = onlDragDatasetHeadDao.getByIds(ids);
            String dbListEncoded = ValueUtil.toJsonString(headList);
            dataMap.put("onl_drag_db_list", dbListEncoded);
            if (CollectionUtil.isNotEmpty(headList)) {
                for (OnlDragDatasetHead head : headList) {
                    List<OnlDragDatasetItem> dbFieldList = onlDragDatasetItemDao.selectByMainId(head.getId());
                    //封装数据集字段
                    if (dbFieldList != null && dbFieldList.size() > 0) {
                        // Keys are plain concatenation of a prefix and the dataset id with no
                        // separator. importDatasets rebuilds the same keys from each dataset's
                        // original id.
                        String key = "onl_drag_db_field_list" + head.getId();
                        String dbFieldListEncoded = ValueUtil.toJsonString(dbFieldList);
                        dataMap.put(key, dbFieldListEncoded);
                        for (OnlDragDatasetItem dbField : dbFieldList) {
                            String dictCode = dbField.getDictCode();
                            putDictData(dataMap, dictCode);
                        }
                    }
                    List<OnlDragDatasetParam> dbParamList = onlDragDatasetParamDao.selectByMainId(head.getId());
                    //封装数据集参数
                    if (dbParamList != null && dbParamList.size() > 0) {
                        String key = "onl_drag_db_param" + head.getId();
                        String dbParamListEncoded = ValueUtil.toJsonString(dbParamList);
                        dataMap.put(key, dbParamListEncoded);
                        for (OnlDragDatasetParam dbParam : dbParamList) {
                            String dictCode = dbParam.getDictCode();
                            putDictData(dataMap, dictCode);
                        }
                    }
                }
            }
        }
        return ValueUtil.encodeMap(dataMap);
    }


    @Transactional(rollbackFor = Exception.class)
    @Override
    public void importDragJson(MultipartFile file) throws Exception {
        InputStream inputStream = file.getInputStream();
        String content = ValueUtil.readStream(inputStream);
        // Blank content imports nothing.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(content)) {
            String userName = jimuTokenClient.getUsername();
            String tenantId = jimuTokenClient.getTenantId();
            log.info("导入大屏，userName：{}，tenantId：{}", userName, tenantId);
            Map<String, String> valueMapping = new HashMap<>(5);
            JSONObject dataJson = JSONObject.parseObject(content);
            if (dataJson.containsKey("onl_drag")) {
                //反写大屏信息
                String reportDecode = dataJson.getString("onl_drag");
                String reportStr = URLDecoder.decode(reportDecode, "UTF-8");
                // The page gets a new snowflake id and the caller's tenant, with 0 passed to
                // ValueUtil.getInt as the default. It is stored as a non-deleted, non-template
                // page with updateCount 1, created by the current user.
                OnlDragPage onlDragPage = JSONObject.parseObject(reportStr).toJavaObject(OnlDragPage.class);
                //获取原大屏id
                String originalReportId = onlDragPage.getId();
                onlDragPage.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                onlDragPage.setTenantId(ValueUtil.getInt(tenantId, 0));
                onlDragPage.setDelFlag(ApiConstants.disabledFlag);
                onlDragPage.setUpdateCount(1);
                onlDragPage.setIzTemplate("0");
                onlDragPage.setCreateBy(userName);
                onlDragPage.setCreateTime(new Date());
                onlDragPage.setType("0");
                onlDragPageDao.insert(onlDragPage);
                // valueMapping collects old-to-new ids: the page first, then each component. The
                // template's pageCompId values are rewritten through it below.
                valueMapping.put(originalReportId, onlDragPage.getId());
                // 开始导入组件
                this.importPageComps(valueMapping, dataJson, onlDragPage);
                // 开始导入数据集
                this.importDatasets(valueMapping, dataJson);
                String template = onlDragPage.getTemplate();
                //修改模板组件id
                if (ValueUtil.isNotEmpty(template)) {
                    JSONArray array = JSONArray.parseArray(template);
                    array.forEach(item -> {
                        JSONObject json = (JSONObject) item;
                        // Items whose old pageCompId has no mapping keep their value.
                        String pageCompId = valueMapping.get(json.getString("pageCompId"));
                        if (ValueUtil.isNotEmpty(pageCompId)) {
                            json.put("pageCompId", valueMapping.get(json.getString("pageCompId")));
                        }
                    });
                    onlDragPage.setTemplate(array.toJSONString());
                }
                onlDragPage.setPath(String.format("/drag/page/view/%s", onlDragPage.getId()));
                onlDragPageDao.update(onlDragPage);
            }
        }
    }

    private void importDatasets(Map<String, String> valueMapping, JSONObject dataJson) throws Exception {
        //封装数据集
        if (dataJson.containsKey("onl_drag_db_list")) {
            String userName = jimuTokenClient.getUsername();
            String tenantId = jimuTokenClient.getTenantId();
            String dbListDecode = dataJson.getString("onl_drag_db_list");
            String dbListJsonString = URLDecoder.decode(dbListDecode, "UTF-8");
            List<OnlDragDatasetHead> dbList = JSONObject.parseArray(dbListJsonString, OnlDragDatasetHead.class);
            if (!CollectionUtils.isEmpty(dbList)) {
                for (OnlDragDatasetHead db : dbList) {
                    String originalId = db.getId();
                    // A dataset is imported only when no row with its original id exists, and it
                    // keeps that id. Importing the same file twice therefore reuses the existing
                    // dataset and skips its fields and params.
                    OnlDragDatasetHead onlDragDatasetHead = onlDragDatasetHeadDao.get(originalId);
                    if (ValueUtil.isEmpty(onlDragDatasetHead)) {
                        db.setCreateBy(userName);
                        db.setCreateTime(new Date());
                        db.setTenantId(ValueUtil.getInt(tenantId, 0));
                        onlDragDatasetHeadDao.insert(db);
                        //导入字段
                        String dbFieldKey = "onl_drag_db_field_list" + originalId;
                        if (dataJson.containsKey(dbFieldKey)) {
                            String dbFieldDecode = dataJson.getString(dbFieldKey);
                            String dbFieldListJsonString = URLDecoder.decode(dbFieldDecode, "UTF-8");
                            List<OnlDragDatasetItem> dbFieldList = JSONObject.parseArray(dbFieldListJsonString, OnlDragDatasetItem.class);
                            if (CollectionUtil.isNotEmpty(dbFieldList)) {
                                for (OnlDragDatasetItem dbField : dbFieldList) {
                                    // Each field keeps its exported id and is inserted only when
                                    // no row with that id exists.
                                    OnlDragDatasetItem onlDragDatasetItem = onlDragDatasetItemDao.get(dbField.getId());
                                    if (ValueUtil.isEmpty(onlDragDatasetItem)) {
                                        dbField.setCreateBy(userName);
                                        dbField.setCreateTime(new Date());
                                        onlDragDatasetItemDao.insert(dbField);
                                        // The field is inserted first, then updated only when
                                        // importDict created a new dictionary and returned its
                                        // code.
                                        String dictCode = importDict(dataJson, dbField.getDictCode());
                                        if (org.apache.commons.lang3.StringUtils.isNotBlank(dictCode)) {
                                            dbField.setDictCode(dictCode);
                                            onlDragDatasetItemDao.update(dbField);
                                        }
                                    }
                                }
                            }
                        }
                        //参数导入
                        String dbParamKey = "onl_drag_db_param" + originalId;
                        if (dataJson.containsKey(dbParamKey)) {
                            String dbParamDecode = dataJson.getString(dbParamKey);
                            String dbParamListJsonString = URLDecoder.decode(dbParamDecode, "UTF-8");
                            List<OnlDragDatasetParam> dbParamFieldList = JSONObject.parseArray(dbParamListJsonString, OnlDragDatasetParam.class);
                            if (CollectionUtil.isNotEmpty(dbParamFieldList)) {
                                // Params are handled like fields: a param is inserted only when
                                // the lookup by its id finds nothing, and its dictCode is updated
                                // only when a new dictionary was created.
                                for (OnlDragDatasetParam dbParam : dbParamFieldList) {
                                    OnlDragDatasetItem onlDragDatasetItem = onlDragDatasetItemDao.get(dbParam.getId());
                                    if (ValueUtil.isEmpty(onlDragDatasetItem)) {
                                        dbParam.setCreateBy(userName);
                                        dbParam.setCreateTime(new Date());
                                        onlDragDatasetParamDao.insert(dbParam);
                                        String dictCode = importDict(dataJson, dbParam.getDictCode());
                                        if (org.apache.commons.lang3.StringUtils.isNotBlank(dictCode)) {
                                            dbParam.setDictCode(dictCode);
                                            onlDragDatasetParamDao.update(dbParam);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every component gets a new snowflake id and the new page id, and its old-to-new id pair goes
     * into valueMapping for the template rewrite. All other fields, including config, are stored
     * as exported, so dataset ids inside configs stay the same.
     */
    private void importPageComps(Map<String, String> valueMapping, JSONObject dataJson, OnlDragPage onlDragPage) throws Exception {
        //封装组件
        if (dataJson.containsKey("onl_drag_comps")) {
            String userName = jimuTokenClient.getUsername();
            String dbListDecode = dataJson.getString("onl_drag_comps");
            String dbListJsonString = URLDecoder.decode(dbListDecode, "UTF-8");
            List<OnlDragPageComp> dragCompList = JSONObject.parseArray(dbListJsonString, OnlDragPageComp.class);
            if (!CollectionUtils.isEmpty(dragCompList)) {
                for (OnlDragPageComp dragPageComp : dragCompList) {
                    String originalId = dragPageComp.getId();
                    String compId = String.valueOf(SnowflakeIdWorker.generateId());
                    dragPageComp.setId(compId);
                    dragPageComp.setPageId(onlDragPage.getId());
                    dragPageComp.setCreateBy(userName);
                    dragPageComp.setCreateTime(new Date());
                    onlDragPageCompDao.insert(dragPageComp);
                    valueMapping.put(originalId, compId);
                }
            }
        }
    }


    /**
     * Returns the dictionary code when a new dictionary and its items were saved. It returns an
     * empty string when the code is blank, the file holds no dictionary for it, or a dictionary
     * with that code already exists. Only UnsupportedEncodingException is caught, so other
     * failures propagate and roll back the import.
     */
    private String importDict(JSONObject dataJson, String dictCode) {
        try {
            String key = "onl_drag_dict" + dictCode;
            if (!org.apache.commons.lang3.StringUtils.isNotBlank(dictCode)) {
                return "";
            }
            if (!dataJson.containsKey(key)) {
                return "";
            }
            // 系统内已存在相同编码的字典时不导入
            JimuReportDict reportDict = dictService.getByCode(dictCode);
            if (!ValueUtil.isEmpty(reportDict)) {
                return "";
            }
            String userName = jimuTokenClient.getUsername();
            String tenantId = jimuTokenClient.getTenantId();
            String dictCodeDecode = dataJson.getString(key);
            String dictCodeJsonString = URLDecoder.decode(dictCodeDecode, "UTF-8");
            JimuReportDict dict = JSONObject.parseObject(dictCodeJsonString).toJavaObject(JimuReportDict.class);
            String oldId = dict.getId();
            dict.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            dict.setDictCode(dictCode);
            dict.setCreateBy(userName);
            dict.setCreateTime(new Date());
            dict.setTenantId(tenantId);
            dictService.save(dict);
            // The item list is keyed by the exported dictionary's old id, matching the key
            // putDictData writes. Each item gets a new id and is linked to the new dictionary.
            String dictItemlistStr = "onl_drag_dict_item" + oldId;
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
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * 装载字典信息
     *
     * @param dataMap
     * @param dictCode
     */
    private void putDictData(Map<String, Object> dataMap, String dictCode) {
        // Blank or unknown codes add nothing. A code used by several fields or params is written
        // again under the same keys, so each dictionary appears once in the map.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(dictCode)) {
            JimuReportDict dict = dictService.getByCode(dictCode);
            if (ValueUtil.isNotEmpty(dict)) {
                String dictEncoded = ValueUtil.toJsonString(dict);
                dataMap.put("onl_drag_dict" + dictCode, dictEncoded);
                //封装字典项
                List<JimuReportDictItem> dictItemList = jimuDictItemService.selectItemsByMainId(dict.getId());
                String dictItemListEncoded = ValueUtil.toJsonString(dictItemList);
                dataMap.put("onl_drag_dict_item" + dict.getId(), dictItemListEncoded);
            }
        }
    }


    @Override
    public OnlDragPage getByIdForVisitsNum(String id) {
        return onlDragPageDao.getById(id);
    }

}

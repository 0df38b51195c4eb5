/*
 * Stores and manages drag-designed pages and their components through MiniDao DAOs. A page's
 * template is a JSON array whose entries point by pageCompId at component rows, and each
 * component's config lives in its row. Saving moves configs out of the template into those rows,
 * and reading joins them back in. Copy, backup and revert clone the component rows and repoint the
 * template. Deleting pages removes their components, shares and Redis cache entries, then drops
 * datasets the batch no longer needs. Export packs the page, components, datasets, fields, params
 * and dictionaries into one keyed map, which import reads back under fresh page and component ids.
 */
package org.jeecg.modules.drag.service.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.constant.ApiConstants;
import org.jeecg.modules.drag.dao.OnlDragDatasetHeadDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetItemDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetParamDao;
import org.jeecg.modules.drag.dao.OnlDragPageCompDao;
import org.jeecg.modules.drag.dao.OnlDragPageDao;
import org.jeecg.modules.drag.dao.OnlDragShareDao;
import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.DragRedisUtil;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 大屏设计记录表 服务实现类
 */
@Service("onlDragPageServiceImpl")
@Slf4j
@RequiredArgsConstructor
public class OnlDragPageServiceImpl implements IOnlDragPageService {


    /**
     * These two are final, so Lombok's RequiredArgsConstructor injects them through the
     * constructor; the other collaborators below are field-injected.
     */
    private final IOnlDragDatasetHeadService dataSetHeadService;
    private final OnlDragShareDao shareDao;
    @Autowired
    private OnlDragPageDao onlDragPageDao;
    @Autowired
    private OnlDragPageCompDao onlDragPageCompDao;
    @Autowired
    private OnlDragDatasetHeadDao onlDragDatasetHeadDao;
    @Autowired
    private OnlDragDatasetItemDao onlDragDatasetItemDao;
    @Autowired
    private OnlDragDatasetParamDao onlDragDatasetParamDao;
    /**
     * Holds cached page entries under the key drag:cache:page::<id>. The edit, save and delete
     * paths remove that key after changing a page.
     */
    @Autowired
    private DragRedisUtil redisUtil;
    /**
     * Supplies the current user name and tenant id that are stamped onto imported rows.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private IJimuReportDictService dictService;
    @Autowired
    private IJimuReportDictItemService jimuDictItemService;


    /**
     * Stores a new page and returns it with its id and path filled in. When the template parses to
     * a non-null array, it is passed through AiUtil.processTemplate and written back before the
     * insert.
     */
    @Override
    public OnlDragPage addOnlPage(OnlDragPage onlDragPage) {
        String template = onlDragPage.getTemplate();
        JSONArray array = JSONArray.parseArray(template);
        if (array != null) {
            AiUtil.processTemplate(array, (String) null);
            onlDragPage.setTemplate(array.toJSONString());
        }
        //设置非模板
        onlDragPage.setIzTemplate("0");
        // 如果类型为空 设置默认类型
        String type = onlDragPage.getType();
        if (ValueUtil.isEmpty(type)) {
            onlDragPage.setType("0");
        }
        // A new page starts at zero visits; updateVisitsNum later adds to this count.
        onlDragPage.setVisitsNum(0);
        // The path embeds the id that insert assigns, so the page is inserted first and then
        // updated a second time. For example, id 123 gives /drag/page/view/123.
        onlDragPageDao.insert(onlDragPage);
        onlDragPage.setPath(String.format("/drag/page/view/%s", onlDragPage.getId()));
        onlDragPageDao.update(onlDragPage);
        return onlDragPage;
    }

    /**
     * Loads a page and rebuilds its template with the component configs, which saveTemplateComps
     * keeps in separate component rows rather than in the template. Returns null when the page
     * does not exist.
     */
    @Override
    public OnlDragPage getOneOnlPage(String id) {
        OnlDragPage onlDragPage = getById(id);
        if (onlDragPage == null) {
            return null;
        }
        String template = onlDragPage.getTemplate();
        JSONArray array = JSONArray.parseArray(template);
        if (array != null) {
            List<OnlDragPageComp> onlDragPageCompList = onlDragPageCompDao.queryByPageId(id);
            // Maps component id to config and substitutes "{}" for a null config, because
            // Collectors.toMap rejects null values. A repeated id would also make toMap throw.
            Map<String, String> maps = onlDragPageCompList.stream()
                    .collect(Collectors.toMap(OnlDragPageComp::getId,
                            opc -> opc.getConfig() != null ? opc.getConfig() : "{}"));
            AiUtil.fillComponentConfig(array, maps);
            onlDragPage.setTemplate(array.toJSONString());
        }
        return onlDragPage;
    }

    /**
     * Hard-deletes one page through the same batch path as clearRecovery. Its components, shares
     * and cache entry go with it, and so does any dataset the usage check finds no longer needed.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteOne(String id) {
        deletePages(Collections.singletonList(id));
    }

    /**
     * 编辑
     *
     * @param onlDragPage
     * @return boolean
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean editOnlPageById(OnlDragPage onlDragPage) {
        // 保存组件
        String template = onlDragPage.getTemplate();
        // Components are rebuilt only when a template is sent. With a blank template, the existing
        // component rows stay and only the page row is updated.
        if (StringUtils.isNotBlank(template)) {
            // 先清理多余的组件
            List<OnlDragPageComp> onlDragPageCompList = onlDragPageCompDao.queryByPageId(onlDragPage.getId());
            // Every old component row is deleted before the new ones are inserted. Component ids
            // therefore change on each save, and the template receives new pageCompId values.
            List<String> ids = onlDragPageCompList.stream().map(OnlDragPageComp::getId).collect(Collectors.toList());
            for (int i = 0; i < ids.size(); i++) {
                onlDragPageCompDao.deleteById(ids.get(i));
            }
            JSONArray array = JSONArray.parseArray(template);
            if (array != null) {
                // saveTemplateComps inserts one row per entry and strips config from each entry,
                // so the stored template keeps only the references.
                saveTemplateComps(array, onlDragPage.getId());
                onlDragPage.setTemplate(array.toJSONString());
            }
        }
        onlDragPage.setPath(String.format("/drag/page/view/%s", onlDragPage.getId()));
        // When zero rows are affected, the thrown exception asks the user to refresh and rolls
        // back the component rewrite. The cache key is removed before this check, so it is dropped
        // even when the edit fails.
        int update = onlDragPageDao.update(onlDragPage);
        String key = String.format("drag:cache:page::%s", onlDragPage.getId());
        if (redisUtil.hasKey(key)) {
            redisUtil.delete(key);
        }
        if (update == 0) {
            throw new OnlDragException("仪表盘内容不是最新，请刷新后操作~");
        }
        return update == 1;
    }

    /**
     * Clones a page under a new id and a name ending in "副本" plus four random digits. The
     * protection code is cleared, izTemplate is set to "0" and visits start at zero.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public OnlDragPage copyPage(OnlDragPage onlDragPage) {
        OnlDragPage targetPage = new OnlDragPage();
        // nextInt(9999) yields 0 to 9998, zero-padded to four digits; for example, 42 becomes
        // "0042".
        String rd = String.format("%04d", new Random().nextInt(9999));
        String dragName = onlDragPage.getName();
        if (onlDragPage.getName().indexOf("副本") == -1) {
            dragName += "副本" + rd;
        } else {
            // When the suffix appears after the first character, the name is cut at the suffix and
            // a new suffix is added: "销售副本0042" becomes "销售" plus "副本" and new digits. When the
            // name starts with "副本", indexOf returns 0, the whole name is kept and another suffix
            // is appended.
            int suffix_index = dragName.length();
            if (dragName.indexOf("副本") > 0) {
                suffix_index = dragName.indexOf("副本");
            }
            dragName = dragName.substring(0, suffix_index);
            dragName += "副本" + rd;
        }
        BeanUtils.copyProperties(onlDragPage, targetPage);
        // Clearing the id makes insert assign a new one instead of reusing the source row's id.
        targetPage.setId(null);
        targetPage.setName(dragName);
        targetPage.setProtectionCode(null);
        targetPage.setIzTemplate("0");
        targetPage.setCreateTime(new Date());
        targetPage.setVisitsNum(0);
        onlDragPageDao.insert(targetPage);
        // The component rows are cloned and the template's pageCompId values are repointed in
        // memory only. The following update persists that template together with the new path.
        this.copyPageComps(targetPage);
        targetPage.setPath(String.format("/drag/page/view/%s", targetPage.getId()));
        this.onlDragPageDao.update(targetPage);
        return targetPage;
    }

    /**
     * Copies the page under an id that AiUtil.backupId derives from the source id and backupKey,
     * and derives the low-app id the same way. Returns null when the source page does not exist.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public OnlDragPage backupsPage(String id, String backupKey) {
        OnlDragPage sourcePage = this.onlDragPageDao.get(id);
        if (sourcePage != null) {
            String newId = AiUtil.backupId(id, backupKey);
            String newLowAppId = AiUtil.backupId(sourcePage.getLowAppId(), backupKey);
            OnlDragPage targetPage = new OnlDragPage();
            BeanUtils.copyProperties(sourcePage, targetPage);
            targetPage.setId(newId);
            targetPage.setLowAppId(newLowAppId);
            // Unlike copyPage, this keeps every other field from the source, including name,
            // protection code, template flag and visit count.
            onlDragPageDao.insert(targetPage);
            this.copyPageComps(targetPage);
            targetPage.setPath(String.format("/drag/page/view/%s", targetPage.getId()));
            onlDragPageDao.update(targetPage);
            return targetPage;
        } else {
            return null;
        }
    }

    /**
     * Restores a backup. The id passed in belongs to the backup page, and AiUtil.restoreId derives
     * the original id from it. The original is deleted first, with its components and shares, so
     * that the insert under the same id does not collide. The backup row itself is left in place.
     * If the backup page is missing, the original is still deleted and nothing is inserted.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void revertPage(String id, String backupKey) {
        String originId = AiUtil.restoreId(id, backupKey);
        this.deleteOne(originId);
        OnlDragPage sourcePage = this.onlDragPageDao.get(id);
        if (sourcePage != null) {
            OnlDragPage targetPage = new OnlDragPage();
            BeanUtils.copyProperties(sourcePage, targetPage);
            targetPage.setId(originId);
            targetPage.setLowAppId(AiUtil.restoreId(sourcePage.getLowAppId(), backupKey));
            onlDragPageDao.insert(targetPage);
            this.copyPageComps(targetPage);
            targetPage.setPath(String.format("/drag/page/view/%s", targetPage.getId()));
            onlDragPageDao.update(targetPage);
        }
    }

    /**
     * Rewrites cross-references inside each component config of one page, looking old ids up in
     * the given maps, then saves each config back. Template entries are skipped when they have no
     * pageCompId, when their component row is missing, or when the config does not parse to an
     * object.
     */
    @Override
    public void replacePageValue(String id, Map<String, String> formCodeMap, Map<String, String> formIdMap, Map<String, String> dragIdMap, Map<String, String> viewIdMap, Map<String, String> bpmIdMap) {
        OnlDragPage onlDragPage = this.onlDragPageDao.get(id);
        JSONArray tempArr = JSONArray.parseArray(onlDragPage.getTemplate());
        //解析组件
        if (tempArr != null && tempArr.size() > 0) {
            tempArr.forEach(obj -> {
                JSONObject jsonObject = (JSONObject) obj;
                String pageCompId = jsonObject.getString("pageCompId");
                //获取组件
                if (org.apache.commons.lang3.StringUtils.isNotBlank(pageCompId)) {
                    OnlDragPageComp onlDragPageComp = onlDragPageCompDao.get(pageCompId);
                    if (onlDragPageComp != null) {
                        String component = onlDragPageComp.getComponent();
                        String config = onlDragPageComp.getConfig();
                        JSONObject compConfigObj = JSONObject.parseObject(config);
                        if (compConfigObj == null) {
                            // Inside forEach, this return only ends the current entry; the loop
                            // continues with the next one.
                            return;
                        }
                        // Button components keep a list under chartData, and operationType decides
                        // which reference a button carries. Types "1" and "2" carry a worksheet
                        // form code plus a view id, "3" carries a custom page id and "6" a flow
                        // id. Buttons of any other type are left unchanged.
                        if ("JCustomButton".equals(component)) {
                            JSONArray btnArr = compConfigObj.getJSONArray("chartData");
                            if (btnArr != null && btnArr.size() > 0) {
                                for (int i = 0; i < btnArr.size(); i++) {
                                    JSONObject btn = ((JSONObject) btnArr.get(i));
                                    String operationType = btn.getString("operationType");
                                    if ("1".equals(operationType) || "2".equals(operationType)) {
                                        JSONObject worksheet = btn.getJSONObject("worksheet");
                                        if (worksheet != null) {
                                            String key = worksheet.getString("key");
                                            if (org.apache.commons.lang3.StringUtils.isNotBlank(key) && formCodeMap.containsKey(key)) {
                                                // Both key and value receive the mapped id. For
                                                // example, worksheet {key:"a",value:"a"} with
                                                // formCodeMap a→b becomes {key:"b",value:"b"}.
                                                worksheet.put("key", formCodeMap.get(key));
                                                worksheet.put("value", formCodeMap.get(key));
                                            }
                                            // The view id is remapped only for buttons that also
                                            // have a worksheet object.
                                            String view = btn.getString("view");
                                            if (org.apache.commons.lang3.StringUtils.isNotBlank(view) && viewIdMap.containsKey(view)) {
                                                btn.put("view", viewIdMap.get(view));
                                            }
                                        }
                                    } else if ("3".equals(operationType)) {
                                        JSONObject worksheet = btn.getJSONObject("customPage");
                                        if (worksheet != null) {
                                            String key = worksheet.getString("key");
                                            if (org.apache.commons.lang3.StringUtils.isNotBlank(key) && dragIdMap.containsKey(key)) {
                                                worksheet.put("key", dragIdMap.get(key));
                                                worksheet.put("value", dragIdMap.get(key));
                                            }
                                        }
                                    } else if ("6".equals(operationType)) {
                                        JSONObject worksheet = btn.getJSONObject("bizFlow");
                                        if (worksheet != null) {
                                            String key = worksheet.getString("key");
                                            if (org.apache.commons.lang3.StringUtils.isNotBlank(key) && bpmIdMap.containsKey(key)) {
                                                worksheet.put("key", bpmIdMap.get(key));
                                                worksheet.put("value", bpmIdMap.get(key));
                                            }
                                        }
                                    }
                                }
                            }
                        } else if ("JCarousel".equals(component)) {
                            JSONObject worksheet = compConfigObj.getJSONObject("worksheet");
                            if (worksheet != null) {
                                String key = worksheet.getString("key");
                                if (org.apache.commons.lang3.StringUtils.isNotBlank(key) && formCodeMap.containsKey(key)) {
                                    worksheet.put("key", formCodeMap.get(key));
                                    worksheet.put("value", formCodeMap.get(key));
                                }
                            }
                        } else {
                            // Any other component is handled as a form-bound config. formId is
                            // remapped through formCodeMap, and when appType is "current" and
                            // appId is set, appId is pointed at the page's own low-app id.
                            String formId = compConfigObj.getString("formId");
                            String appId = compConfigObj.getString("appId");
                            String appType = compConfigObj.getString("appType");
                            String tableName = compConfigObj.getString("tableName");
                            if (org.apache.commons.lang3.StringUtils.isNotBlank(formId) && formCodeMap.containsKey(formId)) {
                                compConfigObj.put("formId", formCodeMap.get(formId));
                                compConfigObj.put("tableName", formCodeMap.get(tableName));
                            }
                            if (org.apache.commons.lang3.StringUtils.isNotBlank(appType) && org.apache.commons.lang3.StringUtils.isNotBlank(appId)) {
                                if (appType.equals("current")) {
                                    compConfigObj.put("appId", onlDragPage.getLowAppId());
                                }
                            }
                        }

                        // Every component that reaches this point is written back, even when no
                        // map entry matched.
                        onlDragPageComp.setConfig(compConfigObj.toJSONString());
                        onlDragPageCompDao.update(onlDragPageComp);
                    }
                }
            });

        }
    }

    /**
     * 更新访问次数
     *
     * @param id
     * @param increaseCount 增加数量
     */
    @Override
    public void updateVisitsNum(String id, Integer increaseCount) {
        // 获取仪表数据
        OnlDragPage onlDragPageVisitsNum = getByIdForVisitsNum(id);
        // A missing page is ignored, and a null visit count counts as zero. For example, a stored
        // null with increaseCount 1 gives 1, and a stored 10 with 5 gives 15. The total is written
        // through updateVisitsNum rather than the general update.
        if (null != onlDragPageVisitsNum) {
            int visits = ValueUtil.valueOrDefault(onlDragPageVisitsNum.getVisitsNum(), 0);
            int totalValue = increaseCount + visits;
            onlDragPageVisitsNum.setVisitsNum(totalValue);
            onlDragPageDao.updateVisitsNum(onlDragPageVisitsNum);
        }
    }

    /**
     * Soft delete that sets only the id and delFlag, to ApiConstants.enabledFlag. The page row and
     * its component rows stay in place, so recoveryDelete can undo the change.
     */
    @Override
    public void removeOne(String id) {
        OnlDragPage onlDragPage = new OnlDragPage();
        onlDragPage.setDelFlag(ApiConstants.enabledFlag);
        onlDragPage.setId(id);
        onlDragPageDao.update(onlDragPage);
    }

    /**
     * Reverses removeOne by setting delFlag back to ApiConstants.disabledFlag, the same value
     * importDragJson gives to newly imported pages.
     */
    @Override
    public void recoveryDelete(String id) {
        OnlDragPage onlDragPage = new OnlDragPage();
        onlDragPage.setDelFlag(ApiConstants.disabledFlag);
        onlDragPage.setId(id);
        onlDragPageDao.update(onlDragPage);
    }

    /**
     * Permanently deletes the pages that queryIdList selects with the given page as filter. An
     * empty result does nothing.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void clearRecovery(OnlDragPage onlDragPage) {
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
        // Maps each referenced dataset id to the set of pages in this batch that use it. The usage
        // counts are queried next, before any row is deleted, and that query is skipped when no
        // dataset is referenced.
        Map<String, Set<String>> dataSetPageMap = collectDataSetPages(pageComps);
        // 查询数据集的总引用次数
        Map<String, Integer> usageCountMap = dataSetPageMap.isEmpty()
                ? Collections.emptyMap()
                : dataSetHeadService.queryUsageCount(new ArrayList<>(dataSetPageMap.keySet()));
        // Child rows go first: components, then shares, then the pages themselves.
        onlDragPageCompDao.deleteByPageIds(pageIds);
        shareDao.deleteByDragIds(pageIds);
        onlDragPageDao.deleteByIds(pageIds);
        // 删除不再被其它大屏引用的数据集
        deleteUnusedDataSets(dataSetPageMap, usageCountMap);
        // 清除缓存
        for (String pageId : pageIds) {
            // Each page's cache entry is removed after its rows are gone, so no cached copy of a
            // deleted page remains.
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
        // Page ids are kept in a set per dataset, so several components of one page count only
        // once. For example, components on page1, page2 and page1 that all name dataset d give {d:
        // {page1, page2}}, which has size 2.
        Map<String, Set<String>> dataSetPageMap = new HashMap<>();
        if (CollectionUtils.isEmpty(pageComps)) {
            return dataSetPageMap;
        }
        for (OnlDragPageComp pageComp : pageComps) {
            if (org.apache.commons.lang3.StringUtils.isBlank(pageComp.getConfig())) {
                continue;
            }
            // A config that cannot be parsed is logged and skipped. Its dataset is then never
            // considered for deletion, and the page delete does not fail.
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
        // Parent group ids of the deleted datasets are collected so that empty groups can be
        // checked after all dataset deletions are done.
        Set<String> groupIds = new HashSet<>();
        for (Map.Entry<String, Set<String>> entry : dataSetPageMap.entrySet()) {
            // A dataset is deleted only when its total usage from queryUsageCount is no greater
            // than the number of batch pages that use it. For example, total 3 with 2 batch pages
            // keeps it, while total 2 with 2 deletes it. An id missing from usageCountMap counts
            // as 0.
            int totalUsageCount = usageCountMap.getOrDefault(entry.getKey(), 0);
            if (totalUsageCount > entry.getValue().size()) {
                continue;
            }
            // A dataset head that no longer exists is skipped.
            OnlDragDatasetHead dataSetHead = onlDragDatasetHeadDao.get(entry.getKey());
            if (dataSetHead == null) {
                continue;
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(dataSetHead.getParentId())) {
                groupIds.add(dataSetHead.getParentId());
            }
            Result<?> result = dataSetHeadService.delDragDataSetHead(entry.getKey());
            // A failed delete becomes an exception, so the caller's transaction also rolls back
            // the page deletions.
            if (!result.isSuccess()) {
                throw new OnlDragException(result.getMessage());
            }
        }
        for (String groupId : groupIds) {
            // A group is removed only when countParent finds no child still under it.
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
        // Counts pages by style: "default" is reported as pageNum and "bigScreen" as bigScreenNum.
        // Pages with any other style are not counted.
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
        // Builds the export bundle that importDragJson reads back, with each value a JSON string.
        // The page goes under onl_drag, its components under onl_drag_comps and the referenced
        // dataset heads under onl_drag_db_list. Per-dataset and per-dictionary entries use a fixed
        // prefix followed by the id or code.
        Map<String, Object> dataMap = new HashMap<>(5);
        OnlDragPage onlDragPage = onlDragPageDao.get(id);
        String dragStr = ValueUtil.toJsonString(onlDragPage);
        dataMap.put("onl_drag", dragStr);
        List<OnlDragPageComp> dragPageComps = onlDragPageCompDao.queryByPageId(id);
        String dragCompsStr = ValueUtil.toJsonString(dragPageComps);
        dataMap.put("onl_drag_comps", dragCompsStr);
        // Dataset ids come from each component's config. Configs that fail to parse are dropped,
        // components without a dataSetId add nothing, and one id can appear several times when
        // components share a dataset.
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
                        // The key suffix is the dataset head id; for example, head 77 gives
                        // onl_drag_db_field_list77. importDatasets looks fields up by the same
                        // original id.
                        String key = "onl_drag_db_field_list" + head.getId();
                        String dbFieldListEncoded = ValueUtil.toJsonString(dbFieldList);
                        dataMap.put(key, dbFieldListEncoded);
                        for (OnlDragDatasetItem dbField : dbFieldList) {
                            String dictCode = dbField.getDictCode();
                            // Each field that has a dictionary code also pulls that dictionary and
                            // its items into the bundle.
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
        // ValueUtil.encodeMap turns the map into the returned string; importDragJson URL-decodes
        // every value it reads as UTF-8.
        return ValueUtil.encodeMap(dataMap);
    }


    @Transactional(rollbackFor = Exception.class)
    @Override
    public void importDragJson(MultipartFile file) throws Exception {
        // A blank file, or one without an onl_drag entry, imports nothing.
        InputStream inputStream = file.getInputStream();
        String content = ValueUtil.readStream(inputStream);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(content)) {
            String userName = jimuTokenClient.getUsername();
            String tenantId = jimuTokenClient.getTenantId();
            log.info("导入大屏，userName：{}，tenantId：{}", userName, tenantId);
            Map<String, String> valueMapping = new HashMap<>(5);
            JSONObject dataJson = JSONObject.parseObject(content);
            if (dataJson.containsKey("onl_drag")) {
                //反写大屏信息
                String reportDecode = dataJson.getString("onl_drag");
                // Each bundle value is URL-decoded as UTF-8 before it is parsed.
                String reportStr = URLDecoder.decode(reportDecode, "UTF-8");
                OnlDragPage onlDragPage = JSONObject.parseObject(reportStr).toJavaObject(OnlDragPage.class);
                //获取原大屏id
                String originalReportId = onlDragPage.getId();
                // The page gets a new Snowflake id, and the exported id, read just above, is
                // mapped to it. Importing the same file twice therefore creates two pages.
                onlDragPage.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                // The tenant id from the token client goes through parseIntOrDefault with 0 as the
                // default.
                onlDragPage.setTenantId(ValueUtil.parseIntOrDefault(tenantId, 0));
                onlDragPage.setDelFlag(ApiConstants.disabledFlag);
                onlDragPage.setUpdateCount(1);
                onlDragPage.setIzTemplate("0");
                onlDragPage.setCreateBy(userName);
                onlDragPage.setCreateTime(new Date());
                onlDragPage.setType("0");
                // The page is inserted before its components, so they can be given its new id as
                // pageId.
                onlDragPageDao.insert(onlDragPage);
                valueMapping.put(originalReportId, onlDragPage.getId());
                // 开始导入组件
                this.importPageComps(valueMapping, dataJson, onlDragPage);
                // 开始导入数据集
                this.importDatasets(valueMapping, dataJson);
                // valueMapping now maps the old ids of the page and every imported component to
                // their new ids. Datasets keep their exported ids, so dataSetId values inside
                // component configs need no rewrite.
                String template = onlDragPage.getTemplate();
                //修改模板组件id
                if (ValueUtil.isNotEmpty(template)) {
                    JSONArray array = JSONArray.parseArray(template);
                    array.forEach(item -> {
                        JSONObject json = (JSONObject) item;
                        // A template entry keeps its old pageCompId when the mapping has no entry
                        // for it. For example, {pageCompId:"5"} with mapping 5→901 becomes
                        // {pageCompId:"901"}.
                        String pageCompId = valueMapping.get(json.getString("pageCompId"));
                        if (ValueUtil.isNotEmpty(pageCompId)) {
                            json.put("pageCompId", valueMapping.get(json.getString("pageCompId")));
                        }
                    });
                    onlDragPage.setTemplate(array.toJSONString());
                }
                onlDragPage.setPath(String.format("/drag/page/view/%s", onlDragPage.getId()));
                // This single update stores both the rewritten template and the path built from
                // the new id.
                onlDragPageDao.update(onlDragPage);
            }
        }
    }

    /**
     * Inserts each exported dataset head under its original id, but only when no head with that id
     * exists yet. When the head already exists, it is left as it is and its fields and params from
     * the bundle are not imported.
     */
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
                    OnlDragDatasetHead onlDragDatasetHead = onlDragDatasetHeadDao.get(originalId);
                    if (ValueUtil.isEmpty(onlDragDatasetHead)) {
                        db.setCreateBy(userName);
                        db.setCreateTime(new Date());
                        db.setTenantId(ValueUtil.parseIntOrDefault(tenantId, 0));
                        onlDragDatasetHeadDao.insert(db);
                        //导入字段
                        String dbFieldKey = "onl_drag_db_field_list" + originalId;
                        // Fields and params are found under the head's original id, the same
                        // suffix getDragConfigJsonString used when exporting.
                        if (dataJson.containsKey(dbFieldKey)) {
                            String dbFieldDecode = dataJson.getString(dbFieldKey);
                            String dbFieldListJsonString = URLDecoder.decode(dbFieldDecode, "UTF-8");
                            List<OnlDragDatasetItem> dbFieldList = JSONObject.parseArray(dbFieldListJsonString, OnlDragDatasetItem.class);
                            if (CollectionUtil.isNotEmpty(dbFieldList)) {
                                for (OnlDragDatasetItem dbField : dbFieldList) {
                                    // A field is inserted only when no item with its id exists.
                                    OnlDragDatasetItem onlDragDatasetItem = onlDragDatasetItemDao.get(dbField.getId());
                                    if (ValueUtil.isEmpty(onlDragDatasetItem)) {
                                        dbField.setCreateBy(userName);
                                        dbField.setCreateTime(new Date());
                                        onlDragDatasetItemDao.insert(dbField);
                                        // importDict returns a non-blank code only when it created
                                        // a dictionary; only then is the row updated with that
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
     * Inserts every exported component with a new Snowflake id and the new page id, leaving its
     * config unchanged. Each old-to-new id pair goes into valueMapping for the template rewrite in
     * importDragJson.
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
     * Creates a dictionary from the bundle and returns its code. It returns "" when the code is
     * blank, when the bundle has no entry for it, or when a dictionary with that code already
     * exists, so an existing dictionary is not replaced.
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
            // The items were exported under the old dictionary id, so that id is read before the
            // new Snowflake id replaces it.
            String oldId = dict.getId();
            dict.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            dict.setDictCode(dictCode);
            dict.setCreateBy(userName);
            dict.setCreateTime(new Date());
            dict.setTenantId(tenantId);
            dictService.save(dict);
            String dictItemlistStr = "onl_drag_dict_item" + oldId;
            String dictItemDecode = dataJson.getString(dictItemlistStr);
            String dictItemJsonString = URLDecoder.decode(dictItemDecode, "UTF-8");
            List<JimuReportDictItem> dictItemList = JSONObject.parseArray(dictItemJsonString, JimuReportDictItem.class);
            // Each item gets a new id and is attached to the new dictionary.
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
        // Adds the dictionary under onl_drag_dict plus its code, and its items under
        // onl_drag_dict_item plus its id. A blank or unknown code adds nothing, and a code seen
        // again just rewrites the same keys.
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

    /**
     * Clones the component row behind each template entry onto targetPage and writes the new row's
     * id into that entry's pageCompId. Entries whose row is missing keep their old reference. Only
     * the in-memory template changes, so callers update the page afterwards. Returns null when the
     * template parses to null.
     */
    private List<OnlDragPageComp> copyPageComps(OnlDragPage targetPage) {
        List<OnlDragPageComp> onlDragPageCompList = new ArrayList<>();
        String template = targetPage.getTemplate();
        JSONArray array = JSONArray.parseArray(template);
        if (array != null) {
            array.forEach(obj -> {
                JSONObject jsonObject = (JSONObject) obj;
                String pageCompId = jsonObject.getString("pageCompId");
                //获取组件
                OnlDragPageComp onlDragPageComp = onlDragPageCompDao.get(pageCompId);
                if (onlDragPageComp != null) {
                    // Nulling the id makes insert assign a fresh one, and getId then returns it
                    // for the template entry.
                    onlDragPageComp.setId(null);
                    onlDragPageComp.setPageId(targetPage.getId());
                    onlDragPageComp.setCreateTime(new Date());
                    onlDragPageCompDao.insert(onlDragPageComp);
                    jsonObject.put("pageCompId", onlDragPageComp.getId());
                }
            });
            targetPage.setTemplate(array.toJSONString());
            return onlDragPageCompList;
        }
        return null;
    }

    /**
     * 保存组件
     *
     * @param array
     * @param pageId
     */
    public void saveTemplateComps(JSONArray array, String pageId) {
        // For each template entry, inserts a component row holding the component name and config,
        // using "" when config is absent. The new row id is stored back as pageCompId and config
        // is removed from the entry. The array is changed in place, and the caller saves it as the
        // page template.
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            OnlDragPageComp opc = new OnlDragPageComp();
            opc.setComponent(json.getString("component"));
            opc.setConfig(json.containsKey("config") ? json.getString("config") : "");
            opc.setPageId(pageId);
            onlDragPageCompDao.insert(opc);
            json.put("pageCompId", opc.getId());
            if (json.containsKey("config")) {
                json.remove("config");
            }
        }
    }

    @Override
    public DragPage<OnlDragPage> pageList(OnlDragPage onlDragPage, Integer pageNo, Integer pageSize) {
        // Wraps the DAO's MiniDaoPage result in the module's DragPage type.
        MiniDaoPage<OnlDragPage> page = onlDragPageDao.pageList(onlDragPage, pageNo, pageSize);
        DragPage<OnlDragPage> list = new DragPage<>(page);
        return list;
    }

    @Override
    public OnlDragPage getById(String id) {
        return onlDragPageDao.get(id);
    }

    @Override
    public OnlDragPage getByIdForVisitsNum(String id) {
        return onlDragPageDao.getByIdForVisitsNum(id);
    }

    @Override
    public Map getShareInfo(String id, String type) {
        // Returns the page's title and path; shareInfo is always null here.
        Map map = new HashMap<>(2);
        OnlDragPage onlDragPage = onlDragPageDao.get(id);
        map.put("title", onlDragPage.getName());
        map.put("path", onlDragPage.getPath());
        map.put("shareInfo", null);
        return map;
    }

    @Override
    public OnlDragPage getPageById(String id) {
        // Uses the DAO's getById query, which is separate from the get call that getById in this
        // class uses.
        return onlDragPageDao.getById(id);
    }

    @Override
    public Integer count() {
        return onlDragPageDao.count();
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void saveCompToPage(OnlDragPage onlDragPage) {
        // Updates the page row and removes its cache entry; unlike editOnlPageById, it leaves
        // component rows untouched.
        onlDragPageDao.update(onlDragPage);
        String key = String.format("drag:cache:page::%s", onlDragPage.getId());
        if (redisUtil.hasKey(key)) {
            redisUtil.delete(key);
        }
    }

}

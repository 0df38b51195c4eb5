/*
 * Stores and serves dashboard/large-screen pages, keeping each page's template as a JSON array
 * whose entries point by pageCompId to separate component rows. Saving through editOnlPageById and
 * saveComps moves each entry's config into a component row and leaves only the reference. Reading
 * through getOneOnlPage joins those configs back by component id. Copy, backup and revert follow
 * the same order: insert the page to get its id, duplicate its components with copyComps so the
 * template points at new rows, then update the page to store the rewritten template and a path
 * built from the id. Single-page reads are cached under "drag:cache:page" by page id; deletion,
 * edits, revert and saveCompToPage evict that cache.
 */
package org.jeecg.modules.drag.service.dataset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragPageCompDao;
import org.jeecg.modules.drag.dao.OnlDragPageDao;
import org.jeecg.modules.drag.util.DragCipherUtil;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.RedisUtil;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 仪表盘/大屏
 */
@Service("onlDragPageServiceImpl")
public class OnlDragPageServiceImpl implements IOnlDragPageService {

	private static final Logger log = LoggerFactory.getLogger(OnlDragPageServiceImpl.class);
	@Autowired
	private OnlDragPageDao onlDragPageDao;
	@Autowired
	private OnlDragPageCompDao onlDragPageCompDao;
    /**
     * Used only to remove the page's cache entry directly when an edit is rejected, because the
     * annotation-driven eviction does not run on that path.
     */
    @Autowired
	private RedisUtil redisUtil;

	@Override
	public OnlDragPage addOnlPage(OnlDragPage onlDragPage) {
		// When parsing yields null, the page keeps its template exactly as given.
		JSONArray rawTemplate = JSONArray.parseArray(onlDragPage.getTemplate());
        if (rawTemplate != null) {
            DragCipherUtil.processTemplate(rawTemplate, null);
            onlDragPage.setTemplate(rawTemplate.toJSONString());
        }
        // A new page starts as a non-template page with zero visits.
        onlDragPage.setIzTemplate("0");
        onlDragPage.setVisitsNum(0);
		onlDragPageDao.insert(onlDragPage);
        // The path embeds the generated id, which exists only after insert, so a second write is
        // needed; for example, id abc gives /drag/page/view/abc.
        onlDragPage.setPath(String.format("/drag/page/view/%s", onlDragPage.getId()));
        onlDragPageDao.update(onlDragPage);

		return onlDragPage;

	}

	/**
	 * 获取一个仪表盘页面
	 */
	@Cacheable(value = "drag:cache:page", key = "#id", unless = "#result == null")
	@Override
	public OnlDragPage getOneOnlPage(String id) {
		OnlDragPage one = getById(id);
		if (one == null) {
			return null;
		}
		// 关联组件信息
		JSONArray jsonArray = JSONArray.parseArray(one.getTemplate());
		if (jsonArray != null) {
		    // Configs are keyed by component id, and a null config becomes "{}". Collectors.toMap
		    // throws IllegalStateException if two rows share an id.
		    Map<String, String> compMap = onlDragPageCompDao.queryByPageId(id).stream().collect(Collectors.toMap(OnlDragPageComp::getId, c -> c.getConfig() != null ? c.getConfig() : "{}"));
            // The rebuilt template is set on the returned object, so the cached value already
            // carries the component configs.
            DragCipherUtil.fillCompConfigs(jsonArray, compMap);
            one.setTemplate(jsonArray.toJSONString());
		}
		return one;
	}

	/**
	 * 删除一个仪表盘页面
	 */
	@Transactional(rollbackFor = Exception.class)
	@CacheEvict(value = "drag:cache:page", key = "#id")
	@Override
	public void deleteOne(String id) {
		//删除页面
		onlDragPageDao.deleteById(id);
		//删除关联组件
		List<String> compIds = onlDragPageCompDao.queryByPageId(id).stream().map(OnlDragPageComp::getId).collect(Collectors.toList());
		// Components are found by page id, not through the template, so rows the template no
		// longer references are removed too. The transaction undoes the page delete if a component
		// delete fails.
		for (int i = 0; i < compIds.size(); i++) {
			onlDragPageCompDao.deleteById(compIds.get(i));
		}
	}

	@Override
	@CacheEvict(value = "drag:cache:page", key = "#onlDragPage.id")
	@Transactional(rollbackFor = Exception.class)
	public boolean editOnlPageById(OnlDragPage onlDragPage) {
		String template = onlDragPage.getTemplate();
		// A blank template leaves the component rows untouched, and only the page row is updated.
		if (StringUtils.isNotBlank(template)) {
			//先删除已关联的大屏组件
			List<String> compIds = onlDragPageCompDao.queryByPageId(onlDragPage.getId()).stream().map(OnlDragPageComp::getId).collect(Collectors.toList());
			// Every component row of the page is deleted and rebuilt from the template, so
			// component ids change on each save that carries a template.
			for (int i = 0; i < compIds.size(); i++) {
				onlDragPageCompDao.deleteById(compIds.get(i));
			}
			//再关联大屏组件
			JSONArray rawTemplate = JSONArray.parseArray(template);
			if (rawTemplate != null) {
				// saveComps changes rawTemplate in place, replacing each config with a pageCompId,
				// before it is serialized back.
				this.saveComps(rawTemplate, onlDragPage.getId());
				onlDragPage.setTemplate(rawTemplate.toJSONString());
			}
		}
        onlDragPage.setPath(String.format("/drag/page/view/%s", onlDragPage.getId()));
		log.info("修改仪表盘配置，onlDragPage id:{}, updateCount:{}", onlDragPage.getId(), onlDragPage.getUpdateCount());
		// 返回是否保存成功标志
		int update = onlDragPageDao.update(onlDragPage);
		// A zero update count is reported as the page being out of date. Throwing rolls back the
		// component rewrite above. Spring's @CacheEvict runs after the method by default and is
		// skipped when the method throws, so the entry is removed by hand using Spring's
		// cacheName::key layout.
		if (update == 0) {
            // Redis清理
            String cacheKey = String.format("drag:cache:page::%s", onlDragPage.getId());
            if (redisUtil.hasKey(cacheKey)) {
                redisUtil.del(cacheKey);
            }
			throw new OnlDragException("仪表盘内容不是最新，请刷新后操作~");
		}
		// Returns true only when exactly one row changed.
		return update == 1;
	}

	/**
	 * 复制
	 *
	 * @param onlDragPage
	 * @return
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public OnlDragPage copyPage(OnlDragPage onlDragPage) {
		OnlDragPage newOne = new OnlDragPage();
		// All fields are copied, including template, so the template still refers to the source
		// page's component ids until copyComps rewrites it.
		BeanUtils.copyProperties(onlDragPage, newOne);
		// Clearing the id lets insert assign a new one; the protection code is not carried over to
		// the copy.
		newOne.setId(null);
		newOne.setName(onlDragPage.getName());
		newOne.setProtectionCode(null);
        newOne.setIzTemplate("0");
		newOne.setCreateTime(new Date());
        newOne.setVisitsNum(0);
		onlDragPageDao.insert(newOne);
		// copyComps needs the new id to set the components' pageId. It must run before the update,
		// which stores the rewritten template together with the path.
		copyComps(newOne);
        // 更新外联路径
        newOne.setPath(String.format("/drag/page/view/%s", newOne.getId()));
        onlDragPageDao.update(newOne);
		return newOne;
	}

	/**
	 * 备份
	 * @param id
	 * @param backupKey
	 * @return
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public OnlDragPage backupsPage(String id, String backupKey) {
		OnlDragPage page = onlDragPageDao.get(id);
		if (page != null) {
			// Backup ids are derived from the page and app ids with the backup key. revertPage
			// maps a backup id back with toOriginalId and the same key.
			String backPageId = DragCipherUtil.toBackupId(id, backupKey);
			String backLowAppId = DragCipherUtil.toBackupId(page.getLowAppId(), backupKey);
			OnlDragPage newOne = new OnlDragPage();
			// Other fields, such as createTime and izTemplate, stay as in the source page.
			BeanUtils.copyProperties(page, newOne);
			newOne.setId(backPageId);
			newOne.setLowAppId(backLowAppId);

			onlDragPageDao.insert(newOne);
			copyComps(newOne);
			// 更新外联路径
			newOne.setPath(String.format("/drag/page/view/%s", newOne.getId()));
			onlDragPageDao.update(newOne);

			return newOne;
		}
		// Returns null when no page has the given id.
		return null;
	}

	/**
	 * 替换备份恢复
	 * @param id
	 * @param backupKey
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	@CacheEvict(value = "drag:cache:page", allEntries = true)
	public void revertPage(String id, String backupKey) {
		// id is the backup page's id; the page being restored is addressed by the derived original
		// id.
		log.info("带有后缀的仪表盘id= {}", id);
		String backPageId = DragCipherUtil.toOriginalId(id, backupKey);
		log.info("原始的仪表盘id= {}", backPageId);

		// 备份数据重新映射至页面
		deleteOne(backPageId);

		// deleteOne is called on this instance, so its own transaction and cache annotations do
		// not apply. It joins this method's transaction, and the allEntries eviction here clears
		// the cache instead. If no backup row exists, the method ends after that delete.
		OnlDragPage page = onlDragPageDao.get(id);
		if(page != null) {
			OnlDragPage newOne = new OnlDragPage();
			BeanUtils.copyProperties(page, newOne);
			// The backup row stays in place. Its contents are reinserted under the original id
			// with the original app id, and its components are copied.
			newOne.setId(backPageId);
			newOne.setLowAppId(DragCipherUtil.toOriginalId(page.getLowAppId(), backupKey));
			onlDragPageDao.insert(newOne);
			copyComps(newOne);

			// 更新外联路径
			newOne.setPath(String.format("/drag/page/view/%s", newOne.getId()));
			onlDragPageDao.update(newOne);
		}
	}

	/**
	 * 迁移数据替换
	 *
	 * @param id 导入后的页面ID
	 * @param formCodeMap 工作表单编码映射
	 * @param formIdMap 表单ID映射
	 * @param dragIdMap 仪表盘ID映射
	 * @param viewIdMap 工作表单视图映射
	 * @param bpmIdMap 业务流程映射
	 */
	@Override
	public void replacePageValue(String id,
								 Map<String, String> formCodeMap,
								 Map<String, String> formIdMap,
								 Map<String, String> dragIdMap,
								 Map<String, String> viewIdMap,
								 Map<String, String> bpmIdMap) {
		// Rewrites imported ids inside each component's config into local values through the given
		// maps. Only component rows are updated, not the page row.
		OnlDragPage pageModel = onlDragPageDao.get(id);
		log.info("修改后的仪表盘id= {}", pageModel.getId());
		//关联组件信息
		JSONArray jsonArray = JSONArray.parseArray(pageModel.getTemplate());
		if (jsonArray != null && jsonArray.size() > 0) {
			jsonArray.forEach(o -> {
				String pageCompId = ((JSONObject) o).getString("pageCompId");
				log.info("需要替换的pageCompId：{}", pageCompId);
				if (org.apache.commons.lang3.StringUtils.isNotBlank(pageCompId)) {
					OnlDragPageComp pageCompModel = onlDragPageCompDao.get(pageCompId);
					if (pageCompModel != null) {
						String component = pageCompModel.getComponent();
						JSONObject configJSONObject = JSONObject.parseObject(pageCompModel.getConfig());
						if (configJSONObject == null) {
							// return inside the lambda skips only this template entry, like
							// continue.
							return;
						}
                        // 复合按钮
                        if ("JCustomButton".equals(component)) {
                            // Each chartData entry is one button action, and operationType decides
                            // which field is remapped.
                            JSONArray buttonChartData = configJSONObject.getJSONArray("chartData");
                            if(buttonChartData != null && buttonChartData.size() > 0) {
                                for (int i = 0; i < buttonChartData.size(); i++) {
                                    JSONObject buttonBindData = (JSONObject)buttonChartData.get(i);
                                    String operationType = buttonBindData.getString("operationType");
                                    // 打开工作表单
                                    if ("1".equals(operationType) || "2".equals(operationType)) {
										// 工作表单
                                        JSONObject worksheetData = buttonBindData.getJSONObject("worksheet");
                                        if (worksheetData != null) {
											//关联表单类型
											String key = worksheetData.getString("key");
											if(org.apache.commons.lang3.StringUtils.isNotBlank(key)
												&& formCodeMap.containsKey(key)) {
												worksheetData.put("key", formCodeMap.get(key));
												worksheetData.put("value", formCodeMap.get(key));
											}
											// 工作表单视图
											String view = buttonBindData.getString("view");
											if (org.apache.commons.lang3.StringUtils.isNotBlank(view)) {
												if (viewIdMap.containsKey(view)) {
													buttonBindData.put("view", viewIdMap.get(view));
												}
											}
										}
                                    } else if ("3".equals(operationType)) {
										// Type 3 refers to another dashboard, remapped through
										// dragIdMap.
										JSONObject customPageData = buttonBindData.getJSONObject("customPage");
										if (customPageData != null) {
											String key = customPageData.getString("key");
											if (org.apache.commons.lang3.StringUtils.isNotBlank(key)
												&& dragIdMap.containsKey(key)) {
												customPageData.put("key", dragIdMap.get(key));
												customPageData.put("value", dragIdMap.get(key));
											}
										}
									} else if("6".equals(operationType)) {
										// Type 6 refers to a business flow, remapped through
										// bpmIdMap; other operation types are left as they are.
										JSONObject bizFlowCode = buttonBindData.getJSONObject("bizFlow");
										if (bizFlowCode != null) {
											String key = bizFlowCode.getString("key");
											if (org.apache.commons.lang3.StringUtils.isNotBlank(key)
												&& bpmIdMap.containsKey(key)) {
												bizFlowCode.put("key", bpmIdMap.get(key));
												bizFlowCode.put("value", bpmIdMap.get(key));
											}
										}
									}
                                }
                            }
						} else if ("JCarousel".equals(component)) {
							// A carousel binds a single worksheet at the top level of its config.
							JSONObject worksheetData = configJSONObject.getJSONObject("worksheet");
							if(worksheetData != null) {
								String key = worksheetData.getString("key");
								if(org.apache.commons.lang3.StringUtils.isNotBlank(key)
									&& formCodeMap.containsKey(key)) {
									worksheetData.put("key", formCodeMap.get(key));
									worksheetData.put("value", formCodeMap.get(key));
								}
							}
                        } else {
							//关联表单类型
							String formCode = configJSONObject.getString("formId");
							String appId = configJSONObject.getString("appId");
							String appType = configJSONObject.getString("appType");
							String tableName = configJSONObject.getString("tableName");

							if (org.apache.commons.lang3.StringUtils.isNotBlank(formCode)
									&& formCodeMap.containsKey(formCode)) {
								configJSONObject.put("formId", formCodeMap.get(formCode));
								configJSONObject.put("tableName", formCodeMap.get(tableName));
							}
							// 应用Id需要替换
							if (org.apache.commons.lang3.StringUtils.isNotBlank(appType) && org.apache.commons.lang3.StringUtils.isNotBlank(appId)) {
								// For appType "current" with a non-blank appId, the app id becomes
								// this page's own lowAppId.
								if (appType.equals("current")) {
									configJSONObject.put("appId", pageModel.getLowAppId());
								}
							}
						}

						log.info("修改后的配置项id= {}", pageCompModel.getId());
						log.info("修改后的配置项json= {}", configJSONObject.toJSONString());
						// Each component is written at once, one update per template entry.
						pageCompModel.setConfig(configJSONObject.toJSONString());
						onlDragPageCompDao.update(pageCompModel);
					}
				}
			});
		}
	}

	@Override
	public void updateVisitsNum(String id, Integer increaseCount) {
		OnlDragPage pageModel = getByIdForVisitsNum(id);
		if (null != pageModel) {
			// The stored count goes through toInt with 0 as the second argument before the
			// increase is added; for example, stored 5 and increaseCount 1 write 6.
			int visitsNum = DragCommonUtil.toInt(pageModel.getVisitsNum(), 0);
			pageModel.setVisitsNum(visitsNum + increaseCount);
			onlDragPageDao.updateVisitsNum(pageModel);
			log.info("仪表盘：{} 访问次数+1，总访问数量：{}", pageModel.getName(), pageModel.getVisitsNum()); 
		}
	}

	/**
	 * 复制仪表盘组件
	 *
	 * @param page
	 * @return
	 */
	private List<OnlDragPageComp> copyComps(OnlDragPage page) {
		List<OnlDragPageComp> comps = new ArrayList<>();
		JSONArray rawTemplate = JSONArray.parseArray(page.getTemplate());
		if (rawTemplate != null) {
			rawTemplate.forEach(o -> {
				JSONObject jsonObject = (JSONObject) o;
				String pageCompId = jsonObject.getString("pageCompId");
				OnlDragPageComp onlDragPageComp = onlDragPageCompDao.get(pageCompId);
				// Entries whose component row is not found keep their old pageCompId.
				if (onlDragPageComp != null) {
					// The loaded row is reused as the new one. Clearing its id makes insert assign
					// a fresh id, which is then written back into the template entry.
					onlDragPageComp.setId(null);
					onlDragPageComp.setPageId(page.getId());
					onlDragPageComp.setCreateTime(new Date());
					onlDragPageCompDao.insert(onlDragPageComp);
					jsonObject.put("pageCompId", onlDragPageComp.getId());
				}
			});
			// Only the page in memory changes, so callers must store it with a later update.
			page.setTemplate(rawTemplate.toJSONString());
			return comps;
		}
		// Returns null when the template does not parse to an array.
		return null;
	}

	/**
	 * 批量插入
	 * @param comps
	 * @param pageId
	 */
	public void saveComps(JSONArray comps, String pageId) {
		for (int i = 0; i < comps.size(); i++) {
			JSONObject jsonObject = comps.getJSONObject(i);
			OnlDragPageComp comp = new OnlDragPageComp();
			comp.setComponent(jsonObject.getString("component"));
			// An entry without config gets an empty string, not "{}".
			comp.setConfig(jsonObject.containsKey("config") ? jsonObject.getString("config") : "");
			comp.setPageId(pageId);
			onlDragPageCompDao.insert(comp);
			// From here on the entry carries only the reference, and getOneOnlPage restores the
			// config from the row.
			jsonObject.put("pageCompId", comp.getId());
			if (jsonObject.containsKey("config")) {
				jsonObject.remove("config");
			}
		}
	}

	@Override
	public DragPage<OnlDragPage> pageList(OnlDragPage onlDragPage, Integer pageNo, Integer pageSize) {
		MiniDaoPage<OnlDragPage> all = onlDragPageDao.getAll(onlDragPage, pageNo, pageSize);
		// Wraps the DAO's MiniDaoPage result in DragPage.
		return new DragPage<>(all);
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
		Map map = new HashMap(2);
		OnlDragPage page = onlDragPageDao.get(id);
		map.put("title", page.getName());
		map.put("path", page.getPath());
		// shareInfo 目前写死是null
		map.put("shareInfo", null);
		return map;
	}

	@Override
	public OnlDragPage getPageById(String id) {
		return onlDragPageDao.getById(id);
	}

	/**
	 * 返回所有的数量
	 *
	 * @return
	 */
	@Override
	public Integer count() {
		return onlDragPageDao.count();
	}

	/**
	 * 保存外联组件信息
	 *
	 * @param onlDragPage
	 */
	@CacheEvict(value = "drag:cache:page", key = "#onlDragPage.id")
	@Transactional(rollbackFor = Exception.class)
	@Override
	public void saveCompToPage(OnlDragPage onlDragPage) {
		// Unlike editOnlPageById, the page row is written as given: the components are not
		// rewritten and the update count is not checked.
		onlDragPageDao.update(onlDragPage);
	}

}

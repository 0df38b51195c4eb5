/*
 * Keeps the form-design records of a form designer in step with everything that hangs off them:
 * per-field permissions and list views on create, form data, permissions, views and caches on
 * delete, and Elasticsearch or MongoDB storage for the data. Most read paths go through getByCode
 * or getByIdCache, which are cached under one cache name keyed by code or id; write paths clear
 * those entries through deleteRedisCache, CacheEvict or direct Redis deletes. Many methods parse
 * the design JSON, whose "config" object holds form-level settings and whose "list" array holds
 * widgets, some of them containers with nested lists. The view methods turn a design, its stored
 * or online-table data and its widget flags into ModelAndView attributes. Copy, backup and restore
 * methods rebuild a form under a new or mapped code, id and app id and hand the list views to the
 * view service.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLowApp;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.constant.enums.LowAppAopEnum;
import org.jeecg.common.es.JeecgElasticsearchTemplate;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.common.lowapp.utils.LowAppCopyUtil;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.BrowserUtils;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.dynamic.db.DbTypeUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.util.DesformEsUtils;
import org.jeecg.modules.online.desform.mapper.DesignFormDataMapper;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormSettingService;
import org.jeecg.modules.online.desform.mongo.service.impl.DesignFormDataMongoServiceImpl;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.util.FormDataUtil;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.GetNameVo;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.index.IndexOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring bean registered under an explicit name; MyBatis-Plus ServiceImpl supplies baseMapper,
 * save, list, update and remove for DesignForm rows.
 */
@Service(value = "designFormServiceImpl")
public class DesignFormServiceImpl extends ServiceImpl<DesignFormMapper, DesignForm> implements IDesignFormService {

	/**
	 * Logger for reindex progress, cache work and link-record changes.
	 */
	private static final Logger log = LoggerFactory.getLogger(DesignFormServiceImpl.class);

	/**
	 * Same mapper that ServiceImpl exposes as baseMapper; both names are used below.
	 */
	@Autowired
	private DesignFormMapper designFormMapper;

	/**
	 * System API used here only to read dictionary items for select widgets.
	 */
	@Autowired
	private ISysBaseAPI sysBaseApi;
	/**
	 * Data service behind the form records; when it is the MongoDB implementation, redoPageIndex
	 * refuses to run.
	 */
	@Autowired
	private IDesignFormDataService designFormDataService;
	/**
	 * Queried directly by redoPageIndex so it can page through every data row with MyBatis-Plus.
	 */
	@Autowired
	private DesignFormDataMapper designFormDataMapper;

	/**
	 * Injected as the concrete class, so parseAuths and the batch and removal calls are the ones
	 * shown in saveMain and the delete methods.
	 */
	@Autowired
	private DesignFormAuthServiceImpl designFormAuthService;

	/**
	 * Marked Lazy, so Spring injects a proxy and resolves the real bean on first use, in the
	 * online-table branch of queryFormViewData.
	 */
	@Lazy
	@Autowired
	private IOnlineBaseExtApi onlineBaseExtApi;
	/**
	 * Elasticsearch template used to save, batch-save, drop and create one index per form code.
	 */
	@Autowired
	private JeecgElasticsearchTemplate jes;

	/**
	 * Used by deleteRedisCache to find cache keys by pattern and delete them.
	 */
	@Autowired
	public RedisTemplate<String, Object> redisTemplate;
	/**
	 * Owns the list views of a form: created in saveMain, deleted with the form, copied or backed
	 * up with it.
	 */
	@Autowired
	private IDesignFormListViewService designFormListViewService;
	/**
	 * Interface settings store; deleteAll clears a form's entry here too.
	 */
	@Autowired
	private IDesignFormSettingService designFormSettingService;
    /**
     * Used by createMongoDBIndex to make one collection per form code and add its indexes.
     */
    @Autowired
	private MongoTemplate mongoTemplate;
    /**
     * Lazy Redis helper used only by coverDesignForm to drop the two restored cache entries by
     * exact key.
     */
    @Autowired
	@Lazy
	private RedisUtil redisUtil;

	/**
	 * 1.主表信息保存
	 *
	 * 2.控件权限保存
	 *
	 * 3.创建默认视图
	 *
	 * @param designForm
	 */
	@Override
	@Transactional(rollbackFor = { Exception.class })
	public void saveMain(DesignForm designForm) {
		// 处理null值
		if (designForm.getUpdateCount() == null) {
			// A new design starts with an update count of 0; coverDesignForm uses 1 for a restored
			// one.
			designForm.setUpdateCount(0);
		}
		// A form saved with no type is stored as the DESFORM_TYPE_MV type; queryFormViewData
		// treats the SV type differently.
		if(oConvertUtils.isEmpty(designForm.getDesformType())){
			designForm.setDesformType(DesformConstant.DESFORM_TYPE_MV);
		}
		// Auth rows are only built if the insert reported a row, so a failed insert leaves no
		// permission rows; the id read below is the one the insert filled in.
		int res = designFormMapper.insert(designForm);
		// create design form auth
		if (res > 0 && oConvertUtils.isNotEmpty(designForm.getDesformDesignJson())) {
			// One auth seed per value-holding widget; parseAuths expands each seed into the stored
			// auth rows.
			List<DesignFormAuth> authList = new ArrayList<DesignFormAuth>();
			// recursive
			DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
				// skip container type
				if (item.getBooleanValue("isContainer")) {
					// Containers such as grids or cards hold no value, so they get no permission
					// rows of their own; their children are still visited.
					return;
				}
				// auth init
				DesignFormAuth auth = new DesignFormAuth();
				// Each auth row is tied to the form by both id and code, so removeByCode in the
				// delete methods can find them.
				auth.setDesformId(designForm.getId());
				auth.setDesformCode(designForm.getDesformCode());
				auth.setAuthTitle(item.getString("name"));
				auth.setAuthComKey(item.getString("key"));
				auth.setAuthField(item.getString("model"));
				auth.setStatus(DesformConstant.AUTH_STATUS_1);
				// is sub table
				boolean isSubTable = parent != null &&
						parent.getString("type").equals(WidgetTypes.SUB_TABLE_DESIGN.getType());
				// A widget whose direct parent is a sub-table design is flagged as a sub-table
				// field, e.g. a column inside a sub-table grid; a widget nested deeper under
				// another container is not.
				auth.setSubTable(isSubTable);
				// parse auths
				authList.addAll(designFormAuthService.parseAuths(auth));
			});
			// saveBatch is skipped for a design with only containers, which produces an empty
			// list.
			if (authList.size() > 0) {
				// Runs inside the same transaction as the insert, so an exception here rolls the
				// form row back as well.
				designFormAuthService.saveBatch(authList);
			}
		}
		// 创建默认视图
		designFormListViewService.createBaseView(designForm.getDesformCode());
	}

	/**
	 * Deletes one form by id, removing its data, row, permissions and views in that order; an
	 * unknown id does nothing.
	 */
	@Override
	@Transactional(rollbackFor = { Exception.class })
	public void delMain(String id) {
		// Reads the row first because data, permissions and views are keyed by code, not by the id
		// passed in.
		DesignForm designForm = baseMapper.selectById(id);
		if(designForm != null){
			designFormDataService.removeByCode(designForm.getDesformCode());
			designFormMapper.deleteById(designForm.getId());
			designFormAuthService.removeByCode(designForm.getDesformCode());
			// 删除视图
			designFormListViewService.deleteFormViewData(designForm.getDesformCode());
		}
	}

	/**
	 * Batch form of delMain that also clears each form's cached entries by code.
	 */
	@Override
	@Transactional(rollbackFor = { Exception.class })
	public void delBatchMain(Collection<? extends Serializable> idList) {
		// Ids that match no row are simply absent from the list, so they are skipped without
		// error.
		List<DesignForm> list = baseMapper.selectList(new LambdaQueryWrapper<DesignForm>().in(DesignForm::getId, idList));
		for (DesignForm designForm : list){
			designFormDataService.removeByCode(designForm.getDesformCode());
			designFormMapper.deleteById(designForm.getId());
			designFormAuthService.removeByCode(designForm.getDesformCode());
			// 删除缓存
			deleteRedisCache(designForm.getDesformCode());
			// 删除视图
			designFormListViewService.deleteFormViewData(designForm.getDesformCode());
		}
	}

	/**
	 * 根据表单code查询表单设计信息
	 *
	 * @param desformCode
	 * @return
	 */
	@Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode", unless = "#result == null")
	@Override
	public DesignForm getByCode(String desformCode) {
		// Cached by code; the unless clause means a missing form is queried again on the next call
		// rather than cached as null.
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<DesignForm>();
		queryWrapper.eq(DesignForm::getDesformCode, desformCode);
		DesignForm designForm = baseMapper.selectOne(queryWrapper);
		return designForm;
	}

	/**
	 * Shares the cache name with getByCode but is keyed by id, so one cache holds entries under
	 * both ids and codes.
	 */
	@Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformId", unless = "#result == null")
	@Override
	public DesignForm getByIdCache(String desformId) {
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<DesignForm>();
		queryWrapper.eq(DesignForm::getId, desformId);
		return baseMapper.selectOne(queryWrapper);
	}

	/**
	 * An id takes precedence over a code when the parameter carries both.
	 */
	@Override
	public DesignForm getByIdOrCode(@NotNull IdOrCodeParam param) {
		// Falls through to the code check only when the parameter does not report an id.
		if (param.isId()) {
			return this.getByIdCache(param.getId());
		} else if (param.isCode()) {
			return this.getByCode(param.getCode());
		}
		// Reached only when the parameter carries neither an id nor a code.
		throw new JeecgBootException("参数错误，id和code不能同时为空");
	}

	/**
	 * Separate cache mapping code to id; null results are not stored, so a form created later is
	 * still found.
	 */
	@Cacheable(cacheNames = "sys:cache:desform:code2id", key = "#desformCode", unless = "#result == null")
	@Override
	public String getIdByCode(String desformCode) {
		DesignForm designForm = this.getByCode(desformCode);
		if (designForm != null) {
			return designForm.getId();
		}
		return null;
	}

	/**
	 * Reverse of getIdByCode, cached under its own name keyed by id.
	 */
	@Cacheable(cacheNames = "sys:cache:desform:id2code", key = "#desformId", unless = "#result == null")
	@Override
	public String getCodeById(String desformId) {
		DesignForm designForm = this.getByIdCache(desformId);
		if (designForm != null) {
			return designForm.getDesformCode();
		}
		return null;
	}

	/**
	 * Cached in the byCode cache under "code:getName", so the deleteRedisCache pattern "code*"
	 * also clears it.
	 */
	@Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode + ':getName'", unless = "#result == null")
	@Override
	public GetNameVo getName(String desformCode) {
		DesignForm designForm = this.getByCode(desformCode);
		// An unknown code returns null, which the unless clause keeps out of the cache.
		if (designForm == null) return null;
		GetNameVo vo = new GetNameVo();
		vo.setDesformName(designForm.getDesformName());
		String appId = designForm.getLowAppId();
		// The app name needs an extra mapper query, so it is only fetched when the form belongs to
		// an app.
		if (oConvertUtils.isNotEmpty(appId)) {
			vo.setAppId(appId);
			vo.setAppName(baseMapper.getAppNameById(appId));
		}
		return vo;
	}

	/**
	 * Makes sure the MongoDB collection named after the form code exists, then indexes it for
	 * sorting by newest and filtering by delete flag.
	 */
	@Override
	public void createMongoDBIndex(String desformCode) {
		// The collection is created explicitly only if absent; calling this again on an existing
		// form is harmless.
		boolean isExist = mongoTemplate.collectionExists(desformCode);
		if (!isExist) {
			mongoTemplate.createCollection(desformCode);
		}
		// 创建索引
		IndexOperations indexOps = mongoTemplate.indexOps(desformCode);
		// ensureIndex creates the index only if it does not exist, so repeated calls do not
		// duplicate it.
		indexOps.ensureIndex(new Index().on("create_time", Sort.Direction.DESC));
		indexOps.ensureIndex(new Index().on("del_flag", Sort.Direction.ASC));
	}

	/**
	 * 查询表单视图数据
	 * @param designForm 表单设计对象
	 * @param dataId 表单数据id 可选
	 * @param onlineDataId online表单数据id 可选
	 * @param modelAndView 自动返回参数
	 * @return
	 */
	@Override
	public ModelAndView queryFormViewData(DesignForm designForm,
										  String dataId,
										  String onlineDataId,
										  ModelAndView modelAndView) {
		// Shared end point of every queryFormView* method, so a missing design from any lookup
		// fails here with one message.
		if (designForm == null) {
			throw new JeecgBootException("表单设计不存在！");
		}

		// 加载下拉框字典选项
		modelAndView.addObject("designForm", this.loadDictOptionsDesignForm(designForm));

		// 查询实际的表单编码
		String queryDesformCode = designForm.getDesformCode();
		// For the SV form type the data lives under the parent form's code, so lookups below use
		// parentCode; for any other type the form's own code is used.
		if(DesformConstant.DESFORM_TYPE_SV.equals(designForm.getDesformType())){
			queryDesformCode = designForm.getParentCode();
		}
		modelAndView.addObject("queryDesformCode", queryDesformCode);
		// The dataId "add" means a blank new form: no data is loaded and only the design and
		// widget flags go to the view.
		String addId = "add";
		if (!addId.equals(dataId)) {
			DesignFormData designFormData = null;
			// online页面独立流程渲染表单，关联online表单
			if (StringUtils.isNotEmpty(onlineDataId)) {
				// The online table name comes from config.onlineForm in the design JSON; a design
				// without it leaves the data null and the method throws below.
				String tbname = null;
				String desformDesignStr = designForm.getDesformDesignJson();
				if(oConvertUtils.isNotEmpty(desformDesignStr)) {
					JSONObject json = JSONObject.parseObject(desformDesignStr);
					Object configObject = json.get("config");
					if (configObject != null) {
						JSONObject config = (JSONObject) configObject;
						Object onlineFormObject = config.get("onlineForm");
						if (onlineFormObject != null) {
							// Cast straight to String, so onlineForm must be stored as a string in
							// the design config.
							tbname = (String) onlineFormObject;
						}
					}
				}
				if (StringUtils.isNotEmpty(tbname)) {
					designFormData = new DesignFormData();
					// Loads the online record as an object with "main", "one2one" and "one2many"
					// parts; a null result means no such row.
					JSONObject allData = onlineBaseExtApi.cgformQueryAllDataByTableName(tbname, onlineDataId);
					if (allData == null) {
						throw new JeecgBootException("表单数据不存在！");
					}
					// The main fields become the flat data map; sub-table data is merged into the
					// same map below.
					JSONObject dataMap = allData.getJSONObject("main");

					// One-to-one sub-table fields are flattened with a "#" separator, e.g. table
					// "addr" with field "city" becomes key "addr#city".
					JSONObject one2oneData = allData.getJSONObject("one2one");
					JSONObject one2manyData = allData.getJSONObject("one2many");
					if (one2oneData != null) {
						for (String subTableName : one2oneData.keySet()) {
							JSONObject subData = one2oneData.getJSONObject(subTableName);
							for (String fieldKey : subData.keySet()) {
								dataMap.put(subTableName + "#" + fieldKey, subData.get(fieldKey));
							}
						}
					}
					if (one2manyData != null) {
						for (String subTableName : one2manyData.keySet()) {
							String deString  = null;
							try {
								// One-to-many rows are serialised to a JSON array string and
								// URL-encoded with UTF-8; if encoding fails the value stays null.
								deString = URLEncoder.encode(one2manyData.getJSONArray(subTableName).toJSONString(),"UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// The encoded rows are stored under "sub-table-design_" plus the table
							// name, e.g. "sub-table-design_items".
							dataMap.put("sub-table-design" + "_" + subTableName, deString);
						}
					}
					// Oracle 下字段名转为小写
					try {
						// On Oracle the map keys are lowercased before serialising; if detecting
						// the database type throws, the keys are kept as they are.
						DbType dbType = CommonUtils.getDatabaseTypeEnum();
						if (DbTypeUtils.dbTypeIsOracle(dbType)) {
							designFormData.setDesformDataJson( JSONObject.toJSONString(FormDataUtil.transLowerCaseMapKey(dataMap)));
						}else{
							designFormData.setDesformDataJson(JSONObject.toJSONString(dataMap));
						}
					} catch (Exception e) {
						e.printStackTrace();
						designFormData.setDesformDataJson(JSONObject.toJSONString(dataMap));
					}
					// The built record carries the form id, code, name, online table and online
					// row id so it can be rendered like a stored record.
					designFormData.setDesformId(designForm.getId());
					designFormData.setDesformCode(designForm.getDesformCode());
					designFormData.setDesformName(designForm.getDesformName());
					designFormData.setOnlineFormCode(tbname);
					designFormData.setOnlineFormDataId(onlineDataId);
					// 查询mp的唯一表单id
					DesignFormData mp = designFormDataService.getByOnlineDataId(queryDesformCode, onlineDataId);
					if (mp != null) {
						designFormData.setId(mp.getId());
					} else {
						// With no linked record the view gets this fixed placeholder id instead of
						// a real one.
						designFormData.setId("ONLINE-DATA-TEMP-ID");
					}
				}
			} else {
				// Without an online row id the data is read from the designer's own store by query
				// code and data id.
				designFormData = designFormDataService.getById(queryDesformCode, dataId);
			}
			// Also covers the online branch when the design has no onlineForm table, since the
			// data then stays null.
			if (designFormData == null) {
				throw new JeecgBootException("表单数据不存在，dataId=" + dataId);
			}
			modelAndView.addObject("designFormData", designFormData);
			if (designFormData != null) {
				log.debug(" designFormData: " + designFormData.toString());
				// The translated copy has dictionary and link values resolved for display,
				// alongside the raw record added above.
				JSONObject translData = designFormDataService.translateOneData(designForm, designFormData);
				// Circular-reference detection is off, so repeated objects are written out in full
				// rather than as fastjson "$ref" markers.
				modelAndView.addObject("translData", JSON.toJSONString(translData, SerializerFeature.DisableCircularReferenceDetect));
			}
		}
		// 判断是否需要渲染特殊控件
		this.updateHasWidgets(designForm.getDesformDesignJson(), modelAndView);
		return modelAndView;
	}

	/**
	 * Looks the design up by primary key through ServiceImpl.getById, not through the cached
	 * getByIdCache.
	 */
	@Override
	public ModelAndView queryFormViewById(String desformId, String dataId, String onlineDataId, ModelAndView modelAndView) {
		DesignForm designForm = getById(desformId);
		return queryFormViewData(designForm, dataId, onlineDataId, modelAndView);
	}

	/**
	 * Internal, non-external variant: the external-link checks in the five-argument overload are
	 * skipped.
	 */
	@Override
	public ModelAndView queryFormViewByCode(IdOrCodeParam idOrCode,
											String dataId,
											String onlineDataId,
											ModelAndView modelAndView) {
		return queryFormViewByCode(idOrCode, dataId, onlineDataId, false, modelAndView);
	}

	/**
	 * Prefers a mobile child view: the first form whose parentCode is the given code and whose
	 * mobile flag is Y; if none, the form itself is rendered.
	 */
	@Override
	public ModelAndView queryFormAutoViewByCode(String desformCode,
												String dataId,
												String onlineDataId,
												ModelAndView modelAndView) {
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<DesignForm>();
		queryWrapper.eq(DesignForm::getParentCode, desformCode);
		queryWrapper.eq(DesignForm::getIzMobileView, DesformConstant.IS_MOBILE_VIEW_Y);
		List<DesignForm> designFormList = super.list(queryWrapper);
		DesignForm mobileForm = null;
		// With several flagged children the first one in the list result is used;
		// updateDefMobileViewStatus keeps one flagged per parent.
		if (designFormList.size() > 0) {
			mobileForm = designFormList.get(0);
		} else {
			mobileForm = this.getByCode(desformCode);
		}
		if (mobileForm == null) {
			throw new JeecgBootException("表单设计不存在！");
		}
		return queryFormViewData(mobileForm, dataId, onlineDataId, modelAndView);
	}

	/**
	 * When isExternal is true the design's config decides whether the public link may open and
	 * what header and title the page shows.
	 */
	@Override
	public ModelAndView queryFormViewByCode(IdOrCodeParam idOrCode,
											String dataId, String onlineDataId,
											boolean isExternal,
											ModelAndView modelAndView) {
		DesignForm designForm = this.getByIdOrCode(idOrCode);
		// 存在，并且是对外的
		if (designForm != null && isExternal) {
			JSONObject json = JSON.parseObject(designForm.getDesformDesignJson());
			JSONObject config = json.getJSONObject("config");
			// 是否能够展示到外链页面，默认false
			boolean allowExternalLink = config.getBooleanValue("allowExternalLink");
			// allowExternalLink defaults to false through getBooleanValue, so a config without the
			// key blocks the external page.
			if (!allowExternalLink) {
				throw new JeecgBootException("已禁止访问此链接");
			}
			// 是否能够展示提交数据，默认true
			Boolean showSaveData = config.getBoolean("externalLinkShowData");
			// externalLinkShowData defaults to true: only an explicit false hides submitted data,
			// e.g. a missing key gives showSaveData true.
			modelAndView.addObject("showSaveData", showSaveData == null || showSaveData);

			// 对外展示的页面标题
			String externalTitle = config.getString("externalTitle");
			// An empty external title falls back to the form name.
			if (oConvertUtils.isEmpty(externalTitle)) {
				externalTitle = designForm.getDesformName();
			}
			modelAndView.addObject("externalTitle", externalTitle);

			// 对外展示的页面顶部图片
			String headerImgUrl = config.getString("headerImgUrl");
			boolean showHeaderImg = false;
			// The header image is only exposed, as an HTTP access URL, when a path is set;
			// showHeaderImg is false otherwise.
			if (oConvertUtils.isNotEmpty(headerImgUrl)) {
				showHeaderImg = true;
				modelAndView.addObject("headerImgUrl", DesformUtils.getFileAccessHttpUrl(headerImgUrl));
			}
			modelAndView.addObject("showHeaderImg", showHeaderImg);
		}
		return queryFormViewData(designForm, dataId, onlineDataId, modelAndView);
	}

	/**
	 * 是否需要渲染特殊控件
	 * @param designJson
	 * @param modelAndView
	 */
	@Override
	public void updateHasWidgets(String designJson, ModelAndView modelAndView) {
		// A null design adds none of the widget flags to the view.
		if(designJson == null){
			return;
		}
		JSONObject json = JSON.parseObject(designJson);
		JSONObject config = json.getJSONObject("config");
		// config.hasWidgets, when saved, is used as is; otherwise the widget types are collected
		// by walking the whole design.
		JSONArray hasWidgets = null;
		if(config!=null){
			hasWidgets = config.getJSONArray("hasWidgets");
		}
		if(hasWidgets==null){
			// Each widget type is added once, e.g. three text inputs and one map give two entries.
			final JSONArray finalHasWidgets = new JSONArray();
			// recursive all widget
			DesformUtils.recursiveAllWidget(json.getJSONArray("list"), (type, item, parent) -> {
				// exists check
				if(!finalHasWidgets.contains(type.getType())){
					finalHasWidgets.add(type.getType());
				}
			});
			hasWidgets = finalHasWidgets;
		}
		HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
		boolean isMobile = BrowserUtils.isMobile(request);
		// update hasWidgets to parameter
		boolean hasMap = hasWidgets.contains(WidgetTypes.MAP.getType());
		boolean hasLocation = hasWidgets.contains(WidgetTypes.LOCATION.getType());
		// Map and location widgets both need the map assets, so either one sets hasMap.
		modelAndView.addObject("hasMap", hasMap || hasLocation);
		// The rich-text editor and Markdown flags are only true for non-mobile requests, so mobile
		// pages never load those assets even when the design has them.
		boolean hasEditor = !isMobile && hasWidgets.contains(WidgetTypes.EDITOR.getType());
		modelAndView.addObject("hasEditor",hasEditor);
		boolean hasMarkdown = !isMobile && hasWidgets.contains(WidgetTypes.MARKDOWN.getType());
		modelAndView.addObject("hasMarkdown",hasMarkdown);
	}

	/**
	 * 加载数据字典选项
	 *
	 * @param designForm
	 */
	@Override
	public DesignForm loadDictOptionsDesignForm(DesignForm designForm) {
		// Fills every select widget that is bound to a dictionary with the dictionary's current
		// items before the design goes to the page.
		String designJson = designForm.getDesformDesignJson();
		if (StringUtils.isEmpty(designJson)) {
			return designForm;
		}
		// OrderedField keeps the keys in the order they were saved, so the rewritten JSON keeps
		// its original layout.
		JSONObject json = JSONObject.parseObject(designJson, Feature.OrderedField);
		JSONArray list = json.getJSONArray("list");

		// Only one level of nesting is visited: widgets directly inside grid or sub-table columns
		// and directly inside a card; deeper containers are treated as plain widgets.
		for (int i = 0; i < list.size(); i++) {
			JSONObject item = list.getJSONObject(i);
			String type = item.getString("type");
			//该控件为表格类
			if ("grid".equals(type) || "sub-table-design".equals(type)) {
				// Grid and sub-table widgets keep their children in columns[j].list.
				JSONArray columns = item.getJSONArray("columns");
				for (int j = 0; j < columns.size(); j++) {
					JSONArray columnList = columns.getJSONObject(j).getJSONArray("list");
					for (int k = 0; k < columnList.size(); k++) {
						JSONObject field = columnList.getJSONObject(k);
						ifCurrentIsSelect(field);
					}
				}
			} else if("card".equals(type)){
				// A card keeps its children in its own list.
				JSONArray columnList = item.getJSONArray("list");
				for (int k = 0; k < columnList.size(); k++) {
					JSONObject field = columnList.getJSONObject(k);
					ifCurrentIsSelect(field);
				}
			}else{
				//不为表格的情况
				ifCurrentIsSelect(item);
			}
		}
		// WriteMapNullValue keeps keys whose value is null, so fields saved as null stay in the
		// returned design.
		designForm.setDesformDesignJson(JSON.toJSONString(json,SerializerFeature.WriteMapNullValue));
		return designForm;
	}

	/**
	 *加载禁用启用
	 * @param designForm
	 */
	@Override
	public DesignForm loadTaskFieldAuthsDesignForm(DesignForm designForm,
												   List<DesignFormAuth> designFormAuthList) {
		// Applies task-level field permissions to every widget in the design, at any depth, and
		// writes the result back into the passed form.
		String designJson = designForm.getDesformDesignJson();
		if (StringUtils.isEmpty(designJson)) {
			return designForm;
		}
		JSONObject json = JSONObject.parseObject(designJson, Feature.OrderedField);
		JSONArray list = json.getJSONArray("list");
		// Unlike loadDictOptionsDesignForm this uses the full recursive walk, so widgets nested at
		// any depth are adjusted.
		DesformUtils.recursiveAllWidget(list, (type, item, parent) -> {
			customTaskFieldEditable(item, designFormAuthList);
		});
		// Only the returned entity is changed; nothing is written to the database here.
		designForm.setDesformDesignJson(JSON.toJSONString(json, SerializerFeature.WriteMapNullValue));
		return designForm;
	}

	/**
	 * 是否字典控件
	 *
	 */
	private void ifCurrentIsSelect(JSONObject item){
		// Only select widgets are touched; any other type passes through unchanged.
		String type = item.getString("type");
		if (WidgetTypes.SELECT.getType().equals(type)) {
			JSONArray selectOptions = queryDictOptions(item);
			// A null result means the select is not dictionary-bound, so its existing options are
			// kept.
			if (selectOptions != null) {
				JSONObject options = item.getJSONObject("options");
				// remote is set to false so the front end uses the inlined options instead of
				// loading them itself, and isDictItem marks them as dictionary items.
				options.put("remote", false);
				options.put("showLabel", true);
				options.put("options", selectOptions);
				options.put("isDictItem", true);
			}
		}
	}

	/**
	 * 重新加载控件是否可编辑
	 * 【用于审批控件自定义填报】
	 *
	 */
	private void customTaskFieldEditable(JSONObject field,
										 List<DesignFormAuth> designFormAuthList){
		// Auth rows are matched to the widget by model; a null authField on any row would throw in
		// equals.
		JSONObject options = null;
		String fieldModel = field.getString("model");
		//判断是否有编辑权限
		Boolean isEdit = designFormAuthList.stream()
				.anyMatch(e -> e.getAuthField().equals(fieldModel) && e.getAuthType() != null && "2".equals(e.getAuthType()));
		//判断是否只读
		Boolean isReadOnly = designFormAuthList.stream()
				.anyMatch(e -> e.getAuthField().equals(fieldModel) && e.getAuthType() != null && "1".equals(e.getAuthType()));
		//判断是否必填
		Boolean isRequired = designFormAuthList.stream()
				.anyMatch(e -> e.getAuthField().equals(fieldModel) && e.getRequired() != null && e.getRequired());
		// Rules are checked in the order required, then edit, then read-only, so required wins: a
		// field with both a read-only row and a required row ends up editable and required.
		options = field.getJSONObject("options");
		// "authType": 1, 只读
		// "authType": 2, 编辑
		if (isRequired != null && isRequired) {
			// A required field is also forced visible and editable, since it must be filled in.
			options.put("readonly", false);
			options.put("disabled", false);
			options.put("required", true);
			options.put("hidden",false);
			// 必填时设置必填校验规则
			String ruleString = "[{\"required\":true,\"message\":\"${title}必须填写\"}]";
		    // Replaces any existing rules with a single required rule whose message uses the
		    // ${title} placeholder.
		    JSONArray rulesArray = (JSONArray)JSONArray.parseArray(ruleString);
		    field.put("rules", rulesArray);
		} else if (isEdit != null && isEdit) {
			// authType "2" makes the field visible and editable.
			options.put("hidden",false);
			options.put("readonly", false);
			options.put("disabled", false);
		} else if (isReadOnly != null && isReadOnly) {
			// authType "1" shows the field but makes it read-only and disabled; a field with no
			// matching row keeps its saved options.
			options.put("hidden",false);
			options.put("readonly", true);
			options.put("disabled", true);
		}
	}

	/**
	 * 字典控件查询字典选项数据
	 * @param item
	 */
	private JSONArray queryDictOptions(JSONObject item){
		// Builds label/value/itemColor options from a dictionary, or returns null when the select
		// is not dictionary-bound.
		try {
			JSONObject options = item.getJSONObject("options");
			String remoteType = options.getString("remote");
			// Only remote type "dict" is handled; any other value, or no value, returns null.
			if(!"dict".equals(remoteType)){
				return null;
			}
			String dictCode = options.getString("dictCode");
			List<DictModel> dictItems;
			// An empty dictCode yields an empty option list rather than null, so the select still
			// gets switched to local options.
			if(oConvertUtils.isNotEmpty(dictCode)){
				dictItems  = sysBaseApi.queryDictItemsByCode(dictCode);
			}else{
				dictItems = new ArrayList<>();
			}
			JSONArray selectOptions = new JSONArray();
			// Each dictionary item becomes one option, e.g. text "Male", value "1" gives
			// {"label":"Male","value":"1","itemColor":...}.
			for(DictModel dictModel : dictItems){
				JSONObject option = new JSONObject();
				option.put("label", dictModel.getText());
				option.put("value", dictModel.getValue());
				option.put("itemColor", dictModel.getColor());
				selectOptions.add(option);
			}
			return selectOptions;
		} catch (SerializationException e) {
			// A Redis serialization failure while reading the dictionary is treated like an
			// unbound select.
			return null;
		}
	}

	/**
	 * Reindexes form data into Elasticsearch, either all in one query or page by page when
	 * pageSize is given.
	 */
	@Override
	public Result redoAllIndex(String rowIds, Integer pageSize, boolean batchSave) {
		// With no page size everything is loaded at once and batchSave is honoured as passed.
		if (pageSize == null) {
			return redoPageIndex(rowIds, null, null, batchSave);
		}
		return redoPageIndex(rowIds, 1, pageSize, batchSave);
	}

	/**
	 * 分页快速重置ES索引
	 *
	 * @param rowIds  指定重置的表单id，逗号分隔
	 * @param pageNum 指定页码
	 * @param pageSize 分页容量
	 * @param batchSave 是否批量操作
	 */
	private Result redoPageIndex(String rowIds, Integer pageNum, Integer pageSize, boolean batchSave) {
		// Runs the reindex and turns any exception, including the MongoDB refusal, into an error
		// Result instead of throwing.
		try {
			// With the MongoDB data service there are no Elasticsearch indexes to rebuild, so the
			// call fails at once.
			if(designFormDataService instanceof DesignFormDataMongoServiceImpl){
				throw new JeecgBootException("MongoDB 下无需重置索引");
			}
			long begin = System.currentTimeMillis();
			log.info("-- 已开始快速重置ES索引数据");
            LambdaQueryWrapper<DesignFormData> queryWrapper = new LambdaQueryWrapper<>();
            // rowIds are form ids, comma-separated, e.g. "a,b" limits the rebuild to data of forms
            // a and b; empty means all data.
            if (oConvertUtils.isNotEmpty(rowIds)) {
                queryWrapper.in(DesignFormData::getDesformId, Arrays.asList(rowIds.split(",")));
            }
            Page<DesignFormData> pageList = null;
            List<DesignFormData> dataList;
            if (pageNum != null && pageSize != null) {
                // Paged mode always uses batch saving, whatever the caller passed.
                batchSave = true;
                pageList = designFormDataMapper.selectPage(new Page<>(pageNum, pageSize), queryWrapper);
                dataList = pageList.getRecords();
                log.info("-- 快速分页重置：（第 " + pageList.getCurrent() + " 页/共 " + pageList.getPages() + " 页）");
            } else {
                dataList = designFormDataMapper.selectList(queryWrapper);
            }

            // Widget lists are cached per form code for the whole run, so each design is parsed
            // once even across many rows.
            Map<String, DesformWidgetList> widgetListMap = new HashMap<>(10);
            int successCount = 0;
            int failCount = 0;
            // Row-by-row mode saves each record on its own and counts successes and failures.
            if (!batchSave) {
                for (int i = 0; i < dataList.size(); i++) {
                    DesignFormData dataItem = dataList.get(i);
					String desformCode = dataItem.getDesformCode();
                    log.info("---- 正在重置：" + desformCode + "（第 " + (i + 1) + " 个/共 " + dataList.size() + " 个）");
                    JSONObject dataJson = JSON.parseObject(dataItem.getDesformDataJson());
					handleEsErrorData(desformCode, widgetListMap, dataJson);
                    // 转换为ES存储格式
                    DesformEsUtils.conversionEsData(widgetListMap.get(desformCode), dataJson);
                    // Each document is written to the form code's index under type "design_form"
                    // with the data row id as document id.
                    if (jes.saveOrUpdate(desformCode, "design_form", dataItem.getId(), dataJson)) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                }
            } else {
                // Batch mode groups rows by form code so each index gets one batch write.
                Map<String, JSONArray> saveMap = new HashMap<>(10);
                for (DesignFormData dataItem : dataList) {
					String desformCode = dataItem.getDesformCode();
                    JSONObject dataJson = JSON.parseObject(dataItem.getDesformDataJson());
                    // The row id is put into the JSON because batch saving has no separate id
                    // argument.
                    dataJson.put("id", dataItem.getId());
                    JSONArray saveDataList = saveMap.computeIfAbsent(desformCode, k -> new JSONArray());
                    saveDataList.add(dataJson);
                }
                // Batch results are not counted, so failCount stays 0 and the batch path always
                // logs full success.
                for (String desformCode : saveMap.keySet()) {
                    JSONArray saveDataList = saveMap.get(desformCode);
                    for (int i = 0; i < saveDataList.size(); i++) {
                        JSONObject dataJson = saveDataList.getJSONObject(i);
						handleEsErrorData(desformCode, widgetListMap, dataJson);
                        // 转换为ES存储格式
                        DesformEsUtils.conversionEsData(widgetListMap.get(desformCode), dataJson);
                    }
                    log.info("---- 正在批量重置：" + desformCode + "（共 " + saveDataList.size() + " 条数据）");
                    // One batch call per form code, e.g. 300 rows over 2 forms make 2 calls.
                    jes.saveBatch(desformCode, "design_form", saveDataList);
                }
            }

			long end = System.currentTimeMillis();
            String msg;
            // Only the row-by-row path can report failures in this message.
            if (failCount == 0) {
                msg = "快速重置ES索引全部成功!";
            } else {
                msg = String.format("快速重置ES索引：成功了%s条，失败了%s条", successCount, failCount);
            }
            log.info("-- " + msg);
			log.info("-- 总耗时：" + (end - begin) + " ms");

            // Recurses to the next page while MyBatis-Plus reports one, e.g. 1050 rows with
            // pageSize 500 run pages 1, 2 and 3; only the last page's Result is returned.
            if (pageList != null && pageList.hasNext()) {
                return redoPageIndex(rowIds, ++pageNum, pageSize, batchSave);
            } else {
                return Result.ok();
            }
		} catch (Exception e) {
            e.printStackTrace();
            return Result.error(e.getMessage());
        }
	}

	/**
	 * Strips values known to fail Elasticsearch conversion, using the widget list cached in
	 * widgetListMap for the code.
	 */
	private void handleEsErrorData(String desformCode,
								   Map<String, DesformWidgetList> widgetListMap,
								   JSONObject dataJson) {
		// Loads and caches the widget list on first use of a form code; conversionEsData later
		// reads the same cached entry.
		DesformWidgetList widgetList = widgetListMap.get(desformCode);
		if (widgetList == null) {
			DesignForm designForm = getByCode(desformCode);
			widgetList = DesformUtils.getDesformWidgetListByEntity(designForm);
			widgetListMap.put(desformCode, widgetList);
		}
		// Only main-form widgets are checked; sub-table widgets are not visited here.
		for (DesformWidget widget : widgetList.main) {
			// 附件图片ID报错
			if (widget.getType() == WidgetTypes.IMGUPLOAD || widget.getType() == WidgetTypes.FILE_UPLOAD) {
				// Image and file upload values are always removed from the indexed copy.
				dataJson.remove(widget.getModel());
			}
			// 日期为空报错
			if ((widget.getType() == WidgetTypes.DATE || widget.getType() == WidgetTypes.TIME)
					&& oConvertUtils.isEmpty(dataJson.get(widget.getModel()))) {
				// Date and time fields are removed only when empty, e.g. a blank date is dropped
				// while "2020-01-01" is kept.
				dataJson.remove(widget.getModel());
			}
		}
	}


	/**
	 * Drops and recreates the Elasticsearch index of each selected form, then refills them through
	 * redoAllIndex in batch mode.
	 */
	@Override
	public Result redoAllIndexForce(String rowIds, Integer pageSize) {
		try {
			log.info("-- 已开始强制重置ES索引");
			LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
			if (oConvertUtils.isNotEmpty(rowIds)) {
				// rowIds are form ids here and are passed on unchanged, so the data rebuild covers
				// the same forms.
				queryWrapper.in(DesignForm::getId, Arrays.asList(rowIds.split(",")));
			}
			List<DesignForm> allForm = super.list(queryWrapper);
			long begin = System.currentTimeMillis();
			// Each form's index is removed before it is created again, so old mappings and
			// documents are gone before refilling.
			for (int i = 0; i < allForm.size(); i++) {
				DesignForm formItem = allForm.get(i);
				String desformCode = formItem.getDesformCode();
				log.info("---- 正在重置：" + desformCode + "（第 " + (i + 1) + " 个/共 " + allForm.size() + " 个）");
				// 删除索引
				jes.removeIndex(desformCode);
				// 创建索引
				jes.createIndex(desformCode);
			}

			// Only the index reset is timed here; the data refill logs its own time.
			long end = System.currentTimeMillis();
			log.info("-- 强制重置ES索引完成，即将开始快速重置数据");
			log.info("-- 总耗时：" + (end - begin) + " ms");
			// 重置数据
			return redoAllIndex(rowIds, pageSize, true);
		} catch (Exception e) {
			e.printStackTrace();
			return Result.error(e.getMessage());
		}
	}

	/**
	 * Moves the mobile-view flag: first sets N on the rows the first wrapper selects, then sets Y
	 * on the form with desformCode.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean updateDefMobileViewStatus(String parentCode, String desformCode) {
		DesignForm updateEntity = new DesignForm();
		QueryWrapper<DesignForm> updateWrapper = new QueryWrapper<>();
		updateEntity.setIzMobileView(DesformConstant.IS_MOBILE_VIEW_N);
		// MyBatis-Plus joins the two eq calls with AND and the or() adds an OR branch, giving
		// iz_mobile_view = Y AND desform_code = parent OR parent_code = parent.
		updateWrapper.eq("iz_mobile_view", DesformConstant.IS_MOBILE_VIEW_Y)
				.eq("desform_code", parentCode)
				.or().eq("parent_code", parentCode);
		super.update(updateEntity, updateWrapper);
		// The same entity is reused with the flag flipped to Y for the second update.
		updateEntity.setIzMobileView(DesformConstant.IS_MOBILE_VIEW_Y);
		updateWrapper = new QueryWrapper<>();
		updateWrapper.eq("desform_code", desformCode);
		super.update(updateEntity, updateWrapper);
		return true;
	}

	/**
	 * Removes every cache entry in the byCode cache whose key starts with the form code.
	 */
	@Override
	public void deleteRedisCache(String desformCode) {
		// Spring's Redis cache keys are "cacheName::key", so the pattern covers the entry by code
		// and suffixed entries such as "code:getName" and "code:e-fields-v3-...".
		Set<String> keys = redisTemplate.keys("sys:cache:desform:byCode"+"::"+desformCode+"*");
		// Nothing is deleted when no key matches.
		if(keys!=null && !keys.isEmpty()) {
			redisTemplate.delete(keys);
		}
	}

	/** 返回前端的表单子表配置 */
	@Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode + ':e-fields-v3-' + #subTable + '-' + #advancedSetting")
	@Override
	public JSONObject getEfficientFieldsByCode(String desformCode, boolean subTable, boolean advancedSetting) {

		// Cached per code, sub-table flag and advanced-setting flag; excludes no widget types.
		return getDesformFields(desformCode, subTable, advancedSetting, null);
	}

	/**
	 * 返回排除了某些控件类型后，前端的表单子表配置
	 */
	private JSONObject getDesformFields(String desformCode,
										boolean subTable,
										boolean advancedSetting,
										List<String> excludeTypeList) {
		// An unknown code throws with a not-found status code instead of returning null.
		DesignForm designForm = this.getByCode(desformCode);
		if (designForm == null) {
			log.info("表单："+desformCode+" 不存在！");
			throw new JeecgBootException("表单设计不存在！", CommonConstant.SC_INTERNAL_NOT_FOUND_404);
		}
		// A form saved with no design JSON parses to null and is reported as unsaved.
		JSONObject json = JSON.parseObject(designForm.getDesformDesignJson());
		if (json == null) {
			throw new JeecgBootException("表单设计未保存！");
		}
		JSONObject config = json.getJSONObject("config");
		JSONArray dataList = json.getJSONArray("list");
		JSONObject result = new JSONObject();
		result.put("id", designForm.getId());
		result.put("desformCode", designForm.getDesformCode());
		result.put("desformName", designForm.getDesformName());
		// titleField is read from config, so a design without config would fail here.
		result.put("titleField", config.getString("titleField"));
		JSONArray fields = new JSONArray();
		// Children of each sub-table are collected by the sub-table's key, so the same array is
		// found whichever of parent or child the walk reaches first.
		final Map<String, JSONArray> subTableChildren = new HashMap<>();
		DesformUtils.recursiveAllWidget(dataList, (type, item, parent) -> {
			// With subTable false the sub-table widget is skipped, and its children still go into
			// subTableChildren only, so they never reach fields.
			if (!subTable && type == WidgetTypes.SUB_TABLE_DESIGN) {
				return;
			}
			// 【本身没有值】或者【本身是分组】
			if (type != WidgetTypes.SUB_TABLE_DESIGN &&
					DesformConstant.WIDGET_NOT_VALUE_FIELDS.contains(type)) {
				// Widgets without a value, such as layout items, are dropped, but a sub-table
				// passes this check even though it is in that set.
				return;
			}
			// 排除某些控件类型
			if (excludeTypeList != null && excludeTypeList.indexOf(type.getType()) >= 0) {
				return;
			}
			// Only the listed keys are copied, so other widget properties are not returned.
			JSONObject widget = new JSONObject();
			widget.put("key", item.getString("key"));
			widget.put("type", item.getString("type"));
			widget.put("name", item.getString("name"));
			widget.put("model", item.getString("model"));
			widget.put("options", item.getJSONObject("options"));
			widget.put("rules", item.getJSONArray("rules"));
			// advancedSetting is copied only when the caller asks for it, keeping the default
			// response smaller.
			if(advancedSetting){
				widget.put("advancedSetting", item.getJSONObject("advancedSetting"));
			}
			// 当前字段是否为子表字段
			if (item.containsKey("isSubTable")) {
				widget.put("isSubTable", item.getString("isSubTable"));
			}
			// A widget whose direct parent is a sub-table goes into that sub-table's children
			// instead of the top-level fields.
			if (parent != null && WidgetTypes.SUB_TABLE_DESIGN.getType().equals(parent.getString("type"))) {
				String subTableKey = parent.getString("key");
				JSONArray children = subTableChildren.get(subTableKey);
				if (children == null) {
					children = new JSONArray();
					subTableChildren.put(subTableKey, children);
				}
				children.add(widget);
				return;
			}
			// The sub-table gets a reference to the shared children array, so columns visited
			// after it still show up in its output.
			if (type == WidgetTypes.SUB_TABLE_DESIGN) {
				String subTableKey = item.getString("key");
				JSONArray children = subTableChildren.get(subTableKey);
				if (children == null) {
					children = new JSONArray();
					subTableChildren.put(subTableKey, children);
				}
				widget.put("children", children);
			}
			// Top-level value widgets and sub-tables end up in fields in walk order.
			fields.add(widget);
		});
		result.put("fields", fields);

		return result;
	}

	/**
	 * 排除某些控件类型，获取表单配置
	 * @param desformCode 表单编码
	 * @param subTable 是否有子表
	 * @param advancedSetting 是否需要查询出控件的其他设置信息
	 * @param excludeTypeList 要都排除哪些控件类型
	 * @return
	 */
	@Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode + ':e-fields-v3-' + #subTable + '-' + #advancedSetting + '-exclude-' + #excludeTypeList")
	@Override
	public JSONObject getEfficientFieldsByCodeWithExclude(String desformCode, boolean subTable, boolean advancedSetting, List<String> excludeTypeList) {
		// Builds the field list with the excluded types removed, then merges display options into
		// link-field widgets; the list's toString is part of the cache key.
		JSONObject result = getDesformFields(desformCode, subTable, advancedSetting, excludeTypeList);
		// 处理关联字段
		getLinkFieldConfig(result);
		return result;
	}

	/**
	 * 处理关联字段，把所显示字段控件的 options 合并到关联字段的 options 中
	 * @param result
	 */
	private void getLinkFieldConfig(JSONObject result) {
		// For each link-field widget, finds its link-record widget in the same field list, opens
		// the record's source form and copies the options of the shown field into the link field.
		JSONArray fieldArray = result.getJSONArray("fields");
		Map<String,List<DesformWidget>> map = new HashMap<>();
		for (int i = 0; i < fieldArray.size(); i++){
			JSONObject widget = fieldArray.getJSONObject(i);
			// Only link-field widgets are changed; every other widget is left as built.
			if (WidgetTypes.LINK_FIELD.getType().equals(widget.getString("type"))){
				JSONObject optionsJson = widget.getJSONObject("options");
				// The options are converted to DesformOptions to read linkRecordKey and showField.
				DesformOptions options = JSONObject.parseObject(optionsJson.toJSONString(), DesformOptions.class);
				String linkRecordKey = options.getLinkRecordKey();
				String showField = options.getShowField();

				out://当前循环的fieldArray
				for (int j = 0; j < fieldArray.size(); j++){
					JSONObject linkRecordWidget = fieldArray.getJSONObject(j);
					String widgetKey = linkRecordWidget.getString("key");
					// The link record is matched by key and must also be of link-record type.
					if (widgetKey.equals(linkRecordKey) && WidgetTypes.LINK_RECORD.getType().equals(linkRecordWidget.getString("type"))){
						JSONObject recordOptionsJson = linkRecordWidget.getJSONObject("options");
						DesformOptions recordOptions = JSONObject.parseObject(recordOptionsJson.toJSONString(), DesformOptions.class);
						String code = recordOptions.getSourceCode();

						// map is only read here, so the source form is looked up for each link
						// field that points to it.
						List<DesformWidget> widgetList = map.get(code);
						if (widgetList == null){
							DesignForm designForm = this.getByCode(code);
							if (designForm!=null){
								JSONArray dataList = DesformUtils.getDataList(designForm);
								DesformWidgetList allWidgetList = DesformUtils.getDesformWidgetListByDataList(dataList, false);
								widgetList = allWidgetList.main;
							}
						}
						// 关联的表单已不存在时跳过
						if (widgetList != null) {
							// Only main widgets of the source form are searched, matched by model
							// against showField.
							for (DesformWidget showWidget : widgetList){
								if (showWidget.getModel().equals(showField)){
									JSONObject temp = JSONObject.parseObject(JSONObject.toJSONString(showWidget.getOptions()));
									// putAll lets the shown field's options overwrite same-named
									// keys, e.g. a source "precision" of 2 replaces the link
									// field's own.
									optionsJson.putAll(temp);
									widget.put("options", optionsJson);
									break out;
								}
							}
						}

						// The search ends at the first matching link record, whether or not the
						// shown field was found.
						break out;
					}
				}

			}
		}
	}

	/**
	 * 新增控件到表单设计中
	 */
	@Override
	public boolean addWidgetByDesformCode(String desformCode, JSONObject widget) {
		// Appends one widget to the end of a form's top-level list and saves the design.
		DesignForm designForm = getByCode(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单不存在");
		}
		if (widget == null) {
			throw new JeecgBootException("widget不能为空");
		}
		String designJsonStr = designForm.getDesformDesignJson();
		JSONObject designJson = JSON.parseObject(designJsonStr);
		JSONArray list = designJson.getJSONArray("list");
		// The widget goes into the top-level list only, never into a container, and is not checked
		// for a duplicate key.
		list.add(widget);
		// A fresh entity with only id and design JSON makes updateById write just that column.
		DesignForm updateEntity = new DesignForm();
		updateEntity.setId(designForm.getId());
		updateEntity.setDesformDesignJson(designJson.toJSONString());
		boolean flag = super.updateById(updateEntity);
		// Cached entries are cleared only after a successful update, so a failed update leaves the
		// cache as it was.
		if (flag) {
			// 删除缓存
			deleteRedisCache(desformCode);
		}
		return flag;
	}

	/**
	 * 根据key、model以及action来判断对表单设计中widget的操作
	 * 逻辑：遍历所有组件
	 */
	@Override
	public boolean updateWidgetByKeyModel(String desformCode, JSONObject setting) {
		// Finds a widget by key or model and either merges new settings into it or removes it,
		// after checking that the form belongs to one of the user's tenants.
		if (setting == null) {
			throw new JeecgBootException("setting不能为空");
		}
		DesignForm designForm = getByCode(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单不存在");
		}
		// The current user comes from the Shiro subject; a call with no logged-in user is
		// rejected.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		if(loginUser == null) {
			throw new JeecgBootException("未获取到用户信息");
		}
		// relTenantIds is a comma-separated list, e.g. "1,3"; a form of tenant 3 passes and one of
		// tenant 2 fails.
		String tenantIds = loginUser.getRelTenantIds();
		if (oConvertUtils.isEmpty(tenantIds)) {
			throw new JeecgBootException("租户验证失败");
		}
		List<String> tenantIdList = Arrays.asList(tenantIds.split(","));
		Integer formTenantId = designForm.getTenantId();
		// formTenantId.toString() throws if the form has no tenant id.
		if (!tenantIdList.contains(formTenantId.toString())) {
			throw new JeecgBootException("租户验证失败");
		}
		String widgetKey = setting.getString("key");
		String widgetModel = setting.getString("model");
		// Either identifier is enough; a widget matches when its key or its model equals the one
		// given.
		boolean isKey = oConvertUtils.isNotEmpty(widgetKey);
		boolean isModel = oConvertUtils.isNotEmpty(widgetModel);
		if (!isKey && !isModel) {
			throw new JeecgBootException("widgetKey和widgetModel不能都为空");
		}
		String designJsonStr = designForm.getDesformDesignJson();
		JSONObject designJson = JSON.parseObject(designJsonStr);
		JSONArray list = designJson.getJSONArray("list");
		//存放目标widget及其所在列表的容器。
		JSONObject widgetMap = new JSONObject();
		// The walk does not stop at the first match, so with several matches the last visited
		// widget and its parent's lists are kept.
		DesformUtils.recursiveAllWidget(list, (type, item, parent) -> {
			String itemKey = item.getString("key");
			boolean keyMatched = isKey && widgetKey.equals(itemKey);
			String itemModel = item.getString("model");
			boolean modelMatched = isModel && widgetModel.equals(itemModel);
			if (keyMatched || modelMatched) {
				// widgetMap holds the matched widget and the lists it may sit in, which the loop
				// below searches.
				widgetMap.put("widget", item);
				//存放目标widget可能所在的列表。
				List<JSONArray> arrayList = new ArrayList<>();
				//父容器不为空，说明目标widget在布局控件内。
				if (parent != null) {
					WidgetTypes parentWidget = WidgetTypes.getByValue(parent.getString("type"));
					// Any parent with columns, such as a grid, keeps children in each column's
					// list, so every column list is searched.
					if (parent.get("columns") != null) {    //栅格类布局，子控件存放在columns的各个list中。
						JSONArray columns = parent.getJSONArray("columns");
						for (int columnIdx = 0; columnIdx < columns.size(); columnIdx++) {
							JSONObject column = columns.getJSONObject(columnIdx);
							arrayList.add(column.getJSONArray("list"));
						}
					} else if (WidgetTypes.CARD == parentWidget) {
						arrayList.add(parent.getJSONArray("list"));
					} else if (WidgetTypes.TABS == parentWidget) {
						JSONArray panes = parent.getJSONArray("panes");
						for (int paneIdx = 0; paneIdx < panes.size(); paneIdx++) {
							JSONObject pane = panes.getJSONObject(paneIdx);
							arrayList.add(pane.getJSONArray("list"));
						}
					}
				} else {
					// A widget with no parent sits in the top-level list.
					arrayList.add(list);
				}
				widgetMap.put("arrays", arrayList);
			}
		});
		// No widget in the whole design matched.
		JSONObject widget = widgetMap.getJSONObject("widget");
		if (widget == null) {
			throw new JeecgBootException("组件不存在，无法操作");
		}
		String action = setting.getString("action");
		// Only the action "update" merges; any other action, or none, removes the widget.
		boolean isUpdate = "update".equals(action);
		JSONArray arrays = widgetMap.getJSONArray("arrays");
		// The candidate lists are searched in order and the first matching widget is the one
		// changed.
		for (int i =0; i<arrays.size();i++){
			JSONArray array = arrays.getJSONArray(i);
			for (int j = 0; j < array.size(); j++) {
				JSONObject item = array.getJSONObject(j);
				String key = item.getString("key");
				boolean flag1 = isKey && widgetKey.equals(key);
				String model = item.getString("model");
				boolean flag2 = isModel && widgetModel.equals(model);
				//不是目标控件
				if (!flag1 && !flag2) {
					// Widgets in the same list that match neither key nor model are skipped.
					continue;
				}
				// The merge takes its values from setting.widget, and the same object is saved
				// because designJson holds it.
				if (isUpdate) {
					CommonUtils.mergeJSON(item, setting.getJSONObject("widget"));
				} else {
					// Removing at index j is safe here because the method returns right after, so
					// the loop never continues past the change.
					array.remove(j);
				}
				// The whole design JSON is written back and the cache cleared on success, as in
				// addWidgetByDesformCode.
				DesignForm updateEntity = new DesignForm();
				updateEntity.setId(designForm.getId());
				updateEntity.setDesformDesignJson(designJson.toJSONString());
				boolean flag = super.updateById(updateEntity);
				if (flag) {
					// 删除缓存
					deleteRedisCache(desformCode);
				}
				return flag;
			}
		}

		// Returned when the matched widget was not found in any candidate list, e.g. its parent is
		// a container type not handled above.
		return false;
	}

	/**
	 * （被审批节点直接调用）子表转工作表
	 *
	 * @param designForm     子表转工作表后新表单设计对象
	 * @param subModel       子表关联主表数据的主键，在新表字段中的model
	 * @param parentForm     主表设计对象
	 * @param parentModel    主表数据关联子表数据id集合字段的model
	 * @param originSubCode  主表数据中，子表的存储集合字段code
	 */
	@Override
	@AutoLowApp(action = LowAppAopEnum.DESFORM_SUB2WORK, bizType = "desform")
	public boolean subToWorksheet(DesignForm designForm,
								  String subModel,
								  DesignForm parentForm,
								  String parentModel,
								  String originSubCode) {
		// Turns a sub-table into its own form: creates the new design, moves each parent record's
		// sub-rows into it and replaces them in the parent with the new ids.
		if (designForm == null) {
			throw new JeecgBootException("designForm不能为空");
		}
		String desformCode = designForm.getDesformCode();
		try {
			String parentCode = parentForm.getDesformCode();
			// 判断是否需要将主工作表的自定义低代码平台id赋值给子工作表
			if (oConvertUtils.isNotEmpty(parentForm.getLowAppId())) {
				// The new form inherits the parent's app id and tenant id only when the parent has
				// them.
				designForm.setLowAppId(parentForm.getLowAppId());
			}
			// 判断是否需要将主工作表的租户id赋值给子工作表
			if (oConvertUtils.isNotEmpty(parentForm.getTenantId())) {
				designForm.setTenantId(parentForm.getTenantId());
			}
			// saveMain also creates the permission rows and default view of the new form.
			this.saveMain(designForm);
			// All parent records are loaded with no filter, so each one is converted in this call.
			List<DesignFormData> dataList = designFormDataService.list(parentCode, null);
			for (DesignFormData mainData : dataList) {
				// 转换子表数据后的主键集合
				Object subDataObj = mainData.getDesformData().get(originSubCode);
				// Stays null when the parent record has no list under originSubCode, and then the
				// parent is left unchanged.
				List<DesignFormData> subDataList = null;
				// Only a list value is converted; any other value is skipped.
				if (subDataObj instanceof List<?>) {
					JSONArray subDataArray = mainData.getDesformData().getJSONArray(originSubCode);
					subDataList = new ArrayList<>(subDataArray.size());
					for (int i = 0; i < subDataArray.size(); i++) {
						JSONObject subData = subDataArray.getJSONObject(i);
						// 将数据主数据字段放入子表数据的指定字段中
						subData.put(subModel, Collections.singletonList(mainData.getId()));
						// Each sub-row keeps its fields and gets subModel set to a one-item list
						// with the parent id, e.g. {"qty":2} becomes
						// {"qty":2,"<subModel>":["p1"]}.
						subDataList.add(new DesignFormData(desformCode, subData));
					}
					// An empty list saves nothing and is reset to null so the parent record is
					// left untouched.
					if (subDataList.size() > 0) {
						designFormDataService.saveBatch(desformCode, subDataList);
					} else {
						// Setting null makes the following block skip this parent record.
						subDataList = null;
					}
				}
				if (subDataList != null) {
					// 去更新主数据的数值
					// 创建主键集合
					List<String> ids = subDataList.stream().map(DesignFormData::getId).collect(Collectors.toList());
					// 将子表数据id集合set到主表数据（一对多）
					JSONObject updateDataJson = new JSONObject();
					// The ids are read after saveBatch, so each new record's id is the one saving
					// assigned.
					updateDataJson.put(parentModel, ids);
					DesignFormData updateData = new DesignFormData(parentCode, updateDataJson);
					updateData.setId(mainData.getId());
					// Only parentModel is written, then the original sub-table field is removed
					// from the parent record.
					designFormDataService.updateById(updateData);
					// 删除主表的子表数据字段
					designFormDataService.removeFieldById(parentCode, mainData.getId(), originSubCode);
				}
			}
			return true;
		} catch (DuplicateKeyException e) {
			// A duplicate key while saving is reported as the new form code already existing.
			throw new JeecgBootException(desformCode + "已存在");
		}
	}

	/**
	 * 根据表单code删除所有表单历史信息
	 * @param designFormCode
	 * @return
	 */
	@Override
	public boolean deleteAll(String designFormCode) {
		// 删除表单视图信息
		designFormListViewService.deleteFormViewData(designFormCode);
		// 删除表单设计数据
		designFormDataService.removeByCode(designFormCode);
		// 删除接口设置数据
		designFormSettingService.removeByDesformCode(designFormCode);
		// Views, data and interface settings are removed first, then the design rows with this
		// code.
		LambdaQueryWrapper<DesignForm> query = new LambdaQueryWrapper<DesignForm>()
				.eq(DesignForm::getDesformCode, designFormCode);
		// Cached entries are cleared only when at least one design row was removed.
		boolean flag = super.remove(query);
		if (flag) {
			deleteRedisCache(designFormCode);
		}
		return flag;
	}

	/**
	 * 根据应用id查询表单信息
	 * @param appId
	 * @return
	 */
	@Override
	public Map<String, List<DesignFormViewVo>> queryFormByAppId(String appId) {
		// The view-code list is built only from forms that are present; formList is always put,
		// even when null or empty.
		List<DesignFormViewVo> formList = baseMapper.queryDesignFormListByAppId(appId);
		String formType = "form";
		String desformType = "desform";
		Map<String, List<DesignFormViewVo>> map = new HashMap<>();
		if (formList != null && formList.size() > 0) {
			// Designer forms are looked up by id and other "form" entries by compatibleCode; other
			// types give null and are filtered out.
			List<String> codeList = formList.stream().map(i -> {
				if (desformType.equals(i.getType())) {
					return i.getId();
				} else if (formType.equals(i.getType())) {
					return i.getCompatibleCode();
				}
				return null;
			}).filter(oConvertUtils::isNotEmpty).collect(Collectors.toList());
			List<DesignFormViewVo> viewList = designFormListViewService.queryListViewByCode(codeList);
			// viewList is left out of the map when the app has no forms.
			map.put("viewList", viewList);
		}
		map.put("formList", formList);
		return map;
	}

	/**
	 * 复制表单设计基本信息
	 * @param lowAppCopyMenu
	 * @return
	 */
	@Override
	public LowAppCopyMenu copyDesignForm(LowAppCopyMenu lowAppCopyMenu) {
		// The origin key is an id or a code depending on isIdForm.
		String formKey = lowAppCopyMenu.getOriginFormCode();
		boolean isIdForm = lowAppCopyMenu.isIdForm();
		DesignForm originForm;
		// Chooses the cached lookup that matches the key type; an unknown key returns the menu
		// unchanged.
		if (isIdForm) {
			originForm = this.getByIdCache(formKey);
		} else {
			originForm = this.getByCode(formKey);
		}
		if (originForm != null) {
			String designFormCode = originForm.getDesformCode();
			String copyLevel = lowAppCopyMenu.getCopyLevel();
			DesignForm designForm = new DesignForm();
			// Bean copy of all properties, so the new design starts with the origin's design JSON,
			// tenant and app id.
			BeanUtils.copyProperties(originForm, designForm);

			// Backup keeps the form's identity in mapped form: id, app id and code are each passed
			// through getBackupValue with the backup key.
			if ("backup".equals(copyLevel)) {
				// 备份后更新备份id
				String backupKey = lowAppCopyMenu.getBackupKey();
				// 更新id
				String newId = LowAppCopyUtil.getBackupValue(designForm.getId(), backupKey);
				// The mapped id is set explicitly, so save inserts with it instead of generating a
				// new one.
				designForm.setId(newId);
				// 更新低代码平台应用id
				String newAppId = LowAppCopyUtil.getBackupValue(designForm.getLowAppId(), backupKey);
				designForm.setLowAppId(newAppId);
				// 更新表单编码
				String newCode = LowAppCopyUtil.getBackupValue(designFormCode, backupKey);
				designForm.setDesformCode(newCode);
				this.save(designForm);
				// 备份视图以及视图数据
				designFormListViewService.backupDesignFormMongo(designFormCode, backupKey, "backup");
			} else {
				// 复制时清空id
				designForm.setId(null);
				// An app-level copy moves the form into the target app and tenant without renaming
				// it.
				if("app".equals(copyLevel)) {
					designForm.setLowAppId(lowAppCopyMenu.getAppId());
					// 若租户id不为空，一块赋值
					Integer tenantId = lowAppCopyMenu.getTenantId();
					if (tenantId != null) {
						designForm.setTenantId(tenantId);
					}
				}else{
					// 非应用级复制时，表单名称加上复制字样
					designForm.setDesformName(originForm.getDesformName() + "-复制");
					// Other copy levels add a copy suffix to the name and clear twoWayModel on
					// every link record, so the copy carries no two-way link.
					Function<?, ?> saveFunc = DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
						// 关联记录，清空双向模型
						if (WidgetTypes.LINK_RECORD == type) {
							item.getJSONObject("options").put("twoWayModel", "");
						}
					});
					// The function recursiveAllWidget returned is applied once the walk is done,
					// before the form is saved below.
					saveFunc.apply(null);
				}

				// 生成新表单code
				String copyCode = getCopyCode(designFormCode);
				// Every non-backup copy gets a new code from getCopyCode; the id is null, so save
				// generates a new one.
				designForm.setDesformCode(copyCode);
				this.save(designForm);
				// Views are copied from the old code to the new one, and the old-to-new view id
				// map is handed back on the menu.
				Map<String, String> viewIdMapping = designFormListViewService.copyDesignFormMongo(designFormCode, copyCode);
				// 赋值新旧视图id映射
				lowAppCopyMenu.setViewIdMapping(viewIdMapping);
				// 赋值复制好的新表单code，供有需要的业务使用
				lowAppCopyMenu.setNewFormCode(copyCode);
				// 旧表单code
				lowAppCopyMenu.setOldFormCode(originForm.getDesformCode());
				lowAppCopyMenu.setOldFormId(originForm.getId());
				// The new id is only reported when the caller worked with ids.
				if(isIdForm){
					lowAppCopyMenu.setNewFormId(designForm.getId());
				}
			}
		}
		return lowAppCopyMenu;
    }

	/**
	 * 复制表单设计的JSON信息
	 * @param desformCode 复制后的新表单code
	 * @param codeMapping 旧表编码与新表编码对照map
	 * @param dictCodeMapping 控件中绑定的字典编码映射
	 */
	@CacheEvict(cacheNames = "sys:cache:desform:byCode", key = "#desformCode")
	@Override
	public void updateDesignFormJson(String desformCode,
									 Map<String, String> codeMapping,
									 Map<String, String> dictCodeMapping) {
		// 开始更新
		log.info("复制表单编码： {}" , desformCode);
		// Read straight through the mapper, so the cached entry is not used; the CacheEvict
		// removes it after the update.
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(DesignForm::getDesformCode, desformCode);
		DesignForm designForm = baseMapper.selectOne(queryWrapper);
		if(designForm != null){
			String jsonStr = designForm.getDesformDesignJson();
			if(oConvertUtils.isNotEmpty(jsonStr)){
				// 更新表引用Code
				for (String code : codeMapping.keySet()) {
					// Entries with a null new code, or whose old code does not occur in the JSON,
					// are skipped.
					String newCode = codeMapping.get(code);
					if (newCode != null && jsonStr.indexOf(code) >= 0) {
						// Matches the old code only as a whole quoted value, e.g. "orders" or
						// 'orders', so "orders_x" is not matched.
						String tableName = "([\"'])"+code+"[\"\']";
						Pattern pattern = Pattern.compile(tableName);
						Matcher m = pattern.matcher(jsonStr);
						if(m.find()){
							String rep = m.group(0);
							String chars = m.group(1);
							// The first match fixes the quote style, and every occurrence of that
							// quoted text is replaced keeping the quote, e.g. "orders" becomes
							// "orders_ab12copy".
							jsonStr = jsonStr.replaceAll(rep, chars+newCode+chars);
						}
					}
				}
				// 字典编码映射
				if (dictCodeMapping != null) {
					// Dictionary codes are rewritten the same way, after the form codes, when a
					// mapping is given.
					for (String code : dictCodeMapping.keySet()) {
						String newCode = dictCodeMapping.get(code);
						if (newCode != null && jsonStr.contains(code)) {
							String dictCode = "([\"'])"+code+"[\"\']";
							Pattern pattern = Pattern.compile(dictCode);
							Matcher m = pattern.matcher(jsonStr);
							if(m.find()){
								String rep = m.group(0);
								String chars = m.group(1);
								jsonStr = jsonStr.replaceAll(rep, chars+newCode+chars);
							}
						}
					}
				}
				// The whole row is written back, with the other fields as read above.
				designForm.setDesformDesignJson(jsonStr);
				baseMapper.updateById(designForm);
			}
		}
	}

	/**
	 * 将备份表单还原为表单设计
	 * @param lowAppCopyMenu
	 */
	@CacheEvict(cacheNames = "sys:cache:desform:byCode", key = "#lowAppCopyMenu.originFormCode")
	@Override
	public void coverDesignForm( LowAppCopyMenu lowAppCopyMenu) {
		// Restores a backed-up form: the key names the backup, and ids and codes are mapped back
		// with getOriginValue.
		String formKey = lowAppCopyMenu.getOriginFormCode();
		boolean isIdForm = lowAppCopyMenu.isIdForm();
		DesignForm backupForm;
		if (isIdForm) {
			backupForm = this.getByIdCache(formKey);
		} else {
			backupForm = this.getByCode(formKey);
		}
		if (backupForm != null) {
			DesignForm originForm = new DesignForm();
			// The restored form starts as a copy of the backup, then gets its original code, id
			// and app id.
			BeanUtils.copyProperties(backupForm, originForm);
			String backupCode = backupForm.getDesformCode();
			String backupKey = lowAppCopyMenu.getBackupKey();
			// getOriginValue reverses the backup mapping using the same backup key, e.g. the
			// backup code turns back into the form's original code.
			String designFormCode = LowAppCopyUtil.getOriginValue(backupCode, backupKey);
			originForm.setDesformCode(designFormCode);
			// 恢复id
			String id = LowAppCopyUtil.getOriginValue(backupForm.getId(), backupKey);
			originForm.setId(id);
			// 恢复低代码平台应用id
			String newAppId = LowAppCopyUtil.getOriginValue(originForm.getLowAppId(), backupKey);
			originForm.setLowAppId(newAppId);
			// 处理null值
			if (originForm.getUpdateCount() == null) {
				// A restored form with no update count is given 1.
				originForm.setUpdateCount(1);
			}
			// Inserted with the restored id rather than updated, so the original row has to be
			// absent.
			this.save(originForm);
			// 更新删除redis缓存
			redisUtil.del(String.format("%s::%s", "sys:cache:desform:byCode", originForm.getId()));
			redisUtil.del(String.format("%s::%s", "sys:cache:desform:byCode", designFormCode));
			// 恢复视图以及视图数据
			designFormListViewService.backupDesignFormMongo(backupCode, backupKey, "cover");
		}
	}

	/**
	 * 生成复制后的表单编码
	 * @param code
	 * @return
	 */
	private String getCopyCode(String code){
		// Builds a new form code ending in four random lowercase characters plus "copy".
		String copyCode = null;
		String suffix = "copy";
		String sep = "_";
		// Lowercased so the suffix stays all lowercase whatever randomGen returns.
		String random = oConvertUtils.randomGen(4).toLowerCase();
		// 原编码已是复制编码时，去掉最后一段后缀再重新拼接
		if (code.endsWith(suffix) && code.indexOf(sep) >= 0) {
			// A code that is already a copy keeps only the part before its last underscore, e.g.
			// "order_ab12copy" becomes "order_xy34copy" instead of growing.
			String base = code.substring(0, code.lastIndexOf(sep));
			copyCode = base + sep + random + suffix;
		} else {
			// A first copy appends the suffix, e.g. "order" becomes "order_ab12copy".
			copyCode = code + sep + random + suffix;
		}
		return copyCode;
	}

	/**
	 * 根据表单编码查询最后更新人员的用户id
	 *
	 * @param desformCode
	 * @return
	 */
	@Override
	public String getUserIdByDesformCode(String desformCode) {
		// Returns the mapper's result as is, which can be null for an unknown code.
		return baseMapper.queryUserIdByDesformCode(desformCode);
	}

	/**
	 * 查询关联记录中，删除了关联表单的关联记录
	 * @param designForm
	 * @return
	 */
	@Override
	public List<String> queryDeleteLinkRecord(DesignForm designForm) {
		// Marks link records whose source form no longer exists and returns the missing codes; the
		// JSON change goes only into the passed entity.
		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		if (designJson == null) {
			return new ArrayList<>();
		}
		JSONArray list = designJson.getJSONArray("list");
		Set<String> codes = new HashSet<>();
		List<JSONObject> linkRecordList = new ArrayList<>();
		// Every link record at any depth is collected with its source code.
		DesformUtils.recursiveAllWidget(list, (type, item, parent) -> {
			if (type == WidgetTypes.LINK_RECORD) {
				String linkSourceCode = item.getJSONObject("options").getString("sourceCode");
				codes.add(linkSourceCode);
				linkRecordList.add(item);
			}
		});
		// A design without link records needs no query.
		if (codes.isEmpty()) {
			return new ArrayList<>();
		}
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.in(DesignForm::getDesformCode, codes);
		queryWrapper.select(DesignForm::getDesformCode);
		// Only the code column is selected, since only existence is checked.
		List<DesignForm> res = super.list(queryWrapper);
		List<String> existCodes = res.stream().map(DesignForm::getDesformCode).collect(Collectors.toList());
		// Equal counts mean every source code still exists; duplicates cannot skew this because
		// both sides come from a set and unique codes.
		if (existCodes.size() == codes.size()) {
			return new ArrayList<>();
		}
		// The missing codes are the set difference, e.g. codes {a,b} with only a found gives [b].
		List<String> diffList = new ArrayList<>(codes);
		diffList.removeAll(existCodes);
		for (JSONObject item : linkRecordList) {
			String sourceCode = item.getJSONObject("options").getString("sourceCode");
			if (diffList.contains(sourceCode)){
				// Each link record pointing to a missing form gets delFlag true.
				item.put("delFlag", true);
			}
		}
		// The design is written into the passed entity only; saving is left to the caller.
		designForm.setDesformDesignJson(designJson.toJSONString());
		return diffList;
	}

	/**
	 * 禁用其他租户下的关联记录
	 * @param desformCode
	 */
	@Override
	public void disabledOtherTenantLinkRecords(String desformCode, Integer currentTenantId) {
		// 查询当前表单信息
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		// Reads the design straight from the mapper, so the change is written to the database, not
		// only to a cached copy.
		queryWrapper.eq(DesignForm::getDesformCode, desformCode);
		DesignForm designForm = designFormMapper.selectOne(queryWrapper);
		if (designForm == null) {
			return;
		}
		String designJson = designForm.getDesformDesignJson();
		// OrderedField keeps the saved key order so the rewritten JSON stays in layout.
		JSONObject json = JSONObject.parseObject(designJson, Feature.OrderedField);
		JSONArray list = json.getJSONArray("list");
		// A design without widgets is left as it is and not saved.
		if (list == null || list.size() == 0) {
			return;
		}
		// Walks the same one-level nesting as loadDictOptionsDesignForm: grid and sub-table
		// columns, card children and top-level widgets.
		for (int i = 0; i < list.size(); i++) {
			JSONObject item = list.getJSONObject(i);
			String type = item.getString("type");
			// Grid and sub-table children sit in columns[j].list.
			if ("grid".equals(type) || "sub-table-design".equals(type)) {
				JSONArray columns = item.getJSONArray("columns");
				for (int j = 0; j < columns.size(); j++) {
					JSONArray columnList = columns.getJSONObject(j).getJSONArray("list");
					for (int k = 0; k < columnList.size(); k++) {
						JSONObject field = columnList.getJSONObject(k);
						disabledLinkRecordField(field, currentTenantId);
					}
				}
			} else if ("card".equals(type)) {
				JSONArray columnList = item.getJSONArray("list");
				for (int k = 0; k < columnList.size(); k++) {
					JSONObject field = columnList.getJSONObject(k);
					disabledLinkRecordField(field, currentTenantId);
				}
			} else {
				//不为表格的情况
				disabledLinkRecordField(item, currentTenantId);
			}
		}
		// 更新表单设计json
		String designJsonResult = JSON.toJSONString(json, SerializerFeature.WriteMapNullValue);
		// The design is saved whether or not any field was changed.
		designForm.setDesformDesignJson(designJsonResult);
		designFormMapper.updateById(designForm);
	}

	/**
	 * Turns a link-record field into a read-only text notice when its source form belongs to a
	 * different tenant.
	 */
	private void disabledLinkRecordField(JSONObject field, Integer currentTenantId) {
		String type = field.getString("type");
		// 关联记录字段
		if ("link-record".equals(type)) {
			JSONObject options = field.getJSONObject("options");
			String sourceCode = options.getString("sourceCode");
			LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
			queryWrapper.eq(DesignForm::getDesformCode, sourceCode);
			// A source code that matches no form leaves the field unchanged.
			DesignForm designForm = designFormMapper.selectOne(queryWrapper);
			if (designForm != null){
				// A source form with no tenant is treated as shared and left usable.
				if (oConvertUtils.isEmpty(designForm.getTenantId())) {
					return;
				}
				// Same-tenant links are kept; currentTenantId must not be null when a tenant is
				// set on the source.
				if (currentTenantId.equals(designForm.getTenantId())) {
					return;
				}
				log.info("关联记录的表：{} - {} 是其他租户下的，需要设置为不可用控件！", designForm.getDesformCode(),designForm.getDesformName());
				// The field becomes a text widget with a fixed notice in a fixed colour; its other
				// options are kept but no longer make it a link.
				field.put("type","text");
				field.put("className","form-text");
				options.put("text","该控件不可用~");
				options.put("fontColor","#F31818");
			}
		}
	}
}

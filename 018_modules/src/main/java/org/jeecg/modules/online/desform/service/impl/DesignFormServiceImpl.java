/*
 * Manages form designs, which are stored as rows whose design JSON lists the widgets. It keeps
 * their dependent pieces in step: field-permission rows, MongoDB list views, form data records,
 * Elasticsearch indexes and Redis cache entries. Lookups by code, id and name are @Cacheable and
 * are mostly reached through the injected self proxy, so calls from inside the class still use the
 * cache; writes that change a design clear those entries through deleteRedisCache or @CacheEvict.
 * Rendering methods fill a caller-supplied JSONObject with the design, its dictionary options, the
 * stored or online-table data, a translation, and flags telling the page which heavy widgets to
 * load. Deletion has two stages: removeById only marks a row deleted, while the recycle-bin
 * methods and realDeleteAll remove it physically together with its versions, permissions, routes,
 * URL grants and Word templates.
 */
package org.jeecg.modules.online.desform.service.impl;

import cn.hutool.core.util.URLUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;

import javax.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.CommonAPI;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLowApp;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.constant.enums.LowAppAopEnum;
import org.jeecg.common.es.JeecgElasticsearchTemplate;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.common.lowapp.utils.LowAppCopyUtil;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysUserCacheInfo;
import org.jeecg.common.util.BrowserUtils;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.dynamic.db.DbTypeUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.callback.widget.WidgetTypeAction;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.translate2.DesformTranslService;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.data.DesignFormDataServiceImpl;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.index.DesignFormEsSync;
import org.jeecg.modules.online.desform.mapper.DesignFormDataMapper;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormSettingService;
import org.jeecg.modules.online.desform.mongo.service.impl.DesignFormDataMongoServiceImpl;
import org.jeecg.modules.online.desform.service.IDesignFormAuthService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormRouteService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.service.IDesignFormUrlAuthService;
import org.jeecg.modules.online.desform.service.IDesignFormVersionService;
import org.jeecg.modules.online.desform.service.IDesignFormWordTemplateService;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.util.LobResultConverter;
import org.jeecg.modules.online.desform.vo.DesignFormTreeOption;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.GetNameVo;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jetbrains.annotations.NotNull;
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

/**
 * @Description: 在线表单设计
 */
@Slf4j
@Service("designFormServiceImpl")
public class DesignFormServiceImpl extends ServiceImpl<DesignFormMapper, DesignForm> implements IDesignFormService {
	/**
	 * Same mapper type that ServiceImpl already exposes as baseMapper; a few methods use this
	 * field and most use baseMapper, and both read and write the same table.
	 */
	@Autowired
	private DesignFormMapper designFormMapper;
	/**
	 * Source of dictionary items for select, radio and checkbox widgets in buildDictSelectOptions.
	 */
	@Autowired
    private ISysBaseAPI sysBaseApi;
	@Autowired
	private IDesignFormDataService designFormDataService;
	/**
	 * Read directly only by the reindex path, which needs raw data rows across all forms, with
	 * optional paging.
	 */
	@Autowired
	private DesignFormDataMapper designFormDataMapper;
	@Autowired
    private IDesignFormAuthService designFormAuthService;
	@Lazy
	@Autowired
	private IOnlineBaseExtApi onlineBaseExtApi;
	/**
	 * Elasticsearch access, used only by the two reindex methods.
	 */
	@Autowired
	@Lazy
    private JeecgElasticsearchTemplate jes;
	@Autowired
	public RedisTemplate<String, Object> redisTemplate;
	@Autowired
	private IDesignFormListViewService designFormListViewService;
	/**
	 * Used only by realDeleteAll to drop a form's settings.
	 */
	@Autowired
	private IDesignFormSettingService designFormSettingService;
	@Lazy
	@Autowired
	private IDesignFormVersionService designFormVersionService;
	@Lazy
	@Autowired
	private IDesignFormRouteService designFormRouteService;
	@Lazy
	@Autowired
	private IDesignFormUrlAuthService designFormUrlAuthService;
	@Lazy
	@Autowired
	private IDesignFormWordTemplateService designFormWordTemplateService;
	/**
	 * Used only by createMongoDBIndex; data reads and writes go through designFormDataService.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;
	/**
	 * Supplies the pattern scan that finds every byCode entry of a form in clearDesformCaches, and
	 * the single-key deletes in coverDesignForm.
	 */
	@Autowired
	@Lazy
	private RedisUtil redisUtil;

	/**
	 * Used only in queryFormViewData, to produce the translated copy of a record.
	 */
	@Lazy
	@Autowired
	DesformTranslService translService;

	/**
	 * Used only to read the creator's cached profile in saveMain.
	 */
	@Lazy
	@Autowired
	private CommonAPI commonApi;

	/**
	 * 注入自己，解决缓存无效问题
	 * 如不注入，自己调用自己的缓存方法，是直接通过方法体内部调用，没有通过代理类调用，缓存无效
	 */
	@Lazy
	@Autowired
	IDesignFormService self;

	
	/**
	 * Inserts a new design, seeds permission rows for each non-container widget, and resets the
	 * form's list views. It runs in one transaction, so an exception from the permission or view
	 * steps rolls back the inserted row.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void saveMain(DesignForm designForm) {
        // Null fields get defaults before insert: not deleted, update count 0, and the visible
        // form type when desformType is empty. Values already set by the caller are kept.
        if(designForm.getDelFlag() == null){
            designForm.setDelFlag(CommonConstant.DEL_FLAG_0);
        }
        if(designForm.getUpdateCount() == null){
            designForm.setUpdateCount(0);
        }
		if(oConvertUtils.isEmpty(designForm.getDesformType())){
			designForm.setDesformType(DesformConstants.VISIBLE_STATUS);
		}
		// 按创建人设置所属部门
		SysUserCacheInfo userCacheInfo = commonApi.getCacheUser(designForm.getCreateBy());
		// The department is taken from the creator's cached profile; when no profile is found, any
		// sysOrgCode already on the entity is kept.
		if(userCacheInfo!=null){
			designForm.setSysOrgCode(userCacheInfo.getSysOrgCode());
		}
		// res is the affected-row count. Every follow-up step below runs only when it is positive,
		// so an insert that affects nothing leaves no permission rows or views behind.
		int res = designFormMapper.insert(designForm);
		//增加权限表信息
        if (res > 0 && oConvertUtils.isNotEmpty(designForm.getDesformDesignJson())) {
			// Entries are collected first and written in one saveBatch call. Each is tied to the
			// new row by the id that insert put on the entity and by the form code.
			List<DesignFormAuth> authList = new ArrayList<>();
            DesformWidgetUtil.applyToDesignJson(designForm, (type, item, parent) -> {
				// Widgets flagged isContainer are skipped and get no permission entries of their
				// own.
				if(item.getBooleanValue("isContainer")){
					return ;
				}
                DesignFormAuth auth = new DesignFormAuth();
                auth.setDesformId(designForm.getId());
                auth.setDesformCode(designForm.getDesformCode());
                auth.setAuthTitle(item.getString("name"));
                auth.setAuthComKey(item.getString("key"));
                auth.setAuthField(item.getString("model"));
                auth.setStatus(DesformConstants.EMPTY_STATUS);
                // A widget counts as a sub-table field when its direct parent is a sub-table
                // designer; for top-level widgets parent is null and the flag is false.
                boolean isSubTable = parent != null && parent.getString("type").equals(WidgetTypes.SUB_TABLE_DESIGN.getType());
                auth.setSubTable(isSubTable);
                // parseAuths turns this one template into a list of permission rows, so one widget
                // can yield several entries.
                authList.addAll(designFormAuthService.parseAuths(auth));
            });
            // An empty list skips the batch insert entirely.
            if(authList.size() > 0){
				designFormAuthService.saveBatch(authList);
			}
		}
		// Views are keyed by form code, so a code reused after an earlier deletion can find
		// leftover views. They are counted, logged and deleted, and then a fresh base view is
		// created for the new form.
		if(res > 0){
			//统计遗留的视图数量
			long viewCount = designFormListViewService.countView(designForm.getDesformCode());
			if(viewCount > 0L) {
				log.info("当前新增的表单（" + designForm.getDesformCode() +"）包含 " + viewCount + " 个遗留的视图，已全部删除");
				//可能存在遗留的视图，需要全部删除
				designFormListViewService.deleteFormViewData(designForm.getDesformCode());
			}
			//创建基础视图
			designFormListViewService.createBaseView(designForm.getDesformCode());
		}
	}
	
	/**
	 * Overrides the inherited delete with a soft delete: the row stays in the table with delFlag 1
	 * plus the deleting user and time, which is what pageLogicDeleted and the recycle-bin methods
	 * later select on. An empty id returns false without touching the database; otherwise the
	 * result is whether the update matched a row.
	 */
	@Override
	public boolean removeById(Serializable id) {
		if(oConvertUtils.isEmpty(id)) {
			return false;
		}
		// The user name comes from the token on the current HTTP request.
		HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
		String username = JwtUtil.getUserNameByToken(request);
		boolean flag = super.update(null, new LambdaUpdateWrapper<DesignForm>()
				.eq(DesignForm::getId, id)
				.set(DesignForm::getDelFlag, 1)
				.set(DesignForm::getDeleteBy, username)
				.set(DesignForm::getDeleteTime, new Date())
		);

		return flag;
	}

	/**
	 * Removes one form by id in this order: its data records by code, the soft delete of the
	 * design row, its permission rows, then its list views. A missing id does nothing.
	 * this.removeById is the soft-delete override above, not the physical delete of the base
	 * class.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void delMain(String id) {
		DesignForm designForm = baseMapper.selectById(id);
		if(designForm != null) {
			//删除数据列表
			designFormDataService.removeByCode(designForm.getDesformCode());
			//删除表单
			this.removeById(designForm.getId());
			designFormAuthService.removeByCode(designForm.getDesformCode());
			designFormListViewService.deleteFormViewData(designForm.getDesformCode());
		}
	}

	/**
	 * Batch form of delMain for every id that still resolves to a row. It also clears the Redis
	 * lookup entries of each code, so cached getByCode results stop returning the deleted design.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void delBatchMain(Collection<? extends Serializable> idList) {
		// Ids with no matching row are skipped silently, because only the loaded rows are
		// iterated.
		List<DesignForm> list = baseMapper.selectList(new LambdaQueryWrapper<DesignForm>().in(DesignForm::getId, idList));
		for(DesignForm designForm: list) {
			//删除数据列表
			designFormDataService.removeByCode(designForm.getDesformCode());		
			//删除表单
			this.removeById(designForm.getId());
			designFormAuthService.removeByCode(designForm.getDesformCode());
			//删除redis缓存
			this.deleteRedisCache(designForm.getDesformCode());
			//删除视图
			designFormListViewService.deleteFormViewData(designForm.getDesformCode());
		}
	}
	
	/**
	 * 按编码获取表单
	 * 
	 * @param desformCode
	 * @return
	 */
	@Override
	@Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode", unless = "#result == null")
	public DesignForm getByCode(String desformCode) {
		// Cached under sys:cache:desform:byCode with the bare code as key. A null result is not
		// cached, so a lookup for an unknown code hits the database each time. Callers inside this
		// class reach the cache only through self.
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(DesignForm::getDesformCode, desformCode);
		return baseMapper.selectOne(queryWrapper);
	}

	/**
	 * Makes two cached hops: id to code through getCodeById's id2code cache, then code to design
	 * through getByCode. Both go through self so the proxies apply. An id with no row yields null.
	 */
	@Override
    public DesignForm getByIdCache(String desformId) {
        String desformCode = self.getCodeById(desformId);
        if (oConvertUtils.isEmpty(desformCode)) {
            return null;
        } else {
            // 转调带缓存的getByCode方法
            return self.getByCode(desformCode);
        }
    }

    /**
     * Resolves an IdOrCodeParam, checking id first, so id wins when both are set. A parameter with
     * neither is rejected with a business tip exception.
     */
    @Override
    public DesignForm getByIdOrCode(@NotNull IdOrCodeParam param) {
        DesignForm designForm;
        if (param.isId()) {
            designForm = self.getByIdCache(param.getId());
        } else if (param.isCode()) {
            designForm = self.getByCode(param.getCode());
        } else {
            throw new JeecgBootBizTipException("参数错误，id和code不能同时为空");
        }
        // The cached design may carry an old updateCount, so on every call the count is read fresh
        // from the database and written onto the returned object.
        if (designForm != null) {
            // 实时获取updateCount
            Integer updateCount = self.getUpdateCountByCode(designForm.getDesformCode());
            designForm.setUpdateCount(updateCount);
        }
        return designForm;
    }

    /**
     * Cached under code2id. getByCode is called on this instance rather than through self, so the
     * byCode cache is not consulted here, and a code2id miss reads the row from the database.
     */
    @Cacheable(cacheNames = "sys:cache:desform:code2id", key = "#desformCode", unless = "#result == null")
    @Override
    public String getIdByCode(String desformCode) {
        // 复用getByCode方法获取DesignForm对象
        DesignForm designForm = getByCode(desformCode);
        if (designForm != null) {
            return designForm.getId();
        }
        return null;
    }

    /**
     * Cached under id2code. getById reads the row directly; a missing row gives null, which is
     * left uncached.
     */
    @Cacheable(cacheNames = "sys:cache:desform:id2code", key = "#desformId", unless = "#result == null")
    @Override
    public String getCodeById(String desformId) {
		DesignForm designForm = this.getById(desformId);
		if (designForm != null) {
			return designForm.getDesformCode();
		}
		return null;
	}

	/**
	 * Stored in the byCode cache under the code plus :getName, for example key crm:getName for
	 * code crm, so the prefix scan in clearDesformCaches removes it together with the design
	 * itself. The app name is looked up only when lowAppId is set.
	 */
	@Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode + ':getName'", unless = "#result == null")
	@Override
    public GetNameVo getName(String desformCode) {
    	DesignForm designForm = self.getByCode(desformCode);
        if (designForm == null){
            return null;
        }
		GetNameVo vo = new GetNameVo();
		vo.setDesformName(designForm.getDesformName());
		String appId = designForm.getLowAppId();
		if (oConvertUtils.isNotEmpty(appId)){
			vo.setAppId(appId);
			vo.setAppName(baseMapper.getAppNameById(appId));
		}
		return vo;
    }

    /**
     * Uncached, so it returns the current counter. Only the update count column is selected, and
     * an unknown code returns null.
     */
    @Override
    public Integer getUpdateCountByCode(String desformCode) {
        LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.select(DesignForm::getUpdateCount).eq(DesignForm::getDesformCode, desformCode);
        DesignForm designForm = baseMapper.selectOne(queryWrapper);
        if(designForm != null) {
            return designForm.getUpdateCount();
        }
        return null;
    }
	
	/**
	 * MongoDB模式下
	 * 创建索引避免慢查询
	 * 
	 * @param desformCode
	 */
	@Override
	public void createMongoDBIndex(String desformCode) {
		// The collection is named after the form code and is created on demand before indexes are
		// added.
		boolean isExist = mongoTemplate.collectionExists(desformCode);
		if(!isExist) {
			mongoTemplate.createCollection(desformCode);
		}

		// ensureIndex leaves an equal existing index in place, so calling this again for the same
		// code keeps one descending index on create_time and one ascending index on del_flag.
		IndexOperations indexOps = mongoTemplate.indexOps(desformCode);
		indexOps.ensureIndex(new Index().on("create_time", Sort.Direction.DESC));
		indexOps.ensureIndex(new Index().on("del_flag", Sort.Direction.ASC));
	}

	/**
	 * Fills content with everything the form page needs: the design with dictionary options
	 * inlined, the code to query data under, the large-controls flag, and, for an existing record,
	 * its data, a translation of that data and a URL-encoded copy of the raw JSON. It ends with
	 * updateHasWidgets. A dataId of add means a new record and skips all data loading.
	 */
	@Override
	public void queryFormViewData(DesignForm designForm, String dataId, String onlineDataId, JSONObject content) {
        // After the null check, fillDictOptions rewrites designForm's own JSON in place and
        // returns the same object. Later steps here, including updateHasWidgets, therefore see the
        // inlined options.
        if (designForm == null) {
            throw new JeecgBootException("表单设计不存在！");
        }
        //0、加载表单中的字典选项
        content.put("designForm", fillDictOptions(designForm, true));

        //1、如果是隐藏表单，那么查询父表单code
        String queryDesformCode = designForm.getDesformCode();
        // For a hidden-type form, data is queried under the parent's code instead of its own;
        // visible forms use their own code.
        if (DesformConstants.HIDDEN_STATUS.equals(designForm.getDesformType())) {
            queryDesformCode = designForm.getParentCode();
        }
        content.put("queryDesformCode", queryDesformCode);

        // The design JSON is parsed only to read the config block. A missing design or config
        // leaves defaultLoadLargeControls false and no online table bound.
        String desformDesignStr = designForm.getDesformDesignJson();
        JSONObject config = null;
        if (oConvertUtils.isNotEmpty(desformDesignStr)) {
            JSONObject json = JSONObject.parseObject(desformDesignStr);
            config = json.getJSONObject("config");
        }
        boolean defaultLoadLargeControls = false;
        if (config != null) {
            defaultLoadLargeControls = config.getBooleanValue("defaultLoadLargeControls");
        }
        content.put("defaultLoadLargeControls", defaultLoadLargeControls);
        //2、非新增时查询数据
        if (!("add").equals(dataId)) {
            DesignFormData designFormData = null;

            //2.1、如果当前onlineDataId存在，优先走关联的在线表单
            if (StringUtils.isNotEmpty(onlineDataId)) { // 如果有配置ONLINE在线表，走online数据
                // config.onlineForm names the online table this form is bound to. When it is
                // absent or empty, designFormData stays null and the check below reports the data
                // as missing, even though onlineDataId was given.
                String tbname = null;
                if (config != null) {
                    Object onlineFormObject = config.get("onlineForm");
                    if (onlineFormObject != null) {
                        tbname = (String) onlineFormObject;
                    }
                }
                if (StringUtils.isNotEmpty(tbname)) {

                    //2.1.1 查询在线表单的全部数据
                    designFormData = new DesignFormData();
                    // The call returns main, one2one and one2many parts for the given row; a null
                    // result means the row was not found.
                    JSONObject allData = onlineBaseExtApi.cgformQueryAllDataByTableName(tbname, onlineDataId);
                    if (allData == null) {
                        throw new JeecgBootException("表单数据不存在！");
                    }
                    //2.1.2 拿到主表数据，作为当前表单的数据
                    JSONObject dataMap = allData.getJSONObject("main");

                    JSONObject one2oneData = allData.getJSONObject("one2one");
                    JSONObject one2manyData = allData.getJSONObject("one2many");

                    //2.1.3 将一对一子表数据，放入当前表单DATAMAP
                    if (one2oneData != null) {// 子表结构
                        // Each one-to-one sub-table is flattened into the main map with
                        // table#field keys. For example, one2one {order_ext: {remark: x}} becomes
                        // the dataMap entry order_ext#remark = x.
                        for (String subTableName : one2oneData.keySet()) {// 遍历全部子表
                            JSONObject subData = one2oneData.getJSONObject(subTableName);// 子表数据//subTableName表名
                            for (String fieldKey : subData.keySet()) {
                                dataMap.put((subTableName + "#" + fieldKey), subData.get(fieldKey));
                            }
                        }
                    }

                    //2.1.4 将一对多子表数据放入dataMap
                    if (one2manyData != null) {
                        // One-to-many rows are attached to the sub-table designer widget whose
                        // options.subTableName equals the online child table name, and stored
                        // under that widget's model. Child tables with no matching widget are not
                        // added, and widgets without subTableName are ignored.
                        Set one2manyDataKeys = one2manyData.keySet();
                        DesformWidgetUtil.applyToDesignJson(designForm, (type, item, parent) -> {
                            if (type != WidgetTypes.SUB_TABLE_DESIGN) {
                                return;
                            }
                            JSONObject options = item.getJSONObject("options");
                            //子表名称
                            String subTableName = options.getString("subTableName");
                            if (oConvertUtils.isEmpty(subTableName)) {
                                return;
                            }
                            if (one2manyDataKeys.contains(subTableName)) {
                                //外层字段model
                                JSONArray subTableData = one2manyData.getJSONArray(subTableName);
                                dataMap.put(item.getString("model"), subTableData);
                            }
                        });
                    }

                    //2.1.5 Oracle数据库单独处理
                    try {
                        // On Oracle, the map goes through LobResultConverter.lowerCaseKeys before
                        // serialization. Any exception here falls back to serializing the map
                        // unchanged, so a type lookup failure does not block the view.
                        DbType dbType = CommonUtils.getDatabaseTypeEnum();
                        if (DbTypeUtils.dbTypeIsOracle(dbType)) {
							designFormData.setDesformDataJson(JSONObject.toJSONString(LobResultConverter.lowerCaseKeys(dataMap)));
                        } else {
                            designFormData.setDesformDataJson(JSONObject.toJSONString(dataMap));
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        designFormData.setDesformDataJson(JSONObject.toJSONString(dataMap));
                    }
                    designFormData.setDesformId(designForm.getId());
                    designFormData.setDesformCode(designForm.getDesformCode());
                    designFormData.setDesformName(designForm.getDesformName());
                    designFormData.setOnlineFormCode(tbname);
                    designFormData.setOnlineFormDataId(onlineDataId);

                    // If a form data record is already linked to this online row, its id is
                    // reused. Otherwise the fixed id ONLINE-DATA-TEMP-ID is set, so the record
                    // still carries an id.
                    DesignFormData mp = designFormDataService.getByOnlineDataId(queryDesformCode, onlineDataId);
                    if (mp != null) {
                        designFormData.setId(mp.getId());
                    } else {
                        designFormData.setId("ONLINE-DATA-TEMP-ID");
                    }

                }
            } else {
                //2.2 如果当前onlineDataId不存在，走表单数据
                designFormData = designFormDataService.getById(queryDesformCode, dataId);
            }

            // This check covers both a missing stored record and an online binding that produced
            // nothing.
            if (designFormData == null) {
                throw new JeecgBootException("表单数据不存在，dataId=" + dataId);
            }

            content.put("designFormData", designFormData);
            log.debug(" designFormData: " + designFormData.toString());
            // 翻译表单
            JSONObject translData = translService.translateFormData(designForm, designFormData);
            // DisableCircularReferenceDetect makes fastjson write repeated objects in full instead
            // of as $ref references.
            content.put("translData", JSON.toJSONString(translData, SerializerFeature.DisableCircularReferenceDetect));
            // URLUtil.encodeAll percent-encodes the raw data JSON, including its quotes and
            // braces, before it goes into content.
            content.put("encodeDataJson", URLUtil.encodeAll(designFormData.getDesformDataJson()));
        }
        //3、预加载
        updateHasWidgets(designForm.getDesformDesignJson(), content);
	}

	/**
	 * Loads by primary key without the cache. An unknown id reaches queryFormViewData as null and
	 * is rejected there.
	 */
	@Override
    public void queryFormViewById(String desformId, String dataId, String onlineDataId, JSONObject content) {
		DesignForm designForm = this.getById(desformId);
        this.queryFormViewData(designForm, dataId, onlineDataId, content);
	}

	/**
	 * The non-external view; same as the five-argument overload with isExternal false.
	 */
	@Override
	public void queryFormViewByCode(IdOrCodeParam idOrCode, String dataId, String onlineDataId, JSONObject content) {
	    this.queryFormViewByCode(idOrCode, dataId, onlineDataId, false, content);
	}


	/**
	 * 查询默认可以使用的表单进行渲染
	 * @param desformCode
	 * @param dataId
	 * @param onlineDataId
	 * @param content
	 */
	@Override
	public void queryFormAutoViewByCode(String desformCode, String dataId, String onlineDataId, JSONObject content) {
		// Renders a parent form through its default mobile view: the first child with parentCode
		// equal to the code and izMobileView enabled, or the parent itself when no such child
		// exists. The parent's id, code and name are then written to content.
		DesignForm parentForm = self.getByCode(desformCode);
        if (parentForm == null) {
            throw new JeecgBootException("表单设计不存在！");
        }

		//1、根据父表单Code查询默认的移动端视图表单
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(DesignForm::getParentCode, desformCode);
		queryWrapper.eq(DesignForm::getIzMobileView, DesformConstants.ENABLED_STATUS);
		List<DesignForm> designFormList = super.list(queryWrapper);

		DesignForm mobileForm = null;
		// If several children are flagged, the first row returned wins. After
		// updateDefMobileViewStatus, only its target is flagged within the family.
		if (designFormList.size() > 0) {
			mobileForm = designFormList.get(0);
		} else {
			mobileForm = parentForm;
		}

        if (mobileForm == null) {
            throw new JeecgBootException("表单设计不存在！");
        }
		content.put("parentDesformId", parentForm.getId());
		content.put("parentDesformCode", parentForm.getDesformCode());
		content.put("parentDesformName", parentForm.getDesformName());

		//2、查询表单数据，渲染到页面中
		this.queryFormViewData(mobileForm, dataId, onlineDataId, content);
	}


	/**
	 * External-link variant. With isExternal true, the design's config must allow external links,
	 * otherwise access is refused, and the page header settings are written to content before the
	 * normal view data. A design that is not found skips the external checks and is rejected by
	 * queryFormViewData.
	 */
	@Override
    public void queryFormViewByCode(IdOrCodeParam idOrCode, String dataId, String onlineDataId, boolean isExternal, JSONObject content) {
		DesignForm designForm = this.getByIdOrCode(idOrCode);
		if (designForm != null && isExternal) {
			JSONObject json = JSON.parseObject(designForm.getDesformDesignJson());
			JSONObject config = json.getJSONObject("config");
			// allowExternalLink reads as false when absent, so external access has to be switched
			// on explicitly in the design config.
			boolean allowExternalLink = config.getBooleanValue("allowExternalLink");
			if (!allowExternalLink) {
				throw new JeecgBootException("已禁止访问此链接");
			}
			// externalLinkShowData defaults to true, so only an explicit false hides saved data:
			// absent gives true, false gives false.
			Boolean showSaveData = config.getBoolean("externalLinkShowData");
			content.put("showSaveData", showSaveData == null || showSaveData);
			// 外链模式：配置页头文字
			String externalTitle = config.getString("externalTitle");
			// The header title falls back to the form name when externalTitle is empty.
			if (oConvertUtils.isEmpty(externalTitle)) {
				externalTitle = designForm.getDesformName();
			}
			content.put("externalTitle", externalTitle);
			// 外链模式：配置页头图片
			String headerImgUrl = config.getString("headerImgUrl");
			boolean showHeaderImg = false;
			// The header image is shown only when a URL is configured. The stored value is passed
			// through resolveFileUrl first, and headerImgUrl is not written at all otherwise.
			if (oConvertUtils.isNotEmpty(headerImgUrl)) {
				showHeaderImg = true;
				headerImgUrl = DesformWidgetUtil.resolveFileUrl(headerImgUrl);
				content.put("headerImgUrl", headerImgUrl);
			}
			content.put("showHeaderImg", showHeaderImg);
		}
		this.queryFormViewData(designForm, dataId, onlineDataId, content);
	}

    /**
     * Returns the distinct codes of designs bound to the given online form code, selecting only
     * the code column; gives an empty set when none match.
     */
    @Override
    public Set<String> queryDesformCodeByCgformCode(String cgformCode) {
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.select(DesignForm::getDesformCode);
		queryWrapper.eq(DesignForm::getCgformCode, cgformCode);
		return super.list(queryWrapper).stream().map(DesignForm::getDesformCode).collect(Collectors.toSet());
	}

   /**
    * Writes the page loading flags isMobile, hasMap, hasEditor, hasMarkdown and hasBarcode to
    * content. A null design JSON writes nothing.
    */
   @Override
    public void updateHasWidgets(String designJson, JSONObject content) {
        if(designJson == null) {
            return;
        }
        JSONObject json = JSON.parseObject(designJson);
        JSONObject config = json.getJSONObject("config");
		JSONArray hasWidgets = null;
		// config.hasWidgets is a precomputed list of widget type names. When it is missing, the
		// widget tree is walked and each distinct type name is collected; for example, two widgets
		// of one type and one of another yield two entries.
		if(config != null) {
			hasWidgets = config.getJSONArray("hasWidgets");
		}
        if(hasWidgets == null) {
            //解析
			final JSONArray finalHasWidgets = new JSONArray();
			DesformWidgetUtil.forEachWidget(json.getJSONArray("list"), (WidgetTypeAction) (type, item, parent) -> {
				if(!finalHasWidgets.contains(type.getType())) {
					finalHasWidgets.add(type.getType());
				}
            });
			hasWidgets = finalHasWidgets;
        }

		HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
		// The mobile check reads the current HTTP request.
		boolean isMobile = BrowserUtils.isMobile(request);
		content.put("isMobile", isMobile);

		// 根据控件确定是否需要加载地图
		boolean hasMap = hasWidgets.contains(WidgetTypes.MAP.getType());
		// A map widget and a location widget both need the map resources, so either one sets
		// hasMap.
		boolean hasLocation = hasWidgets.contains(WidgetTypes.LOCATION.getType());
		content.put("hasMap", hasMap || hasLocation);

		// 根据控件确定是否需要加载富文本编辑器
		boolean hasEditor = !isMobile && hasWidgets.contains(WidgetTypes.EDITOR.getType());
		// Rich-text and Markdown editors are never flagged on mobile, even when the form contains
		// them.
		content.put("hasEditor", hasEditor);

		// 根据控件确定是否需要加载MARKDOWN
		boolean hasMarkdown = !isMobile && hasWidgets.contains(WidgetTypes.MARKDOWN.getType());
		content.put("hasMarkdown", hasMarkdown);

		// 根据控件确定是否需要加载条码控件
		boolean hasBarcode = hasWidgets.contains(WidgetTypes.BARCODE.getType());
		content.put("hasBarcode", hasBarcode);
    }

	/**
	 * Inlines dictionary options using every dictionary item, including disabled ones. The view
	 * path instead passes true to keep only enabled items.
	 */
	@Override
	public DesignForm loadDictOptionsDesignForm(DesignForm designForm) {
		return this.fillDictOptions(designForm, false);
	}


	/**
	 * Rewrites the design JSON so dictionary-backed select, radio and checkbox widgets carry their
	 * options inline, then stores it back on the same designForm and returns it. Only the
	 * top-level list, the column lists of grid and sub-table widgets, and the list of card widgets
	 * are visited; widgets nested deeper or inside other container types keep their remote
	 * settings. An empty design is returned unchanged.
	 */
	DesignForm fillDictOptions(DesignForm designForm, boolean onlyEnabledDictItems) {
		String designJson = designForm.getDesformDesignJson();
		if (StringUtils.isEmpty(designJson)) {
			return designForm;
		}

		// OrderedField keeps keys in their original order when the JSON is written back, so the
		// saved design differs only in the filled options.
		JSONObject json = JSONObject.parseObject(designJson, Feature.OrderedField);
		JSONArray list = json.getJSONArray("list");

		for (int i = 0; i < list.size(); i++) {
			JSONObject item = list.getJSONObject(i);
			String type = item.getString("type");

			// grid and sub-table-design hold widgets in columns[].list, while card holds them in
			// its own list.
			if ("grid".equals(type) || "sub-table-design".equals(type)) {
				//循环 grid/子表 中的columns
				JSONArray columns = item.getJSONArray("columns");
				for (int j = 0; j < columns.size(); j++) {
					JSONArray columnList = columns.getJSONObject(j).getJSONArray("list");
					for (int k = 0; k < columnList.size(); k++) {
						JSONObject field = columnList.getJSONObject(k);
						this.fillSelectDictOptions(field, onlyEnabledDictItems);
					}
				}
			} else if ("card".equals(type)) {
				//循环 card 中的list
				JSONArray columnList = item.getJSONArray("list");
				for (int k = 0; k < columnList.size(); k++) {
					JSONObject field = columnList.getJSONObject(k);
					this.fillSelectDictOptions(field, onlyEnabledDictItems);
				}
			} else {
				this.fillSelectDictOptions(item, onlyEnabledDictItems);
			}
		}

		// WriteMapNullValue keeps keys whose value is null instead of dropping them, so the
		// re-serialized design keeps the same key set.
		designForm.setDesformDesignJson(JSON.toJSONString(json, SerializerFeature.WriteMapNullValue));
		return designForm;
	}


	// 按任务的字段权限调整表单控件
	@Override
	public DesignForm loadTaskFieldAuthsDesignForm(DesignForm designForm, List<DesignFormAuth> designFormAuthList) {
		// Applies a task's field permissions to every widget visited by forEachWidget, then writes
		// the changed JSON back onto designForm; nothing is persisted here. An empty design is
		// returned unchanged.
		String designJson = designForm.getDesformDesignJson();
		if (StringUtils.isEmpty(designJson)) {
			return designForm;
		}

		JSONObject json = JSONObject.parseObject(designJson, Feature.OrderedField);
		JSONArray list = json.getJSONArray("list");

		DesformWidgetUtil.forEachWidget(list, (WidgetTypeAction) (type, item, parent) -> {
			this.applyFieldAuths(item, designFormAuthList);
		});
		designForm.setDesformDesignJson(JSON.toJSONString(json, SerializerFeature.WriteMapNullValue));
		return designForm;
	}

	/**
	 * Only select, radio and checkbox widgets are touched. When buildDictSelectOptions returns
	 * null, the widget keeps its remote configuration.
	 */
	private void fillSelectDictOptions(JSONObject item, boolean onlyEnabledDictItems) {
		String type = item.getString("type");

		//如果是下拉框、单选或多选，那么加载数据字典数据（RADIO/SELECT/CHECKBOX）
		if (WidgetTypes.SELECT.getType().equals(type)
				|| WidgetTypes.RADIO.getType().equals(type)
				|| WidgetTypes.CHECKBOX.getType().equals(type)) {

			JSONArray selectOptions = this.buildDictSelectOptions(item, onlyEnabledDictItems);
			if (selectOptions != null) {
				// remote is switched off so the options placed here act as a local list;
				// isDictItem marks them as dictionary items, and showLabel is turned on.
				JSONObject options = item.getJSONObject("options");
				//设置本地选项
				options.put("remote", false);
				options.put("showLabel", true);
				options.put("options", selectOptions);
				options.put("isDictItem", true);
			}
		}
	}

	/**
	 * Matches permission rows to a widget by model and applies one state in priority order:
	 * required first, then editable (authType 2), then read-only (authType 1). A widget with no
	 * matching row keeps its options. Example: rows for the same model with authType 1 and
	 * required true make the field required and editable, not read-only.
	 */
	private void applyFieldAuths(JSONObject field, List<DesignFormAuth> designFormAuthList) {
	    String fieldModel = field.getString("model");

		// 是否是可编辑的字段
		Boolean isEdit = designFormAuthList.stream()
				.anyMatch(e -> e.getAuthField().equals(fieldModel)
						&& e.getAuthType() != null
						&& "2".equals(e.getAuthType()));

		// 是否是只读字段
		Boolean isReadOnly = designFormAuthList.stream()
				.anyMatch(e -> e.getAuthField().equals(fieldModel)
						&& e.getAuthType() != null
						&& "1".equals(e.getAuthType()));

		// 是否是必填字段
		Boolean isRequired = designFormAuthList.stream()
				.anyMatch(e -> e.getAuthField().equals(fieldModel)
						&& e.getRequired() != null
						&& e.getRequired());

		JSONObject options = field.getJSONObject("options");

		// Required also un-hides and unlocks the field and replaces any existing rules with a
		// single required rule; the ${title} placeholder is left in the message as written.
		if (isRequired != null && isRequired) {
			options.put("readonly", false);
			options.put("disabled", false);
			options.put("required", true);
			options.put("hidden", false);

			// 添加必填校验规则
			String ruleString = "[{\"required\":true,\"message\":\"${title}必须填写\"}]";
			JSONArray rulesArray = JSONArray.parseArray(ruleString);
			field.put("rules", rulesArray);
		} else if (isEdit != null && isEdit) {
			// Editable only clears hidden, readonly and disabled; the required setting and rules
			// stay as designed.
			options.put("hidden", false);
			options.put("readonly", false);
			options.put("disabled", false);
		} else if (isReadOnly != null && isReadOnly) {
			// 处理只读字段的逻辑
			options.put("hidden", false);
			// Read-only shows the field but sets both readonly and disabled.
			options.put("readonly", true);
			options.put("disabled", true);
		}
	}

	/**
	 * Builds [{label, value, itemColor}] from the dictionary named in options.dictCode, or returns
	 * null when options.remote is not dict. An empty dictCode gives an empty array, which still
	 * replaces the widget's options. A SerializationException while loading items also yields
	 * null, leaving the widget untouched.
	 */
	private JSONArray buildDictSelectOptions(JSONObject item, boolean onlyEnabledDictItems) {
		try {
			JSONObject options = item.getJSONObject("options");
			String remoteType = options.getString("remote");
			if (!"dict".equals(remoteType)) {
				return null;
			}

			//得到数据字典
			String dictCode = options.getString("dictCode");
			List<DictModel> dictItems;
			// Enabled-only items are used for rendering, and all items otherwise.
			if (oConvertUtils.isNotEmpty(dictCode)) {
				if (onlyEnabledDictItems) {
					dictItems = sysBaseApi.queryEnableDictItemsByCode(dictCode);
				} else {
					dictItems = sysBaseApi.queryDictItemsByCode(dictCode);
				}
			} else {
				dictItems = new ArrayList<>();
			}


			//设置select选项
			JSONArray selectOptions = new JSONArray();
			for (DictModel dictModel : dictItems) {
				JSONObject option = new JSONObject();
				option.put("label", dictModel.getText());
				option.put("value", dictModel.getValue());
				option.put("itemColor", dictModel.getColor());
				selectOptions.add(option);
			}
			return selectOptions;
		} catch (SerializationException e) {
			return null;
		}
	}


	/**
	 * Entry point for rebuilding Elasticsearch documents from stored form data. A null pageSize
	 * loads all matching rows in one pass; otherwise paging starts at page 1.
	 */
	@Override
	public Result redoAllIndex(String rowIds, Integer pageSize, boolean batchSave) {
		if (pageSize == null) {
			return redoEsIndexPage(rowIds, null, null, batchSave);
		} else {
			//分页模式，从第一页开始
			return redoEsIndexPage(rowIds, 1, pageSize, batchSave);
		}
	}

	/**
	 * Reindexes one page, or everything when paging is off, then calls itself for the next page
	 * until the last. For example, 2500 rows with pageSize 1000 run pages 1, 2 and 3, recursing
	 * twice. Any exception stops the run and comes back as Result.error with its message,
	 * including the refusal for the MongoDB data service.
	 */
	private Result redoEsIndexPage(String rowIds, Integer pageNum, Integer pageSize, boolean batchSave) {
		try {
			if (designFormDataService instanceof DesignFormDataMongoServiceImpl) {
				throw new JeecgBootException("MongoDB 下无需重置索引");
			}
			long begin = System.currentTimeMillis();
			log.info("-- 已开始快速重置ES索引数据");

			LambdaQueryWrapper<DesignFormData> queryWrapper = new LambdaQueryWrapper<>();
			//只重置指定表单的数据，支持多个表单id
			if (oConvertUtils.isNotEmpty(rowIds)) {
				// rowIds is a comma-separated list of form ids; when empty, data of every form is
				// reindexed.
				queryWrapper.in(DesignFormData::getDesformId, Arrays.asList(rowIds.split(",")));
			}
			Page pageList = null;
			// 走分页查询
			List<DesignFormData> dataList;
			// Paging forces batch saves, whatever the caller passed, and the forced flag is
			// carried on to later pages.
			if (pageNum != null && pageSize != null) {
				// 分页模式下统一批量保存
				batchSave = true;
				pageList = designFormDataMapper.selectPage(new Page(pageNum, pageSize), queryWrapper);
				dataList = pageList.getRecords();
				log.info("-- 快速分页重置：（第 " + pageList.getCurrent() + " 页/共 " + pageList.getPages() + " 页）");
			} else {
				dataList = designFormDataMapper.selectList(queryWrapper);
			}
			// Widget lists are loaded once per form code and reused for every record of that code
			// within this page; the map starts empty on each recursive call.
			Map<String, DesformWidgetList> widgetListMap = new HashMap<>(10);
			//success和fail计数
			int successCount = 0;
			int failCount = 0;
			// Single mode writes one document per record under its record id, and counts successes
			// and failures for the summary message.
			if (!batchSave) {
				//逐条保存
				for (int i = 0; i < dataList.size(); i++) {
					DesignFormData dataItem = dataList.get(i);
					String desformCode = dataItem.getDesformCode();
					log.info("---- 正在重置：" + desformCode + "（第 " + (i + 1) + " 个/共 " + dataList.size() + " 个）");
					// Upload fields and empty date or time values are stripped before
					// DesignFormEsSync.convertValues is applied with the form's widget list.
					JSONObject dataJson = JSON.parseObject(dataItem.getDesformDataJson());
					this.cleanDataByWidgets(desformCode, widgetListMap, dataJson);
					DesformWidgetList widgetList = widgetListMap.get(desformCode);
					DesignFormEsSync.convertValues(widgetList, dataJson);
					if (jes.saveOrUpdate(desformCode, "design_form", dataItem.getId(), dataJson)) {
						successCount++;
					} else {
						failCount++;
					}
				}
			} else {
				// Batch mode first groups records by form code, so each code gets one saveBatch
				// call.
				Map<String, JSONArray> saveMap = new HashMap<>(10);
				for (DesignFormData dataItem : dataList) {
					String desformCode = dataItem.getDesformCode();
					JSONObject dataJson = JSON.parseObject(dataItem.getDesformDataJson());
					// The record id is put inside the document because saveBatch receives only the
					// JSON list, not separate ids.
					dataJson.put("id", dataItem.getId());
					JSONArray saveDataList = saveMap.computeIfAbsent(desformCode, k -> new JSONArray());
					saveDataList.add(dataJson);
				}
				for (String desformCode : saveMap.keySet()) {
					JSONArray saveDataList = saveMap.get(desformCode);
					for (int i = 0; i < saveDataList.size(); i++) {
						JSONObject dataJson = saveDataList.getJSONObject(i);
						this.cleanDataByWidgets(desformCode, widgetListMap, dataJson);
						DesformWidgetList widgetList = widgetListMap.get(desformCode);
						DesignFormEsSync.convertValues(widgetList, dataJson);
					}
					log.info("---- 正在批量重置：" + desformCode + "（共 " + saveDataList.size() + " 条数据）");
					jes.saveBatch(desformCode, "design_form", saveDataList);
				}
			}

			long end = System.currentTimeMillis();
			String msg;
			if (failCount == 0) {
				msg = "快速重置ES索引全部成功!";
			} else {
				msg = String.format("快速重置ES索引：成功了%s条，失败了%s条", successCount, failCount);
			}
			log.info("-- " + msg);
			log.info("-- 总耗时：" + (end - begin) + " ms");
			// Recursion ends when paging is off or the current page has no successor.
			if (pageList == null || !pageList.hasNext()) {
				return Result.ok();
			}
			// ++pageNum advances to the next page. The call stack grows by one frame per page, so
			// a very small pageSize on a large table makes the recursion deep.
			return redoEsIndexPage(rowIds, ++pageNum, pageSize, batchSave);
		} catch (Exception e) {
			// The stack trace goes to standard error and the message is returned to the caller;
			// documents already written by earlier pages stay in the index.
			e.printStackTrace();
			return Result.error(e.getMessage());
		}
	}

	/**
	 * Loads the form's widget list on first use for a code and keeps it in widgetListMap, then
	 * trims dataJson for indexing. Image and file upload fields are removed entirely, and date or
	 * time fields are removed when their value is empty. Only widgets in the main list are
	 * checked. getByCode is called on this instance, so the design is read from the database
	 * rather than the cache.
	 */
	private void cleanDataByWidgets(String desformCode, Map<String, DesformWidgetList> widgetListMap, JSONObject dataJson) {
		DesformWidgetList widgetList = widgetListMap.get(desformCode);
		if (widgetList == null) {
			DesignForm designForm = this.getByCode(desformCode);
			widgetList = DesformWidgetUtil.loadWidgetList(designForm);
			widgetListMap.put(desformCode, widgetList);
		}
		for (DesformWidget widget : widgetList.main) {
			if (widget.getType() == WidgetTypes.IMGUPLOAD || widget.getType() == WidgetTypes.FILE_UPLOAD) {
				dataJson.remove(widget.getModel());
			}
			if(widget.getType() == WidgetTypes.DATE || widget.getType() == WidgetTypes.TIME){
				if(oConvertUtils.isEmpty(dataJson.get(widget.getModel()))) {
					dataJson.remove(widget.getModel());
				}
			}
		}
	}

	/**
	 * Drops and recreates the index of each matching form, or of all forms when rowIds is empty,
	 * then refills them through redoAllIndex with batch saving. Errors stop the run and are
	 * returned as Result.error.
	 */
	@Override
	public Result redoAllIndexForce(String rowIds, Integer pageSize) {
		try {
			//强制重置时，需要根据筛选条件，调用ES删除索引方法，然后重新创建索引结构，最后调用redoAllIndex方法
			log.info("-- 已开始强制重置ES索引");
			LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
			//只重置指定表单的数据，支持多个表单id
			if (oConvertUtils.isNotEmpty(rowIds)) {
				queryWrapper.in(DesignForm::getId, Arrays.asList(rowIds.split(",")));
			}
			List<DesignForm> allForm = super.list(queryWrapper);

			long begin = System.currentTimeMillis();
			for (int i = 0; i < allForm.size(); i++) {
				DesignForm formItem = allForm.get(i);
				String desformCode = formItem.getDesformCode();
				log.info("---- 正在重置：" + desformCode + "（第 " + (i + 1) + " 个/共 " + allForm.size() + " 个）");
				// removeIndex runs before createIndex, so each index is rebuilt with a fresh
				// structure before any data is written into it.
				jes.removeIndex(desformCode);
				jes.createIndex(desformCode);
			}
			long end = System.currentTimeMillis();
			log.info("-- 强制重置ES索引完成，即将开始快速重置数据");
			log.info("-- 总耗时：" + (end - begin) + " ms");
			return this.redoAllIndex(rowIds, pageSize, true);
		} catch (Exception e) {
			e.printStackTrace();
			return Result.error(e.getMessage());
		}
	}


	/**
	 * 设置默认的移动端视图表单
	 * @param parentCode 父表单code
	 * @param desformCode 设为默认移动端视图的表单code
	 * @return
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean updateDefMobileViewStatus(String parentCode, String desformCode) {
		// Makes desformCode the only mobile view among parentCode and its child forms: the first
		// update clears the flag and the second sets it on the target. Clearing must come first;
		// if the target is the parent or one of its children, the first update would otherwise
		// undo the second. Returns true regardless of how many rows changed.
		DesignForm updateEntity = new DesignForm();
		QueryWrapper<DesignForm> updateWrapper = new QueryWrapper<>();

		//取消原有的默认移动端视图
		updateEntity.setIzMobileView(DesformConstants.DISABLED_STATUS);
		// The condition reads (iz_mobile_view = enabled AND desform_code = parentCode) OR
		// parent_code = parentCode, so the parent is cleared if flagged and every child is
		// cleared.
		updateWrapper.eq("iz_mobile_view", DesformConstants.ENABLED_STATUS).eq("desform_code", parentCode).or();
		updateWrapper.eq("parent_code", parentCode);
		super.update(updateEntity, updateWrapper);

		//把需要设置的set为默认
		updateEntity.setIzMobileView(DesformConstants.ENABLED_STATUS);
		// The same entity is reused with the flag switched to enabled, under a fresh wrapper that
		// matches only the target code.
		updateWrapper = new QueryWrapper<DesignForm>().eq("desform_code", desformCode);
		super.update(updateEntity, updateWrapper);
		return true;
	}



	/**
	 * Resolves the id for the code, selecting only that column, so the id-keyed entry can be
	 * cleared too. If no row is found, only the code-keyed entries are removed.
	 */
	@Override
	public void deleteRedisCache(String desformCode) {
		// 通过表单编码获取id
		LambdaQueryWrapper<DesignForm> qw = new LambdaQueryWrapper<>();
		qw.select(DesignForm::getId);
		qw.eq(DesignForm::getDesformCode, desformCode);
		DesignForm designForm = baseMapper.selectOne(qw);
		String desformId = designForm != null ? designForm.getId() : null;

		// 清除表单相关的缓存
		clearDesformCaches(desformCode, desformId);
	}



	/**
	 * 清除所有desform缓存
	 * @param desformCode
	 * @param desformId
	 */
	private void clearDesformCaches(String desformCode, String desformId) {
		// 删除按表单code查询的缓存
		List<String> keys = redisUtil.scan("sys:cache:desform:byCode" + "::" + desformCode + "*");
		// Collects the keys to delete in Spring's cacheName::key format: every byCode entry whose
		// key starts with the code (the design itself plus the getName and efficient-field
		// variants), the code2id entry, and the id2code entry when the id is known. For code crm
		// and id 7, that is a scan of sys:cache:desform:byCode::crm* plus
		// sys:cache:desform:code2id::crm and sys:cache:desform:id2code::7. The scan result is
		// copied into a new list, so keys can be appended even when it is null or fixed-size.
		keys = keys == null ? new ArrayList<>() : new ArrayList<>(keys);
		// 删除按表单id查询code的缓存
		if(desformId != null){
			keys.add("sys:cache:desform:id2code" + "::" + desformId);
		}
		// 删除按表单code查询id的缓存
		keys.add("sys:cache:desform:code2id" + "::" + desformCode);
		// 批量删除缓存
		if (CollectionUtils.isNotEmpty(keys)) {
			// All collected keys go in one delete call.
			redisTemplate.delete(keys);
		}
	}

	/**
	 * Cached per code and flag pair, for example key crm:e-fields-v3-true-false. The key starts
	 * with the code, so the prefix scan in clearDesformCaches removes it.
	 */
	@Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode + ':e-fields-v3-' + #subTable + '-' + #advancedSetting")
	@Override
	public JSONObject getEfficientFieldsByCode(String desformCode, boolean subTable, boolean advancedSetting) {
		return buildEfficientFields(desformCode, subTable, advancedSetting, null);
	}

	/**
	 * 构建表单字段信息
	 */
	private JSONObject buildEfficientFields(String desformCode, boolean subTable, boolean advancedSetting,
			List<String> excludeTypeList) {
		// Reduces the design to a field list. The result holds id, desformCode, desformName,
		// titleField and fields, where each field keeps only key, type, name, model, options,
		// rules and, on request, advancedSetting. A sub-table designer appears as one field whose
		// children array holds the fields inside it. An unknown code raises a 404 business tip,
		// and a design that was never saved raises a tip as well.
		DesignForm designForm = self.getByCode(desformCode);
		if (designForm == null) {
			log.warn("表单：" + desformCode + " 不存在！");
			throw new JeecgBootBizTipException("表单设计不存在！", CommonConstant.SC_INTERNAL_NOT_FOUND_404);
		}
		JSONObject json = JSON.parseObject(designForm.getDesformDesignJson());
		if (json == null) {
			log.warn("表单：" + desformCode + " 设计内容为空！");
			throw new JeecgBootBizTipException("表单设计未保存！");
		}
		JSONObject config = json.getJSONObject("config");
		JSONArray dataList = json.getJSONArray("list");
		JSONObject result = new JSONObject();
		result.put("id", designForm.getId());
		result.put("desformCode", designForm.getDesformCode());
		result.put("desformName", designForm.getDesformName());
		//增加一个titleField字段
		result.put("titleField", config.getString("titleField"));

		//只保留需要的控件属性
		JSONArray fields = new JSONArray();
		Map<String, JSONArray> subTableChildren = new HashMap<>();
		// Sub-table designers are dropped when subTable is false. Other container widgets are
		// dropped whatever the flags, so only real fields and sub-tables reach the output.
		DesformWidgetUtil.forEachWidget(dataList, (WidgetTypeAction) (type, item, parent) -> {
			if (!subTable) {
				//如果不需要子表，不加子表控件
				if (type == WidgetTypes.SUB_TABLE_DESIGN) {
					return;
				}
			}
			//剔除布局控件
			if (type != WidgetTypes.SUB_TABLE_DESIGN && DesformConstants.CONTAINER_WIDGET_TYPES.contains(type)) {
				return;
			}
			// excludeTypeList holds widget type names; a widget whose type name appears in it is
			// skipped.
			if (excludeTypeList != null && excludeTypeList.indexOf(type.getType()) >= 0) {
				return;
			}
			JSONObject widget = new JSONObject();
			widget.put("key", item.getString("key"));
			widget.put("type", item.getString("type"));
			widget.put("name", item.getString("name"));
			widget.put("model", item.getString("model"));
			widget.put("options", item.getJSONObject("options"));
			widget.put("rules", item.getJSONArray("rules"));
			// advancedSetting is copied only on request, which is why the flag is part of the
			// cache key.
			if (advancedSetting) {
				widget.put("advancedSetting", item.getJSONObject("advancedSetting"));
			}
			//自定义的参数 isSubTable
			if (item.containsKey("isSubTable")) {
				widget.put("isSubTable", item.getString("isSubTable"));
			}

			// Children are grouped by the sub-table's key. The map and the sub-table's children
			// entry share the same JSONArray instance, so visiting order does not matter:
			// whichever of the sub-table or its first child arrives first creates the array, and
			// the other reuses it.
			if (parent != null && WidgetTypes.SUB_TABLE_DESIGN.getType().equals(parent.getString("type"))) {
				//如果是子表设计器里的字段，那么加到对应的数组中
				String subTableKey = parent.getString("key");
				JSONArray children = subTableChildren.get(subTableKey);
				if (children == null) {
					children = new JSONArray();
					subTableChildren.put(subTableKey, children);
				}
				children.add(widget);
			} else {
				if (type == WidgetTypes.SUB_TABLE_DESIGN) {
					//如果是子表，那么子字段预留children字段
					String subTableKey = item.getString("key");
					JSONArray children = subTableChildren.get(subTableKey);
					if (children == null) {
						children = new JSONArray();
						subTableChildren.put(subTableKey, children);
					}
					//子表
					widget.put("children", children);
				}
				fields.add(widget);
			}
		});
		result.put("fields", fields);
		return result;
	}

	/**
	 * Same as getEfficientFieldsByCode, but the excluded types are part of the cache key (the
	 * list's toString, for example -exclude-[a, b]) and link-field options are enriched. The
	 * cached value includes that enrichment.
	 */
	@Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode + ':e-fields-v3-' + #subTable + '-' + #advancedSetting + '-exclude-' + #excludeTypeList")
	@Override
	public JSONObject getEfficientFieldsByCodeWithExclude(String desformCode, boolean subTable, boolean advancedSetting,
			List<String> excludeTypeList) {
		JSONObject result = buildEfficientFields(desformCode, subTable, advancedSetting, excludeTypeList);

		//如果关联记录中有关联表单作为显示字段，那么需要把关联表单的显示字段进行设置赋值一份到fields里
		this.fillLinkFieldOptions(result);
		return result;
	}

	/**
	 * 填充关联记录中的显示字段
	 * @param result
	 */
	private void fillLinkFieldOptions(JSONObject result) {
		// For each link-field widget, finds the link-record widget named by its linkRecordKey
		// among the top-level fields and loads the form that link record points to. It then copies
		// the options of that form's widget whose model equals showField into the link field's
		// options. Keys from the source widget overwrite same-named keys already on the link
		// field. Nothing changes when any step of this chain finds nothing.
		JSONArray fieldArray = result.getJSONArray("fields");

		//支持同一个返回多次调用，进行数据缓存
		Map<String, List<DesformWidget>> map = new HashMap<>();
		for (int i = 0; i < fieldArray.size(); i++) {
			JSONObject widget = fieldArray.getJSONObject(i);
			if (WidgetTypes.LINK_FIELD.getType().equals(widget.getString("type"))) {
				JSONObject optionsJson = widget.getJSONObject("options");
				DesformOptions options = JSONObject.parseObject(optionsJson.toJSONString(), DesformOptions.class);
				String linkRecordKey = options.getLinkRecordKey();
				//关联的关联记录的显示字段
				String showField = options.getShowField();

				//下一层for循环，在json数组里面找linkKey对应的控件作为参考
				for (int j = 0; j < fieldArray.size(); j++) {
					JSONObject linkRecordWidget = fieldArray.getJSONObject(j);
					String widgetKey = linkRecordWidget.getString("key");
					// Only the first field with this key that is also a link-record is used; the
					// outer break stops the search there, even when no matching show field was
					// found.
					if (widgetKey.equals(linkRecordKey) && WidgetTypes.LINK_RECORD.getType().equals(linkRecordWidget.getString("type"))) {
						JSONObject linkRecordOptionsJson = linkRecordWidget.getJSONObject("options");
						DesformOptions linkRecordOptions = JSONObject.parseObject(linkRecordOptionsJson.toJSONString(), DesformOptions.class);
						String code = linkRecordOptions.getSourceCode();

						// The source form's main widget list is built from its design; a missing
						// form leaves an empty list, so nothing is copied.
						List<DesformWidget> widgetList = map.get(code);
						if (widgetList == null) {
							//关联的表单code
							DesignForm designForm = this.getByCode(code);
							if (designForm != null) {
								JSONArray dataList = DesformWidgetUtil.getDesignList(designForm);
								DesformWidgetList allWidgetList = DesformWidgetUtil.buildWidgetList(dataList, false);
								widgetList = allWidgetList.main;
							}
						}
						if (widgetList == null) {
							widgetList = new ArrayList<>();
						}
						// The first source widget whose model equals showField supplies its
						// options, and the loop stops there.
						for (DesformWidget sourceWidget : widgetList) {
							if (sourceWidget.getModel().equals(showField)) {
								//取出关联表单中显示字段的设置属性
								JSONObject showFieldOptions = JSONObject.parseObject(JSONObject.toJSONString(sourceWidget.getOptions()));
								//把关联表单显示字段的自定义属性设置到当前表单的控件的OPTIONS属性中
								optionsJson.putAll(showFieldOptions);
								widget.put("options", optionsJson);
								break;
							}
						}

						break;
					}
				}
			}
		}
	}

	/**
	 * Appends the widget JSON to the end of the top-level list, saves only the design JSON column,
	 * and clears the form's cache entries when the update succeeded. An unknown code or a null
	 * widget raises an exception before anything changes. The design is read through getByCode on
	 * this instance, so it comes from the database, not the cache.
	 */
	@Override
	public boolean addWidgetByDesformCode(String desformCode, JSONObject widget) {
		// 查询表单设计
		DesignForm designForm = this.getByCode(desformCode);
		if(designForm == null){
			throw new JeecgBootException("表单不存在");
		}
		if (widget == null) {
			throw new JeecgBootException("widget不能为空");
		}
		// 表单JSON
		String designJsonStr = designForm.getDesformDesignJson();
		JSONObject designJson = JSON.parseObject(designJsonStr);
		JSONArray list = designJson.getJSONArray("list");

		// Only the top-level list receives the widget; it is not placed inside any container.
		list.add(widget);

		// 保存表单设计
		DesignForm updateEntity = new DesignForm();
		updateEntity.setId(designForm.getId());
		updateEntity.setDesformDesignJson(designJson.toJSONString());
		boolean flag = super.updateById(updateEntity);
		// 清除缓存
		if (flag) {
			this.deleteRedisCache(desformCode);
		}
		return flag;
	}

	/**
	 * Updates or deletes one widget, located by key or model, after checking that the logged-in
	 * user belongs to the form's tenant. The whole tree is walked to find the widget, and its
	 * sibling lists are collected from its parent. Those lists are then scanned for the first
	 * match to change. Because they are the same objects as inside designJson, the change appears
	 * when designJson is serialized and saved. Returns false when no collected list holds the
	 * widget.
	 */
	@Override
	public boolean updateWidgetByKeyModel(String desformCode, JSONObject setting) {
		if (setting == null) {
			throw new JeecgBootException("setting不能为空");
		}
		// 表单信息校验
		// 查询表单设计
		DesignForm designForm = this.getByCode(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单不存在");
		}
		// 是否有权限
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// 获取未成功
		if (loginUser == null) {
			throw new JeecgBootException("未获取到用户信息");
		}
		// 当前登录人租户Id
		String tenantIds = loginUser.getRelTenantIds();
		// relTenantIds is a comma-separated list; for example, 1,3 lets the user edit forms of
		// tenant 1 or 3, compared as strings against the form's tenantId.
		if (oConvertUtils.isEmpty(tenantIds)) {
			throw new JeecgBootException("租户验证失败");
		}
		// 所有租户id
		List<String> tenantIdList = Arrays.asList(tenantIds.split(","));
		// 表单所属租户id
		Integer formTenantId = designForm.getTenantId();
		// 如果没有权限
		if (!tenantIdList.contains(formTenantId.toString())) {
			throw new JeecgBootException("租户验证失败");
		}

		String widgetKey = setting.getString("key");
		String widgetModel = setting.getString("model");
		boolean isKey = oConvertUtils.isNotEmpty(widgetKey);
		boolean isModel = oConvertUtils.isNotEmpty(widgetModel);
		// At least one of key or model must be given; when both are, a widget matching either one
		// counts.
		if (!isKey && !isModel) {
			throw new JeecgBootException("widgetKey和widgetModel不能都为空");
		}


		// 表单JSON
		String designJsonStr = designForm.getDesformDesignJson();
		JSONObject designJson = JSON.parseObject(designJsonStr);
		JSONArray list = designJson.getJSONArray("list");
		// 获取遍历出来的组件信息
		JSONObject widgetMap = new JSONObject();

		// 遍历表单找到那个组件
		DesformWidgetUtil.forEachWidget(list, (WidgetTypeAction) (type, item, parent) -> {
			// 对比key或者model确定组件对象
			String key = item.getString("key");
			boolean flag1 = isKey && widgetKey.equals(key);
			String model = item.getString("model");
			boolean flag2 = isModel && widgetModel.equals(model);
			// 只要有一个条件满足，就是需要找的组件
			if (flag1 || flag2) {
				// When several widgets match, the last one visited overwrites the earlier entries
				// in widgetMap.
				widgetMap.put("widget", item);
				// 获取父容器，通过父容器确定组件所在的父类
				List<JSONArray> arrays = new ArrayList<>();
				if (parent != null) {
					WidgetTypes parentWidget = WidgetTypes.getByValue(parent.getString("type"));
					// Sibling lists depend on the parent kind: any parent with columns contributes
					// every column's list, a card contributes its list, tabs contribute every
					// pane's list, and a top-level widget uses the root list. Other parent kinds
					// add nothing, which ends in a false return below.
					if (parent.get("columns") != null) {// 适配grid和sub-table-design的columns普通容器
						JSONArray columns = parent.getJSONArray("columns");
						for (int j = 0; j < columns.size(); j++) {
							JSONObject column = columns.getJSONObject(j);
							arrays.add(column.getJSONArray("list"));
						}
					} else if (WidgetTypes.CARD == parentWidget) {// card的list数组
						arrays.add(parent.getJSONArray("list"));
					} else if (WidgetTypes.TABS == parentWidget) {// 适配tabs列表
						JSONArray panes = parent.getJSONArray("panes");
						for (int j = 0; j < panes.size(); j++) {
							JSONObject pane = panes.getJSONObject(j);
							arrays.add(pane.getJSONArray("list"));
						}
					}
				} else {
					arrays.add(list);
				}
				widgetMap.put("arrays", arrays);
			}
		});
		// A widget the walk did not find is reported as a business tip rather than a false return.
		JSONObject widget = widgetMap.getJSONObject("widget");
		if (widget == null) {
			throw new JeecgBootBizTipException("组件不存在，无法操作");
		}
		// 是更改还是删除
		String action = setting.getString("action");
		// 是否是更新
		boolean isUpdate = "update".equals(action);

		// 获取组件所在的容器
		JSONArray arrays = widgetMap.getJSONArray("arrays");
		for (int i = 0; i < arrays.size(); i++) {
			JSONArray array = arrays.getJSONArray(i);
			for (int j = 0; j < array.size(); j++) {
				// 找到组件进行更改
				JSONObject item = array.getJSONObject(j);
				String key = item.getString("key");
				boolean flag1 = isKey && widgetKey.equals(key);
				String model = item.getString("model");
				boolean flag2 = isModel && widgetModel.equals(model);
				// 只要有一个条件满足，就是需要找的组件
				if (flag1 || flag2) {
					// 是否是更新
					if (isUpdate) {
						// Any action other than update deletes the widget. Update merges
						// setting.widget into the existing widget through CommonUtils.mergeJSON.
						CommonUtils.mergeJSON(item, setting.getJSONObject("widget"));
					} else { // 删除
						// Removing at index j is followed at once by the save and return, so the
						// loop never continues over the shifted indexes.
						array.remove(j);
					}
					// 保存表单设计
					DesignForm updateEntity = new DesignForm();
					updateEntity.setId(designForm.getId());
					updateEntity.setDesformDesignJson(designJson.toJSONString());
					boolean flag = super.updateById(updateEntity);
					// 清除缓存
					if (flag) {
						this.deleteRedisCache(desformCode);
					}
					return flag;
				}
			}
		}
		return false;
	}


	/**
	 * Turns a sub-table stored inside a parent form's records into its own form. The new design
	 * inherits the parent's app and tenant and is saved through saveMain; then the rows under
	 * originSubCode in every parent record become records of the new form. Each new row points
	 * back to its parent record through subModel, the parent record gets the new ids under
	 * parentModel, and the original sub-table field is removed. A duplicate code surfaces as an
	 * already-exists error.
	 */
	@Override
	@AutoLowApp(action = LowAppAopEnum.DESFORM_SUB2WORK, bizType = "desform")
	@Transactional(rollbackFor = Exception.class)
	public boolean subToWorksheet(DesignForm designForm, String subModel, DesignForm parentForm, String parentModel, String originSubCode) {
		if (designForm == null) {
			throw new JeecgBootException("designForm不能为空");
		}
		String desformCode = designForm.getDesformCode();
		try {
			// parentForm is dereferenced here, so it must not be null.
			String parentCode = parentForm.getDesformCode();
			// 获取父应用ID
			if(oConvertUtils.isNotEmpty(parentForm.getLowAppId())) {
				designForm.setLowAppId(parentForm.getLowAppId());
			}
			// 继承父表单的租户Id
			if(oConvertUtils.isNotEmpty(parentForm.getTenantId()) ){
				designForm.setTenantId(parentForm.getTenantId());
			}
			// 保存子工作表单
			saveMain(designForm);
			// 查询父表单所有数据
			List<DesignFormData> dataList = designFormDataService.list(parentCode, null);
			// 遍历父表单数据，把其中的子表数据保存到新表单中
			for (DesignFormData mainData : dataList) {
				// Example: parent record P1 holding [{a:1},{a:2}] under originSubCode yields two
				// new records, each with subModel = [P1]; P1 then gets parentModel = [id1, id2]
				// and loses originSubCode.
				Object subDataObj = mainData.getDesformData().get(originSubCode);

				List<DesignFormData> subDataList = null;
				// Only list values are migrated; a missing field or a value of another type leaves
				// the parent record untouched.
				if (subDataObj instanceof List) {
					JSONArray subDataArray = mainData.getDesformData().getJSONArray(originSubCode);
					subDataList = new ArrayList<>(subDataArray.size());

					for (int i = 0; i < subDataArray.size(); i++) {
						JSONObject subData = subDataArray.getJSONObject(i);
						subData.put(subModel, Collections.singletonList(mainData.getId()));
						subDataList.add(new DesignFormData(desformCode, subData));
					}

					// 批量保存子表数据
					if (subDataList.size() > 0) {
						designFormDataService.saveBatch(desformCode, subDataList);
					} else {
						// An empty list is treated like no data, so the parent record is not
						// updated.
						subDataList = null;
					}
				}
				//如果存在数据
				if(subDataList != null){
					//将保存产生的主键集合更新到关联的主表中
					List ids = subDataList.stream().map(DesignFormData::getId).collect(Collectors.toList());
					JSONObject updateDataJson = new JSONObject();
					//赋值模型
					updateDataJson.put(parentModel, ids);
					//更新关联字段
					DesignFormData updateData = new DesignFormData(parentCode, updateDataJson);
					// The update record is built with only parentModel in its data, under the
					// parent record's id.
					updateData.setId(mainData.getId());
					designFormDataService.updateById(updateData);

					//删除原模型属性，防止数据重复
					designFormDataService.removeFieldById(parentCode, mainData.getId(), originSubCode);
				}

			}
			return true;
		} catch (DuplicateKeyException e) {
			// Only a duplicate key is translated into a message. Any exception, including the
			// translated one, leaves the method and rolls back the database work of this
			// transaction.
			throw new JeecgBootException(desformCode + "已存在");
		}
	}

	/**
	 * Deletes by code through the inherited remove with a wrapper; unlike removeById here, no
	 * deleting user or time is recorded.
	 */
	@Override
	public boolean deleteAll(String designFormCode) {
		LambdaQueryWrapper<DesignForm> query = new LambdaQueryWrapper<DesignForm>().eq(DesignForm::getDesformCode, designFormCode);
		return this.remove(query);
	}

	/**
	 * Removes everything held for one form code: list views, data, settings, versions,
	 * permissions, routes, URL grants and Word templates, and finally the design row itself
	 * through deleteLogicDeleted, the same mapper call the recycle bin uses. Cache entries are
	 * cleared only when a design row was deleted. An empty code returns false before anything is
	 * touched.
	 */
	@Override
	public boolean realDeleteAll(String desformCode) {
		if (oConvertUtils.isEmpty(desformCode)) {
			return false;
		}

		//删除列表设计视图
		designFormListViewService.deleteFormViewData(desformCode);

		//删除表单数据
		designFormDataService.removeByCode(desformCode);

		//删除表单设置
		designFormSettingService.removeByDesformCode(desformCode);

		// The services below take code lists, so the single code is wrapped in one.
		List<String> desformCodes = Collections.singletonList(desformCode);
		//删除表单版本
		designFormVersionService.removeByDesformCodes(desformCodes);

		//删除表单权限
		designFormAuthService.removeByCode(desformCode);

		//删除表单路由
		designFormRouteService.removeByDesformCodes(desformCodes);

		//删除表单URL授权
		designFormUrlAuthService.removeByDesformCodes(desformCodes);

		//删除表单Word模板
		designFormWordTemplateService.removeByDesformCodes(desformCodes);

		//真实删除设计表单
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(DesignForm::getDesformCode, desformCode);
		boolean flag = SqlHelper.retBool(baseMapper.deleteLogicDeleted(queryWrapper));
		if (flag) {
			//删除redis缓存
			deleteRedisCache(desformCode);
		}
		return flag;
	}

	/**
	 * 根据应用配置返回表单列表
	 * @param appId 应用ID
	 * @return 表单列表
	 */
	@Override
	public Map<String, List<DesignFormViewVo>> queryFormByAppId(String appId) {
		// Returns formList, possibly null, and, when forms exist, viewList with the list views of
		// those forms. Views are looked up by id for designer forms (type desform) and by
		// compatible code for online forms (type form); other types contribute no key.
		List<DesignFormViewVo> formList = baseMapper.queryDesignFormListByAppId(appId);
		String formType = "form";
		String desformType = "desform";

		Map<String,List<DesignFormViewVo>> map = new HashMap<>();
		if (formList != null && formList.size() > 0) {
			List<String> codeList = formList.stream().map(i -> {
				// 表单设计表单拿id，online表单拿code
				if (desformType.equals(i.getType())) {
					return i.getId();
				} else if (formType.equals(i.getType())) {
					return i.getCompatibleCode();
				}
				return null;
			}).filter(oConvertUtils::isNotEmpty).collect(Collectors.toList());
			// 获取所有列表视图
			List<DesignFormViewVo> viewList = designFormListViewService.queryListViewByCode(codeList);
			map.put("viewList", viewList);
		}
		map.put("formList", formList);
		return map;
	}


	/**
	 * Copies a design for app tooling, starting from an id or a code. The backup level stores a
	 * copy whose id, app id and code are derived from the originals with the backup key, and backs
	 * up its views. Other levels create a new row with a fresh id and a generated code, copy the
	 * views, and report the old and new codes, ids and the view id mapping on lowAppCopyMenu. An
	 * unknown source returns the menu unchanged.
	 */
	@Override
	public LowAppCopyMenu copyDesignForm(LowAppCopyMenu lowAppCopyMenu) {
		String formKey = lowAppCopyMenu.getOriginFormCode();
        boolean isIdForm = lowAppCopyMenu.isIdForm();
        DesignForm originForm;
        if (isIdForm) {
            originForm = self.getByIdCache(formKey);
        } else {
            originForm = self.getByCode(formKey);
        }
        if (originForm != null) {
			String designFormCode = originForm.getDesformCode();
			String copyLevel = lowAppCopyMenu.getCopyLevel();
			DesignForm designForm = new DesignForm();
			// A shallow property copy into a new entity, so the loaded design object itself is not
			// modified below.
			BeanUtils.copyProperties(originForm, designForm);
			if ("backup".equals(copyLevel)) {
				String backupKey = lowAppCopyMenu.getBackupKey();
				String newId = LowAppCopyUtil.getBackupValue(designForm.getId(), backupKey);
				designForm.setId(newId);
				String newAppId = LowAppCopyUtil.getBackupValue(designForm.getLowAppId(), backupKey);
				designForm.setLowAppId(newAppId);
				String newCode = LowAppCopyUtil.getBackupValue(designFormCode, backupKey);
				designForm.setDesformCode(newCode);
				this.save(designForm);
				designFormListViewService.backupDesignFormMongo(designFormCode, backupKey, "backup");
			} else {
				// 应用复制或表单复制用
				designForm.setId(null);
				// App-level copies move the form to the target app and, when one is given, the
				// target tenant. Single-form copies keep app and tenant, get the copy suffix
				// appended to the name, and have twoWayModel cleared on link-record widgets.
				if ("app".equals(copyLevel)) {
					designForm.setLowAppId(lowAppCopyMenu.getAppId());
					Integer tenantId = lowAppCopyMenu.getTenantId();
					if (tenantId != null) {
						designForm.setTenantId(tenantId);
					}
				} else {
					designForm.setDesformName(originForm.getDesformName() + "-复制");
					// 复制表单时清空关联记录的双向关联字段
					Function saveFunc = DesformWidgetUtil.applyToDesignJson(designForm,(type, item, parent)->{
						if(WidgetTypes.LINK_RECORD == type) {
							item.getJSONObject("options").put("twoWayModel", "");
						}
					});
					// The function returned by applyToDesignJson is invoked once, with null, after
					// the callback has cleared twoWayModel on each link-record widget it visited.
					saveFunc.apply(null);
				}
				// For example, code crm becomes crm_ followed by four random characters and copy;
				// see generateCopyCode for re-copying an existing copy.
				String copyCode = this.generateCopyCode(designFormCode);
				designForm.setDesformCode(copyCode);
				this.save(designForm);
				Map<String, String> viewIdMapping = designFormListViewService.copyDesignFormMongo(designFormCode, copyCode);
				lowAppCopyMenu.setViewIdMapping(viewIdMapping);
				lowAppCopyMenu.setNewFormCode(copyCode);
				lowAppCopyMenu.setOldFormCode(originForm.getDesformCode());
				lowAppCopyMenu.setOldFormId(originForm.getId());
				// The new id is reported only for id-addressed forms, read from the entity after
				// save.
				if (isIdForm){
					lowAppCopyMenu.setNewFormId(designForm.getId());
				}
			}
		}
		return lowAppCopyMenu;
	}

	/**
	 * Rewrites references inside a copied design's JSON: form codes in codeMapping, dictCodeAppId
	 * values in appIdMapping, and dictionary codes in dictCodeMapping, then saves the whole
	 * entity. The byCode entry for desformCode is evicted after the method completes. A missing
	 * row or empty JSON changes nothing.
	 */
	@CacheEvict(cacheNames = "sys:cache:desform:byCode", key = "#desformCode")
	@Override
    public void updateDesignFormJson(String desformCode, Map<String, String> codeMapping, Map<String, String> appIdMapping, Map<String, String> dictCodeMapping) {
        log.info("复制表单编码： {}", desformCode);

		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(DesignForm::getDesformCode, desformCode);
        DesignForm designForm = baseMapper.selectOne(queryWrapper);
        if (designForm != null) {
			String jsonStr = designForm.getDesformDesignJson();
			if (oConvertUtils.isNotEmpty(jsonStr)) {
				// 修改当前表单的code
				for (String code : codeMapping.keySet()) {
					String newCode = codeMapping.get(code);
                    // Mappings whose new code is null, or whose old code does not occur at all,
                    // are skipped before any regex work.
                    if (newCode == null || jsonStr.indexOf(code) < 0) {
                        continue;
                    }
					// 兼容双引号和单引号包裹的编码
                    String tableName = "([\"'])" + code + "[\"']";
                    // The pattern matches the code wrapped in quotes. The first match decides
                    // which quote character is used, and replaceAll then replaces every occurrence
                    // of that exact quoted text. Example: with crm mapped to crm_ab12copy, every
                    // "crm" becomes "crm_ab12copy", while crm inside a longer quoted value such as
                    // "crm_x" is untouched.
                    Pattern pattern = Pattern.compile(tableName);
                    Matcher m = pattern.matcher(jsonStr);
                    if (m.find()) {
                        String rep = m.group(0);
                        String chars = m.group(1);
                        jsonStr = jsonStr.replaceAll(rep, chars + newCode + chars);
                    }
				}

				// 修改当前表单的 appid
                if (appIdMapping != null) {
                    for (String oldAppId : appIdMapping.keySet()) {
                        String newAppId = appIdMapping.get(oldAppId);
                        if (newAppId == null || !jsonStr.contains(oldAppId)) {
                            continue;
                        }
                        // Only the value of a dictCodeAppId key is rewritten. For example,
                        // "dictCodeAppId" : "a1" with a1 mapped to a2 becomes
                        // "dictCodeAppId":"a2": the spaces around the colon are dropped, and both
                        // strings use the quote of the matched value.
                        String patternStr = "[\"']dictCodeAppId[\"']\\s*:\\s*([\"'])" + oldAppId + "[\"']";
                        Pattern pattern = Pattern.compile(patternStr);
                        Matcher m = pattern.matcher(jsonStr);
                        if (m.find()) {
                            String rep = m.group(0);
                            String chars = m.group(1);
                            String replaceText = chars + "dictCodeAppId" + chars + ":" + chars + newAppId + chars;
                            jsonStr = jsonStr.replaceAll(rep, replaceText);
                        }
                    }
                }

                // 修改字典code
                if (dictCodeMapping != null) {
                    for (String code : dictCodeMapping.keySet()) {
                        String newCode = dictCodeMapping.get(code);
                        if (newCode == null || !jsonStr.contains(code)) {
                            continue;
                        }

						// 兼容双引号和单引号包裹的编码
                        String dictCode = "([\"'])" + code + "[\"']";
                        // Dictionary codes are replaced with the same quoted-match rule as form
                        // codes above.
                        Pattern pattern = Pattern.compile(dictCode);
                        Matcher m = pattern.matcher(jsonStr);
                        if (m.find()) {
                            String rep = m.group(0);
                            String chars = m.group(1);
                            jsonStr = jsonStr.replaceAll(rep, chars + newCode + chars);
                        }
                    }
                }
                designForm.setDesformDesignJson(jsonStr);
                // updateById writes the whole entity, with only the design JSON changed from what
                // was read.
                baseMapper.updateById(designForm);
            }
        }
    }

	/**
	 * Stores the auto-number rule JSON for a form code and evicts the plain byCode entry. Returns
	 * false without touching the database when either argument is empty; otherwise returns whether
	 * any row was updated.
	 */
	@Override
	@CacheEvict(cacheNames = "sys:cache:desform:byCode", key = "#desformCode")
	public boolean updateAutoNumberJson(String desformCode, String autoNumberJson) {
		if (oConvertUtils.isEmpty(desformCode) || oConvertUtils.isEmpty(autoNumberJson)) {
			return false;
		}
		// 更新编码规则信息
		UpdateWrapper<DesignForm> updateWrapper = new UpdateWrapper<>();
		updateWrapper.set("auto_number_json", autoNumberJson);
		// The raw column set on the string wrapper and the lambda condition share one wrapper, so
		// both end up in the same UPDATE statement.
		LambdaUpdateWrapper<DesignForm> lambdaUpdateWrapper = updateWrapper.lambda();
		lambdaUpdateWrapper.eq(DesignForm::getDesformCode, desformCode);
		return super.update(lambdaUpdateWrapper);
	}

	/**
	 * 用备份覆盖还原表单设计
	 * @param lowAppCopyMenu
	 */
	@CacheEvict(cacheNames = "sys:cache:desform:byCode", key = "#lowAppCopyMenu.originFormCode")
	@Override
	public void coverDesignForm(LowAppCopyMenu lowAppCopyMenu) {
		// Restores an original form from its backup. It loads the backup by id or code, maps its
		// code, id and app id back with LowAppCopyUtil.getOriginValue, saves the result as a new
		// row, clears the restored form's cache entries, and restores its views. An unknown backup
		// does nothing.
		String  formKey = lowAppCopyMenu.getOriginFormCode();
        boolean isIdForm = lowAppCopyMenu.isIdForm();
		DesignForm backupForm;
        if (isIdForm) {
            backupForm = self.getByIdCache(formKey);
        } else {
            backupForm = self.getByCode(formKey);
        }
		if (backupForm != null) {
			DesignForm originForm = new DesignForm();
			BeanUtils.copyProperties(backupForm, originForm);
			String backupCode = backupForm.getDesformCode();
			String backupKey = lowAppCopyMenu.getBackupKey();
			String designFormCode = LowAppCopyUtil.getOriginValue(backupCode, backupKey);
			originForm.setDesformCode(designFormCode);
			String id = LowAppCopyUtil.getOriginValue(backupForm.getId(), backupKey);
			originForm.setId(id);
			String newAppId = LowAppCopyUtil.getOriginValue(originForm.getLowAppId(), backupKey);
			originForm.setLowAppId(newAppId);
			// A restored row without an update count starts at 1.
			if (originForm.getUpdateCount() == null) {
				originForm.setUpdateCount(1);
			}
			this.save(originForm);

			// 清除表单相关的缓存
			redisUtil.del(String.format("%s::%s", "sys:cache:desform:byCode", originForm.getId()));
			// Cache entries for the restored code and id are cleared by hand, because the
			// annotation only evicts the entry keyed by the backup identifier from lowAppCopyMenu.
			redisUtil.del(String.format("%s::%s", "sys:cache:desform:byCode", designFormCode));
			redisUtil.del(String.format("%s::%s", "sys:cache:desform:code2id", designFormCode));
			redisUtil.del(String.format("%s::%s", "sys:cache:desform:id2code", originForm.getId()));

			// Views are restored from the backup code in cover mode, after the design row is
			// saved.
			designFormListViewService.backupDesignFormMongo(backupCode, backupKey, "cover");
		}
	}

	/**
	 * Builds a new code from the source code, an underscore, four random characters lowercased,
	 * and the copy suffix. Example: crm gives crm_k3x9copy, and copying crm_k3x9copy again gives
	 * crm_p2m7copy instead of growing longer. This works because any code ending in copy that
	 * contains an underscore has its last underscore segment replaced. A code like a_bcopy is
	 * treated the same way and becomes a_ followed by random characters and copy.
	 */
	private String generateCopyCode(String code) {
		String copyCode = null;
		String suffix = "copy";
		String sep = "_";
		String random = oConvertUtils.randomGen(4).toLowerCase();
		// 已是复制产生的编码时，替换掉最后一段，避免编码越来越长
		if (code.endsWith(suffix) && code.indexOf(sep) >= 0) {
			String base = code.substring(0, code.lastIndexOf(sep));
			copyCode = base + sep + random + suffix;
		} else {
			copyCode = code + sep + random + suffix;
		}
		return copyCode;
	}

	/**
	 * Returns whatever the mapper finds for the code, with no caching or checks.
	 */
	@Override
	public String getUserIdByDesformCode(String desformCode) {
		return baseMapper.queryUserIdByDesformCode(desformCode);
	}

	/**
	 * Finds link-record widgets whose source form code no longer matches any design row, marks
	 * each with delFlag true in the design JSON held by designForm, and returns the missing codes.
	 * Nothing is persisted. When every source exists, the design is left as it was and an empty
	 * list is returned; a design without JSON also gives an empty list.
	 */
	@Override
	public List<String> queryDeleteLinkRecord(DesignForm designForm) {
		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		if (designJson == null) {
			return new ArrayList<>();
		}
		JSONArray list = designJson.getJSONArray("list");
		Set<String> codes = new HashSet<>();
		List<JSONObject> linkRecordList = new ArrayList<>();
		DesformWidgetUtil.forEachWidget(list, (WidgetTypeAction) (type, item, parent) -> {
			if (type == WidgetTypes.LINK_RECORD) {
				String sourceCode = item.getJSONObject("options").getString("sourceCode");
				codes.add(sourceCode);
				linkRecordList.add(item);
			}
		});
		if (codes.isEmpty()) {
			return new ArrayList<>();
		}
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.in(DesignForm::getDesformCode, codes);
		queryWrapper.select(DesignForm::getDesformCode);
		List<DesignForm> res = super.list(queryWrapper);
		List<String> existCodes = res.stream().map(DesignForm::getDesformCode).collect(Collectors.toList());
		// Codes are held in a set and the query returns matching rows, so equal sizes mean every
		// source code was found.
		if (existCodes.size() == codes.size()) {
			return new ArrayList<>();
		}
		List<String> diffList = new ArrayList<>(codes);
		diffList.removeAll(existCodes);
		for (JSONObject item : linkRecordList) {
			String sourceCode = item.getJSONObject("options").getString("sourceCode");
			if (diffList.contains(sourceCode)) {
				item.put("delFlag", true);
			}
		}
		// Only the in-memory entity gets the marked JSON; saving it is up to the caller.
		designForm.setDesformDesignJson(designJson.toJSONString());
		return diffList;
	}

	/**
	 * 判断外链是否能关联目标表单的数据
	 *
	 * @param externalForm 外链表单标识符
	 * @param targetCode   目标表单编码
	 * @return 能否关联的判断结果
	 */
	@Override
	public boolean hasExternalLinkRecord(IdOrCodeParam externalForm, String targetCode) {
		// Returns true only when the form addressed by externalForm allows external links and has
		// at least one link-record widget whose sourceCode equals targetCode. Null or empty input,
		// an unknown form, or a design without widgets gives false.
		if (externalForm == null || oConvertUtils.isEmpty(targetCode)) {
			return false;
		}
		DesignForm designForm = this.getByIdOrCode(externalForm);
		if (designForm == null || oConvertUtils.isEmpty(designForm.getDesformDesignJson())) {
			return false;
		}
		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONObject config = designJson.getJSONObject("config");
		if (config == null || !config.getBooleanValue("allowExternalLink")) {
			return false;
		}
		JSONArray widgetList = designJson.getJSONArray("list");
		if (widgetList == null || widgetList.isEmpty()) {
			return false;
		}
		// 收集所有关联记录控件的来源表单编码
        Set<String> linkRecordCodes = new HashSet<>();
        DesformWidgetUtil.forEachWidget(widgetList, (WidgetTypeAction) (type, item, parent) -> {
            if (WidgetTypes.LINK_RECORD == type) {
                JSONObject options = item.getJSONObject("options");
                if (options != null) {
                    linkRecordCodes.add(options.getString("sourceCode"));
                }
            }
        });
        // 判断是否包含目标表单编码
        return linkRecordCodes.contains(targetCode);
	}

	/**
	 * 禁用其他租户下，关联的表单记录
	 */
	@Override
	public void disabledOtherTenantLinkRecords(String desformCode, Integer currentTenantId) {
		// 查询当前表单
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		// Replaces link-record widgets whose source form belongs to a different tenant with a text
		// widget showing a fixed notice, then saves the design. Widgets are visited at the same
		// depth as in fillDictOptions: top level, grid and sub-table columns, and card lists. The
		// row is saved whenever the design has a non-empty list, even if no widget changed.
		queryWrapper.eq(DesignForm::getDesformCode, desformCode);
		DesignForm designForm = designFormMapper.selectOne(queryWrapper);
		if (designForm == null) {
			return;
		}
		String designJson = designForm.getDesformDesignJson();
		// OrderedField keeps key order, so only the replaced widgets differ when the JSON is
		// written back.
		JSONObject json = JSONObject.parseObject(designJson, Feature.OrderedField);

		if (json == null) {
			return;
		}
		JSONArray list = json.getJSONArray("list");


		if (list == null || list.size() == 0) {
			return ;
		}
		for (int i = 0; i < list.size(); i++) {
			JSONObject item = list.getJSONObject(i);
			String type = item.getString("type");

			if ("grid".equals(type) || "sub-table-design".equals(type)) {
				//循环 grid/子表 中的columns
				JSONArray columns = item.getJSONArray("columns");
				for (int j = 0; j < columns.size(); j++) {
					JSONArray columnList = columns.getJSONObject(j).getJSONArray("list");
					for (int k = 0; k < columnList.size(); k++) {
						JSONObject field = columnList.getJSONObject(k);
						this.disableOtherTenantLink(field, currentTenantId);
					}
				}
			} else if ("card".equals(type)) {
				//循环 card 中的list
				JSONArray columnList = item.getJSONArray("list");
				for (int k = 0; k < columnList.size(); k++) {
					JSONObject field = columnList.getJSONObject(k);
					this.disableOtherTenantLink(field, currentTenantId);
				}
			} else {
				this.disableOtherTenantLink(item, currentTenantId);
			}
		}
		String designJsonResult = JSON.toJSONString(json, SerializerFeature.WriteMapNullValue);

		designForm.setDesformDesignJson(designJsonResult);
		designFormMapper.updateById(designForm);
	}


	/**
	 * 调用具体的处理逻辑
	 * @param field
	 * @param currentTenantId
	 */
	private void disableOtherTenantLink(JSONObject field, Integer currentTenantId) {

		String type = field.getString("type");
		if ("link-record".equals(type)) {
			JSONObject options = field.getJSONObject("options");
			String sourceCode = options.getString("sourceCode");

			LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
			queryWrapper.eq(DesignForm::getDesformCode, sourceCode);
			DesignForm designForm = designFormMapper.selectOne(queryWrapper);
			// Source forms that are missing or have no tenant are left alone, as are those of the
			// current tenant. Each link-record costs one lookup by code.
			if (designForm == null || oConvertUtils.isEmpty(designForm.getTenantId())) {
				return;
			}
			if (currentTenantId.equals(designForm.getTenantId())) {
				return;
			}
			log.info("关联记录的表：{} - {} 是其他租户下的，需要设置为不可用控件！", designForm.getDesformCode(), designForm.getDesformName());

			//设置为不可用控件-文本显示
			field.put("type", "text");
			// The widget keeps its key and model but its type and className change, and the notice
			// text and font color go into options.
			field.put("className", "form-text");
			options.put("text", "该控件不可用~");
			options.put("fontColor", "#F31818");
		}
	}

	/**
	 * 获取适配器配置信息
	 *
	 * @return
	 */
	@Override
	public JSONObject getAdaptCfg() {
		// Reports isSQLAdapt as whether a DesignFormDataServiceImpl bean exists in the application
		// context. getBean throws when it does not, and that is caught and reported as false.
		JSONObject cfg = new JSONObject();
		// 如果存在DesignFormDataServiceImpl类表示SQL适配器被启用
		try {
			cfg.put("isSQLAdapt", SpringContextUtils.getApplicationContext().getBean(DesignFormDataServiceImpl.class) != null);
		} catch (Exception e) {
			cfg.put("isSQLAdapt", false);
		}

		return cfg;
	}

	/**
	 * 分页查询已逻辑删除的数据
	 *
	 * @param page
	 * @param wrapper
	 * @return {@code IPage<DesignForm>}
	 */
	@Override
	public IPage<DesignForm> pageLogicDeleted(IPage<DesignForm> page, QueryWrapper<DesignForm> wrapper) {
		// Pages through soft-deleted designs, newest deletion first, using the caller's wrapper
		// when one is given. wrapper.lambda() shares the wrapper's conditions, which is why the
		// original wrapper passed to selectLogicDeleted carries the added delFlag filter and
		// ordering. It also means the caller's wrapper is changed.
		if (wrapper == null) {
			wrapper = new QueryWrapper<>();
		}

		// 只查询已删除的数据，并且按删除时间进行排序
		LambdaQueryWrapper<DesignForm> lambdaQueryWrapper = wrapper.lambda()
				.eq(DesignForm::getDelFlag, CommonConstant.DEL_FLAG_1);
		lambdaQueryWrapper
				.orderByDesc(DesignForm::getDeleteTime);

		return baseMapper.selectLogicDeleted(page, wrapper);
	}

	/**
	 * 根据表单code，查询表单数据中编码规则
	 *
	 * @param desformCode 表单code
	 * @return {@code JSONObject}
	 */
	@Override
	public JSONObject getAutoNumberJsonByCode(String desformCode) {
		// Returns the parsed rule of the first row found for the code, or null when the row is
		// missing or has no rule.
		List<JSONObject> list = getAutoNumberJsonByCodes(Collections.singletonList(desformCode));
		if (CollectionUtils.isEmpty(list)) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * 根据表单codes，查询表单数据中编码规则
	 *
	 * @param desformCodes
	 * @return
	 */
	@Override
	public List<JSONObject> getAutoNumberJsonByCodes(Collection<String> desformCodes) {
		// Only auto_number_json is selected. Rows with an empty rule are dropped, so the list can
		// be shorter than the input and does not tell which code each rule came from. No rows at
		// all gives null rather than an empty list.
		QueryWrapper<DesignForm> queryWrapper = new QueryWrapper<>();
		queryWrapper.lambda().in(DesignForm::getDesformCode, desformCodes);
		queryWrapper.select("auto_number_json");
		List<DesignForm> list = baseMapper.selectList(queryWrapper);
		if (CollectionUtils.isEmpty(list)) {
			return null;
		}

		return list.stream().map(form -> {
			if (form == null) {
				return null;
			}
			String autoNumberJsonObj = form.getAutoNumberJson();
			if (oConvertUtils.isEmpty(autoNumberJsonObj)) {
				return null;
			}
			return JSON.parseObject(autoNumberJsonObj);
		}).filter(Objects::nonNull).collect(Collectors.toList());
	}


	/**
	 * 删除已逻辑删除的数据【清空回收站】
	 *
	 * @return
	 */
	@Override
	@CacheEvict(value = "sys:cache:desform:", allEntries = true)
	public boolean emptyRecycleBin() {
		//首先查询已删除的表单编码
		LambdaQueryWrapper<DesignForm> selectWrapper = new LambdaQueryWrapper<>();
		// Purges every soft-deleted design. The ids and codes are read before the physical delete,
		// because afterwards there is nothing left to read them from.
		selectWrapper.select(DesignForm::getId, DesignForm::getDesformCode);
		selectWrapper.eq(DesignForm::getDelFlag, CommonConstant.DEL_FLAG_1);
		List<DesignForm> toDelete = baseMapper.selectLogicDeletedList(selectWrapper);
		//删除表单设计表相关数据
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(DesignForm::getDelFlag, CommonConstant.DEL_FLAG_1);
		// Dependents and caches are cleaned only if the delete removed at least one row. Each
		// form's lookup entries go through clearDesformCaches, and the dependent tables are
		// cleared by the distinct non-empty codes.
		boolean result = SqlHelper.retBool(baseMapper.deleteLogicDeleted(queryWrapper));
		if (result) {
			if (CollectionUtils.isNotEmpty(toDelete)) {
				for (DesignForm form : toDelete) {
					// 清除表单相关的缓存
					this.clearDesformCaches(form.getDesformCode(), form.getId());
				}
				List<String> desformCodes = toDelete.stream().map(DesignForm::getDesformCode).filter(oConvertUtils::isNotEmpty).distinct().collect(Collectors.toList());
				// 删除表单根据表单编码关联的表数据
				designFormVersionService.removeByDesformCodes(desformCodes);
				designFormAuthService.removeByCodes(desformCodes);
				designFormRouteService.removeByDesformCodes(desformCodes);
				designFormUrlAuthService.removeByDesformCodes(desformCodes);
				designFormWordTemplateService.removeByDesformCodes(desformCodes);
			}
		}
		return result;
	}

	/**
	 * 恢复已删除的表单
	 *
	 * @param idList 多个表单ID
	 * @return
	 */
	@Override
	public boolean recycleBinRecoverByIds(Collection<String> idList) {
		// Restores soft-deleted designs by id: delFlag goes back to 0, only on rows currently
		// marked deleted, through the mapper's recoverLogicDeleted. An empty id list returns true
		// with no query; otherwise the result is whether any row was restored.
		if (CollectionUtils.isEmpty(idList)) {
			return true;
		}
		LambdaUpdateWrapper<DesignForm> updateWrapper = new LambdaUpdateWrapper<>();
		updateWrapper.set(DesignForm::getDelFlag, CommonConstant.DEL_FLAG_0);
		updateWrapper.in(DesignForm::getId, idList);
		updateWrapper.eq(DesignForm::getDelFlag, CommonConstant.DEL_FLAG_1);
		return SqlHelper.retBool(baseMapper.recoverLogicDeleted(updateWrapper));
	}

	/**
	 * 彻底删除所有关联的表单表相关的信息
	 *
	 * @param idList 多表ID
	 * @return 是否删除成功
	 */
	@Override
	public boolean recycleBinDeleteByIds(Collection<String> idList) {
		// Physically deletes the given ids among soft-deleted designs, then clears their cache
		// entries and removes their versions, permissions, routes, URL grants and Word templates.
		// Ids of rows that are not deleted are ignored by both the select and the delete. An empty
		// list returns true.
		if (CollectionUtils.isEmpty(idList)) {
			return true;
		}
		//首先查询已删除的表单编码
		LambdaQueryWrapper<DesignForm> selectWrapper = new LambdaQueryWrapper<>();
		selectWrapper.select(DesignForm::getId, DesignForm::getDesformCode);
		selectWrapper.in(DesignForm::getId, idList);
		selectWrapper.eq(DesignForm::getDelFlag, CommonConstant.DEL_FLAG_1);
		// One page sized to the number of ids holds every possible match, so a single
		// selectLogicDeleted call returns the full set.
		IPage page = new Page(1, idList.size());
		IPage pageResult = baseMapper.selectLogicDeleted(page, selectWrapper);
		List<DesignForm> toDelete = pageResult.getRecords();

		//删除表单设计表相关数据
		LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.in(DesignForm::getId, idList);
		queryWrapper.eq(DesignForm::getDelFlag, CommonConstant.DEL_FLAG_1);
		boolean result = SqlHelper.retBool(baseMapper.deleteLogicDeleted(queryWrapper));
		if (result) {
			if (CollectionUtils.isNotEmpty(toDelete)) {
				for (DesignForm form : toDelete) {
					// 清除表单相关的缓存
					this.clearDesformCaches(form.getDesformCode(), form.getId());
				}
				List<String> desformCodes = toDelete.stream().map(DesignForm::getDesformCode).filter(oConvertUtils::isNotEmpty).distinct().collect(Collectors.toList());
				// 删除表单根据表单编码关联的表数据
				designFormVersionService.removeByDesformCodes(desformCodes);
				designFormAuthService.removeByCodes(desformCodes);
				designFormRouteService.removeByDesformCodes(desformCodes);
				designFormUrlAuthService.removeByDesformCodes(desformCodes);
				designFormWordTemplateService.removeByDesformCodes(desformCodes);
			}
		}
		return result;
	}

	/**
	 * Loads tree options from a caller-named table. Identifiers and the condition are checked with
	 * SqlInjectionUtil before use, the table and column names handed to the mapper are the ones
	 * its getters return, and pid is passed through unchanged.
	 */
	@Override
	public List<DesignFormTreeOption> queryTreeOptions(String table, String text, String code, String idField, String pidField, String pid, String condition) {
		//SQL注入校验
		SqlInjectionUtil.filterContentMulti(table, text, code, idField, pidField);
		// The condition gets the dictionary-SQL filter rather than the identifier filter, since it
		// is a clause rather than a name.
		SqlInjectionUtil.specialFilterContentForDictSql(condition);
		//获取安全的表名和字段名
		String safeTable = SqlInjectionUtil.getSqlInjectTableName(table);
		String safeText = SqlInjectionUtil.getSqlInjectField(text);
		String safeCode = SqlInjectionUtil.getSqlInjectField(code);
		String safeIdField = SqlInjectionUtil.getSqlInjectField(idField);
		String safePidField = SqlInjectionUtil.getSqlInjectField(pidField);
		//查询数据
		return designFormMapper.queryTreeOptions(safeTable, safeText, safeCode, safeIdField, safePidField, pid, condition);
	}
}

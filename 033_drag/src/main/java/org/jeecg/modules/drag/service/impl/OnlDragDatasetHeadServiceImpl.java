/*
 * Implements dataset management and data retrieval. Groups and datasets are stored as head records
 * with child item and param rows, and these are written in transactions that replace the children
 * wholesale. Dataset data comes from SQL run on a dynamic datasource, from an HTTP API, or from
 * inline JSON. The SQL and API paths first merge stored and request params through
 * collectSqlParams, and every path ends by attaching dictionary options built from the dataset's
 * items. Chart and table totals read MongoDB collections for design forms and relational tables
 * otherwise; the service also fetches cached region boundary GeoJSON and counts the pages whose
 * components use given datasets.
 */
package org.jeecg.modules.drag.service.impl;

import cn.hutool.core.text.StrFormatter;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.dynamicdb.DynamicDbUtil;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.constant.DragConstants;
import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetHeadDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetItemDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetParamDao;
import org.jeecg.modules.drag.dao.OnlDragTableRelationDao;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.jeecg.modules.drag.entity.OnlDragTableRelation;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecg.modules.drag.util.DragPipelineBuilder;
import org.jeecg.modules.drag.util.DragRedisUtil;
import org.jeecg.modules.drag.util.DragUtil;
import org.jeecg.modules.drag.util.EmptyCheckUtil;
import org.jeecg.modules.drag.util.RestUtil;
import org.jeecg.modules.drag.util.SelectColumnExtractor;
import org.jeecg.modules.drag.util.TableUtil;
import org.jeecg.modules.drag.util.render.FreeMarkerUtils;
import org.jeecg.modules.drag.vo.OnlDragDatasetHeadPage;
import org.jeecg.modules.drag.vo.OnlDragTableRelationVo;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.ResourceAccessException;

@Service("onlDragDatasetHeadServiceImpl")
public class OnlDragDatasetHeadServiceImpl implements IOnlDragDatasetHeadService {
    private static final Logger log = LoggerFactory.getLogger(OnlDragDatasetHeadServiceImpl.class);

	@Autowired
	private OnlDragDatasetHeadDao onlDragDatasetHeadDao;
	@Autowired
	private OnlDragDatasetItemDao onlDragDatasetItemDao;
	@Autowired
	private OnlDragDatasetParamDao onlDragDatasetParamDao;
    @Autowired
    private OnlDragDataSourceDao onlDragDatasourceDao;
    @Autowired
    private DynamicDbUtil onlDragDynamicDbUtil;
    @Autowired
    private IOnlDragExternalService onlDragExternalService;
    @Autowired
    private OnlDragTableRelationDao onlDragTableRelationDao;

	@Autowired
	@Lazy
	private IDesformBaseApi desformBaseApi;
	@Lazy
	@Autowired
	private JmReportTokenClient dragTokenClient;
	@Autowired
	@Lazy
	private DragRedisUtil redisUtil;
    /**
     * Used only for forms whose formType is design; on that path the table argument names a Mongo
     * collection or a relation config.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Its firewall setting decides whether parseSql may run the query to discover columns.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    /**
     * Used only by queryUsageCount against the page component table.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
	 * 新建分组
	 *
	 */
	@Override
    @Transactional(rollbackFor = Exception.class)
	public Result saveDataSetGroup(OnlDragDatasetHead onlDragDatasetHead) {
        // 判断分组名称是否存在
        if(isNameDuplicate(onlDragDatasetHead, true, false)){
            return Result.error("分组名称已存在");
        }

		// isGroup=true and isUpdate=false are passed straight to the DAO count. Any positive count
		// rejects the request before anything is written.
		boolean success = false;
		// 保存分组详情
		if (onlDragDatasetHeadDao.insert(onlDragDatasetHead) > 0) {
			success = true;
		}

		if (success) {
			return Result.OK("添加成功！");
		}
		return Result.error("添加失败！");
	}

	/**
	 * 修改分组
	 *
	 */
	@Override
    @Transactional(rollbackFor = Exception.class)
	public Result updateDataSetGroup(OnlDragDatasetHead onlDragDatasetHead) {
        // 判断分组名称是否存在
        if(isNameDuplicate(onlDragDatasetHead, true, true)){
            return Result.error("分组名称已存在");
        }

		// Same duplicate check as create, but with isUpdate=true passed through to the DAO count.
		boolean success = false;

        // 保存分组详情
        if( onlDragDatasetHeadDao.update(onlDragDatasetHead) > 0 ){
            success = true;
        }

		if (success) {
			return Result.OK("更新成功！");
		}

		return Result.error("更新失败！");
	}

    /**
     * 保存数据集
     *
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result saveDragDatasetHead(OnlDragDatasetHead onlDragDatasetHead,
                                      List<OnlDragDatasetItem> onlDragDatasetItemList,
                                      List<OnlDragDatasetParam> onlDragDatasetParamList) {
        // isGroup=false and isUpdate=false go to the DAO count; any count above zero rejects the
        // save.
        if(isNameDuplicate(onlDragDatasetHead, false, false)){
            return Result.error("数据集名称已存在");
        }

        boolean success = false;
        if (onlDragDatasetHeadDao.insert(onlDragDatasetHead) > 0) {
            // Children are linked through the head's id as it stands after the insert. If a child
            // insert throws, the exception propagates and rollbackFor undoes the head insert too.
            // If the head insert affects zero rows, no children are written and an error Result is
            // returned.
            success = insertItemsAndParams(onlDragDatasetHead.getId(), onlDragDatasetItemList, onlDragDatasetParamList);
        }

        if (success) {
            return Result.OK("添加成功！");
        }
        return Result.error("添加失败！");
    }

    /**
     * 修改数据集
     *
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result updateDragDatasetHead(OnlDragDatasetHead onlDragDatasetHead,
                                        List<OnlDragDatasetItem> onlDragDatasetItemList,
                                        List<OnlDragDatasetParam> onlDragDatasetParamList) {
        if (isNameDuplicate(onlDragDatasetHead, false, true)) {
            return Result.error("数据集名称已存在");
        }

        boolean success = false;
        // Children are replaced wholesale: all existing items and params of the head are deleted,
        // then the submitted lists are inserted, so an item left out of the request is removed.
        // Deletion happens only when the head update affected a row.
        if (onlDragDatasetHeadDao.update(onlDragDatasetHead) > 0) {
            //删除子表数据
            onlDragDatasetItemDao.deleteByMainId(onlDragDatasetHead.getId());
            onlDragDatasetParamDao.deleteByMainId(onlDragDatasetHead.getId());

            //添加子表数据
            success = insertItemsAndParams(onlDragDatasetHead.getId(), onlDragDatasetItemList, onlDragDatasetParamList);
        }

        if (success) {
            return Result.OK("更新成功！");
        }
        return Result.error("更新失败！");
    }

	/**
	 * 删除分组
	 *
	 * @param id
	 * @return
	 */
	@Override
    @Transactional(rollbackFor = Exception.class)
	public Result delDragDataSetHeadGroup(String id) {
        // 判断分组下面是否有数据集
        if(hasChildDatasets(id)){
            return Result.error("删除失败,该分组下已有数据集");
        }

        // A group is deleted only when the DAO parent count reports no datasets under it;
        // otherwise nothing is touched.
        if( onlDragDatasetHeadDao.deleteById(id) > 0 ){
            return Result.ok("删除成功");
        }

		return Result.error("删除失败");
	}

	/**
	 * 删除数据集
	 *
	 * @param id
	 * @return
	 */
	@Override
    @Transactional(rollbackFor = Exception.class)
	public Result delDragDataSetHead(String id) {
        // Items and params are removed only after the head delete affects a row, all inside one
        // transaction.
        if( onlDragDatasetHeadDao.deleteById(id) > 0 ){
            //删除子表数据
            onlDragDatasetItemDao.deleteByMainId(id);
            onlDragDatasetParamDao.deleteByMainId(id);
            return Result.ok("删除成功");
        }
		return Result.error("删除失败");
	}

    /**
     * 插入子表数据
     *
     */
    private boolean insertItemsAndParams(String headId,
                                         List<OnlDragDatasetItem> itemList,
                                         List<OnlDragDatasetParam> paramList) {
        // Null lists are skipped. Each child gets the given head id and has its id cleared before
        // the insert, so ids sent by the caller are not written. Insert row counts are not
        // checked: the method returns true whenever no insert throws, and it rethrows after
        // logging so the caller's transaction rolls back.
        boolean success = false;
        try {
            Optional.ofNullable(itemList).ifPresent(list -> list.forEach(item -> {
                item.setHeadId(headId);
                item.setId(null);
                onlDragDatasetItemDao.insert(item);
            }));

            Optional.ofNullable(paramList).ifPresent(list -> list.forEach(param -> {
                param.setHeadId(headId);
                param.setId(null);
                onlDragDatasetParamDao.insert(param);
            }));
            success = true;
        } catch (Exception e) {
            log.error(e.toString());
            throw e;
        }
        return success;
    }

    /**
     * 判断名称是否存在
     *
     */
    private boolean isNameDuplicate(OnlDragDatasetHead onlDragDatasetHead, Boolean isGroup, Boolean isUpdate) {
        // Any positive count from the DAO counts as a duplicate; the two flags pass straight
        // through.
        return onlDragDatasetHeadDao.count(onlDragDatasetHead, isGroup, isUpdate) > 0;
    }

    /**
     * 判断分组下是否有数据集
     *
     */
    private boolean hasChildDatasets(String id) {
        // A positive countParent result means the group still holds datasets.
        return onlDragDatasetHeadDao.countParent(id) > 0;
    }

	/**
	 * 分页列表查询
	 *
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@Override
	public DragPage<OnlDragDatasetHead> pageList(OnlDragDatasetHead onlDragDatasetHead, Integer pageNo, Integer pageSize) {
	   // The DAO returns a MiniDaoPage for the filter and page arguments, and DragPage wraps it
	   // for the caller.
	   MiniDaoPage<OnlDragDatasetHead> list=onlDragDatasetHeadDao.getAll(onlDragDatasetHead,pageNo,pageSize);

	   DragPage<OnlDragDatasetHead> dragPage = new DragPage<OnlDragDatasetHead>(list);

		return dragPage;
	}

	@Override
    public OnlDragDatasetHeadPage queryById(String id) {
	    // An empty page object, not null, is returned when no head has this id; children are
	    // fetched only when the head exists.
	    OnlDragDatasetHeadPage onlDragDatasetHeadPage = new OnlDragDatasetHeadPage();

		OnlDragDatasetHead onlDragDatasetHead = onlDragDatasetHeadDao.get(id);

		if (onlDragDatasetHead != null) {
		    BeanUtils.copyProperties(onlDragDatasetHead, onlDragDatasetHeadPage);
            //查询子表数据
            onlDragDatasetHeadPage.setDatasetItemList(onlDragDatasetItemDao.selectByMainId(id));
            onlDragDatasetHeadPage.setDatasetParamList(onlDragDatasetParamDao.selectByMainId(id));
        }

		return onlDragDatasetHeadPage;
	}

	@Override
	public OnlDragDatasetHead getById(String id) {
		return onlDragDatasetHeadDao.get(id);
	}

	/**
	 * 数据集列表
	 *
	 */
	@Override
	public List<OnlDragDatasetHead> getlist(OnlDragDatasetHead onlDragDatasetHead) {
		return onlDragDatasetHeadDao.getAll(onlDragDatasetHead);
	}

	/**
	 * 远程过滤可选过滤组件查询列表
	 *
	 */
	@Override
	public List<OnlDragDatasetHead> queryToplist() {
		return onlDragDatasetHeadDao.queryToplist();
	}

	/**
	 * 获取图表数据
	 *
	 * @param dbId
	 * @param querySql
	 * @return
	 */
	@Override
	public Map<String, Object> getChartData(String dbId, String querySql) {
        // Runs the SQL on the dynamic datasource with this id and returns the rows under the key
        // data.
        log.debug("========拖拽sql查询 进入getChartData==========dbId:{},querySql:{}", dbId, querySql);
        final Map<String, Object> result = new HashMap<>(5);
        log.debug("拖拽查询 querySql=>\r\n" + querySql);

        final List<Map<String, Object>> list = this.onlDragDynamicDbUtil.findList(dbId, querySql);

        // 添加1000条数据限制
        if(list!=null && list.size()>1000){
            // A result of 1001 rows or more is cleared and rejected with an exception, while
            // exactly 1000 rows pass. The check runs after the query, so the full result is
            // fetched first.
            list.clear();
            throw new OnlDragException("线上环境，SQL结果集不允许超出1000条限制！");
        }


        log.debug("拖拽查询 pageList size =>\r\n" + list.size());
        result.put("data", list);
        return result;
    }

	/**
	 * 解析sql,得到参数列表和字段列表
	 *
	 * @param querySql
	 * @return
	 */
	@Override
	public Map<String, Object> parseSql(String querySql, String dbSource, Object params) {
		// Request params, when present, are parsed as a JSON array and handed to filterSql;
		// otherwise filterSql gets no params. The filtered SQL is then used for column parsing,
		// the safe-mode check and param extraction.
		final Map<String, Object> result = new HashMap<>(5);

		List<Map<String, Object>> pageList = null;
		if (EmptyCheckUtil.isNotEmpty(params)) {
			querySql = DragUtil.filterSql(querySql, null, JSONArray.parseArray(params.toString()));
		} else {
			querySql = DragUtil.filterSql(querySql, (Map<String, Object>) null, null);
		}
		final OnlDragDataSource source = this.onlDragDatasourceDao.get(dbSource);
		if (source == null) {
			throw new OnlDragException("数据源不存在");
		}
		
		// Builds a paged form of the SQL for page 1 with size 1, passing the datasource URL, so
		// discovering columns reads at most one row.
		final String pageSql = MiniDaoUtil.createPageSql(source.getDbUrl(), querySql, 1, 1);
		try {

            // Columns are first taken by parsing the SELECT list, without touching the database.
            pageList = SelectColumnExtractor.parseSelectColumns(querySql);

            // 判断是否安全模式
            boolean dataSourceSafe = jmBaseConfig.getFirewall() != null ? jmBaseConfig.getFirewall().getDataSourceSafe() : false;
            // In safe mode the query is never executed and only the parsed columns are used. SQL
            // that starts with SELECT, then optional whitespace, then * is rejected. Example:
            // select  * from t upper-cases to SELECT  * FROM T and matches, while select a, * from
            // t does not.
            if (dataSourceSafe){
                // 判断SQL是否以select *开头
                Pattern pattern = Pattern.compile("^SELECT *\\s*\\*");
                Matcher matcher = pattern.matcher(querySql.toUpperCase());
                boolean selectStarAtBeginning = matcher.find();

                if(selectStarAtBeginning){
                    throw new OnlDragException(1001, "安全模式下不支持select * 开头的SQL语句解析！");
                }

            }else{
                // Outside safe mode the SQL is validated first. The one-row paged query runs only
                // when parsing found no columns, and that row's keys then become the fields.
                TableUtil.validateSql(querySql);
                try {
                    if (EmptyCheckUtil.isEmpty(pageList)) {
                        pageList = this.onlDragDynamicDbUtil.findList(dbSource, pageSql);
                    }
                } catch (Exception e) {
                    log.warn(e.getMessage(),e);
                    DragUtil.rethrowSqlError(e.getCause(), e);
                }
            }

		} catch (Exception e) {
			// Only OnlDragException leaves this block, rewrapped with code 1001 and a parse-failed
			// prefix. Other exceptions are dropped, and the method continues with whatever
			// pageList holds.
			if (e instanceof OnlDragException) {
				throw new OnlDragException(1001, ("解析失败：" + e.getMessage()));
			}
		}

		if ((pageList != null) && !pageList.isEmpty()) {
			final List<Map<String, Object>> fieldList = new ArrayList<>();

			// Field names come from the keys of the first row only. Every field is typed String,
			// and fieldTxt starts equal to the name. fieldList and paramList are set only when a
			// row exists, so an empty result map means nothing was found.
			for (final Map.Entry<String, Object> o : pageList.get(0).entrySet()) {
				final String fieldName = o.getKey();
				final Map<String, Object> map = new LinkedHashMap<>();
				map.put("fieldName", fieldName);
				map.put("fieldTxt", fieldName);
				// 字段类型默认为字符串
				map.put("fieldType", "String");
				fieldList.add(map);
			}

			result.put("fieldList", fieldList);
			// Param names are extracted from the filtered SQL, after the request params were
			// applied.
			List<String> paramList = DragUtil.extractDollarParamNames(querySql);
			result.put("paramList", paramList);
		}
		return result;
	}


	/**
	 * api查询字段
	 *
	 */
    @Override
	public List<Map<String, Object>> queryFieldByApi(String onlDragDataSourceApi, String method, Object params, String token) {
        // 替换api地址参数
        if (params != null) {
            // Values from the params JSON are substituted into the URL before the token scan, so a
            // token supplied there is also seen.
            onlDragDataSourceApi = DragUtil.replaceJsonParams(params.toString(), onlDragDataSourceApi);
        }
        if(onlDragDataSourceApi.contains("token")){
            //如果从路径传入token，那么传入请求的token就选择传入的token
            String terminal = onlDragDataSourceApi.substring(onlDragDataSourceApi.indexOf("token"),onlDragDataSourceApi.length());
            String[] param = terminal.split("&");
            for (String s : param) {
                String[] keyValue = s.split("=");
                if (keyValue.length > 1 && keyValue[0].equals("token")) {
                    // 去除字符串中的单引号
                    keyValue[1] = keyValue[1].replace("'","").replace("'","");
                    keyValue[1] = keyValue[1].replaceAll("\"", "");
                    if (EmptyCheckUtil.isNotEmpty(keyValue[1])) {
                        token = keyValue[1];
                    }
                }
            }
        }
        Object apiData = requestApiData(onlDragDataSourceApi, method, token);
        List<Map<String, Object>> pageList = new ArrayList<>();

        if(ObjectUtil.isNotEmpty(apiData)) {
            // Re-serialising with WriteMapNullValue and parsing with OrderedField keeps
            // null-valued keys and the response's key order, so every column of the first element
            // appears, in order. Only a non-empty JSON array yields a row; any other response
            // gives no fields.
            String apiJson = JSON.toJSONString(apiData, SerializerFeature.WriteMapNullValue);
            Map<String, Object> firstRow = new LinkedHashMap<>();
            if (apiData instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) JSON.parse(apiJson, Feature.OrderedField);
                if (jsonArray != null && !jsonArray.isEmpty()) {
                    for (Map.Entry<String, Object> o : jsonArray.getJSONObject(0).entrySet()) {
                        firstRow.put(o.getKey(), o.getValue());
                    }
                    pageList.add(firstRow);
                }
            }
        }

		return DragUtil.buildFieldsFromRows(pageList);
	}

	/**
	 * SQL获取数据集数据
	 *
	 * @param dataset
	 * @return
	 */
	@Override
	public Map<String, Object> getSqlData(OnlDragDatasetHeadPage dataset, Object params, String token) {
        // Validation runs before the datasource lookup. A failure is rethrown as a new
        // OnlDragException with the same message.
        String querySql = dataset.getQuerySql();
        try {
            // 校验SQL安全性（若验证不通过则直接抛出异常）
            TableUtil.validateSql(querySql);
        } catch (OnlDragException e) {
            throw new OnlDragException(e.getMessage());
        }

        //查询数据源
        OnlDragDataSource onlDragDataSource = onlDragDatasourceDao.get(dataset.getDbSource());
        if (onlDragDataSource == null) {
            throw new OnlDragException("数据源不存在");
        }

        //使用request提交的参数值
        Map paramsValue = collectSqlParams(dataset, querySql, params);

        // 查询sql
        String resSql = renderSql(dataset, paramsValue, token);

        // Params are merged by collectSqlParams and rendered into the SQL before this point. Any
        // failure while running the query or building dictionaries, including the row limit in
        // getChartData, becomes one exception prefixed with an execution-failed text.
        try {
            Map<String, Object> result = getChartData(onlDragDataSource.getId(), resSql);
            // 数据集字典
            buildDictOptions(dataset, result);
            return result;
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            throw new OnlDragException("SQL执行失败！=> " + e.getMessage());
        }
	}

	/**
	 * API获取数据集数据
	 *
	 * @param dataset
	 * @return
	 */
	@Override
	public Map<String, Object> getApiData(OnlDragDatasetHeadPage dataset, Object params, String token) {
        final Map<String, Object> result = new HashMap<>(5);

        try {
            // Here querySql holds the API URL. User-info variables and the absolute URL are
            // resolved first; then merged params are appended as query parameters, FreeMarker
            // renders the result, and finally all single quotes are removed.
            String querySql = dataset.getQuerySql();
            Map loginUser = this.dragTokenClient.getUserInfo(token);
            // 查询sql参数替换
            if(EmptyCheckUtil.isNotEmpty(querySql)){
                //token参数替换
                querySql = DragUtil.replaceTemplateVars(querySql, loginUser, null);
                querySql = DragUtil.toAbsoluteUrl(querySql);
            }

            Map paramsValue = collectSqlParams(dataset, querySql, params);
            //查询api
            querySql = DragUtil.appendQueryParams(querySql, paramsValue);
            querySql = FreeMarkerUtils.renderString(querySql,paramsValue);

            // 替换SQL中的单引号
            querySql = querySql.replace("'","");
            String respResult = "";
            //判断是否Post提交
            String method = dataset.getApiMethod();
            // A blank method or exactly get sends GET; any other value posts JSON. requestApiData
            // treats only get as GET, so there a blank method is a POST.
            if(StringUtils.isBlank(method) || "get".equals(method)){
                respResult = DragUtil.sendGet(querySql, token);
            }else{
                respResult = DragUtil.sendPostWithJson(querySql, token, null);
            }
            // data is set only for a non-empty response, which must parse as a JSON array. Any
            // failure in this method is reported as a JSON parse error.
            if(EmptyCheckUtil.isNotEmpty(respResult)){
                result.put("data", JSONArray.parseArray(respResult));
            }
            // 数据集字典
            buildDictOptions(dataset, result);
            return result;
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            throw new OnlDragException("json解析失败 ");
        }
	}

    /**
     * 组装数据集字典项
     */
    @NotNull
    private Map<String, Object> buildDictOptions(OnlDragDatasetHeadPage dataset, Map<String, Object> result) {
        // Only items with a non-blank dict code are used, and getDictItems is called once for each
        // such item. The map stores each item's dictionary under its field name, while the null
        // check looks up the dict code as a key. The map is also put into result under
        // dictOptions.
        Map<String, Object> dictOptions = new HashMap<>(5);
        List<OnlDragDatasetItem> list = dataset.getDatasetItemList().stream().filter(o -> StringUtils.isNotBlank(o.getDictCode())).collect(Collectors.toList());
        for (int i = 0; i < list.size(); i++) {
            String dictName = list.get(i).getDictCode();
            List dictItems = this.onlDragExternalService.getDictItems(dictName);
            if (dictOptions.get(dictName) == null) {
                dictOptions.put(list.get(i).getFieldName(), dictItems);
            }
        }
        result.put("dictOptions", dictOptions);
        return dictOptions;
    }

    /**
	 * 获取地图数据
	 *
	 * @param mapCode    区划代码
	 */
	@Override
	public Map<String, Object> getMapDataByCode(String mapCode) {
		final Map<String, Object> result = new HashMap<>(5);
		// Codes shorter than 6 characters are right-padded with zeros, so 11 becomes 110000. A
		// code ending in 00 gets the _full suffix in the request URL: 110000 is requested as
		// 110000_full, while 110101 is requested as it is.
		int length = 6;
		if (mapCode.length() < length) {
			mapCode = StringUtils.rightPad(mapCode, 6, "0");
		}
		String zero = "00";
		String zhongxiao = "";
		if (mapCode.endsWith(zero)) {
			zhongxiao = "_full";

		}
		// The cache key is the URL template text followed by the padded code, without the suffix.
		// On a miss the boundary is fetched from the public GeoJSON service and stored in Redis
		// under that key.
		Object mapData = this.redisUtil.get("https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}" + mapCode);

		if (ObjectUtil.isEmpty(mapData)) {
			// 请求阿里云获取地图
			mapData = RestUtil.get(StrFormatter.format("https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}", mapCode, zhongxiao),
					String.class).getBody();

			this.redisUtil.set("https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}" + mapCode, mapData);
		}
		result.put("mapData", mapData);

		return result;
	}

	/**
	 * json数据集解析
	 *
	 * @param dataset
	 */
	@Override
	public Map<String, Object> getJsonData(OnlDragDatasetHeadPage dataset) {
		final Map<String, Object> result = new HashMap<>(5);
		try {
			// For JSON datasets querySql holds the data itself, parsed with key order kept. A
			// value that is not a JSON array fails the cast and, like any other failure, becomes a
			// JSON parse error.
			final String querySql = dataset.getQuerySql();
			final JSONArray jsonArray = (JSONArray) JSON.parse(querySql, Feature.OrderedField);

			result.put("data", jsonArray);
			// 数据集字典
			buildDictOptions(dataset, result);
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new OnlDragException("json解析失败 ");
		}
	}

	/**
	 * 获取表设计数据
	 *
	 */
	@Override
	public Map<String, Object> getTotalData(String table, String compName, JSONObject filters, JSONObject config) {

        final Map<String, Object> resultMap = new HashMap<>(3);

        // Design forms read MongoDB. With isAggregation true, table is treated as a table-relation
        // config id and the joined collections are aggregated; otherwise table is a single
        // collection. Any other formType queries a relational table through the SQL path.
        if ("design".equalsIgnoreCase(config.getString("formType"))) {
            Boolean aggregation = config.getBoolean("isAggregation");

            if(aggregation != null && aggregation == true){
                fillMongoRelationTotal(table, compName, filters, config, resultMap);
            }else{
                fillMongoAggregateTotal(table, compName, filters, config, resultMap);
            }
        } else {
            fillSqlTotal(TableUtil.resolveTableName(table), compName, filters, config, resultMap);
        }

        return resultMap;

	}

    private void fillSqlTotal(String table, String compName, JSONObject filters, JSONObject config, Map<String, Object> resultMap) {
        // Builds time-range conditions and query params from config and filters, escapes their
        // keys, loads the rows, and shapes them into series for the component named compName.
        Map<String, Object> form = DragChartDataUtil.buildTimeFilter(filters);

        // 查询参数
        Map<String, Object> paramsMap = DragChartDataUtil.buildQueryParams(config, filters);
        paramsMap = SelectColumnExtractor.escapeMapKeys(paramsMap);
        form = SelectColumnExtractor.escapeMapKeys(form);
        List<Map<String, Object>> list = onlDragDatasourceDao.selectListBySql(table, paramsMap, form);
        List<Map<String, Object>> result = DragChartDataUtil.buildSeriesData(config, list, compName);

        resultMap.put("rawData", list);
        resultMap.put("chartData", result);

        try {
            // Dictionary fields are gathered from both the name and type entries, and the type
            // entries are appended into the name array held by config. Any failure here only
            // prints the trace, so the rawData and chartData already set stay in the result.
            JSONArray jsonArray = config.getJSONArray("name");
            JSONArray name = config.getJSONArray("type");
            if (!CollectionUtils.isEmpty(name)) {
                jsonArray.addAll(name);
            }
            final List<String> dicts = new ArrayList<String>(5);
            jsonArray.forEach((entry) -> {
                String dictField = JSONObject.parseObject(entry.toString()).getString("dictField");
                if (StringUtils.isNotBlank(dictField)) {
                    dicts.add(dictField);
                }
            });
            if (!CollectionUtils.isEmpty(dicts)) {
                // 数据集字典
                resultMap.put("dictOptions", this.onlDragExternalService.getManyDictItems(dicts, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillMongoAggregateTotal(String table, String compName, JSONObject filters, JSONObject config, Map<String, Object> resultMap) {
        List<Map<String, Object>> result;
        // Any exception in this block, including one from building the pipeline, is caught below
        // and leaves resultMap without rawData and chartData instead of propagating.
        try {
            MongoCollection<Document> collection = mongoTemplate.getCollection(table);
            List<Document> aggregationSql = DragPipelineBuilder.buildAggregatePipeline(filters, config);
            AggregateIterable<Document> results = collection.aggregate(aggregationSql);

            List<Map<String, Object>> rawData = new ArrayList<>(5);

            JSONArray yAxisName = config.getJSONArray("value");
            JSONArray valueArray = config.getJSONArray("assistValue");

            for (final Document document : results) {

                // Each result row starts from the document's _id map, which holds the grouping
                // fields; measure values are copied from the top level of the document.
                Map<String, Object> idMap = document.get("_id", Map.class);

                yAxisName.forEach((entry) -> {
                    JSONObject jsonObject = (JSONObject) JSONObject.toJSON(entry);
                    String fieldName = jsonObject.getString("fieldName");
                    // For a calcVal field, each placeholder captured by the matcher is copied from
                    // the document by name, and the calc field itself is set to null. Other fields
                    // are copied by name.
                    if ("calcVal".equals(jsonObject.getString("widgetType"))) {
                        Matcher matcher = DragPipelineBuilder.placeholderMatcher(fieldName);
                        while (matcher.find()) {
                            String searchText = matcher.group(1);
                            idMap.put(searchText, document.get(searchText));
                        }
                        idMap.put(fieldName, null);
                    } else {
                        idMap.put(fieldName, document.get(fieldName));
                    }
                });

                // assistValue is optional and handled exactly like value.
                if (valueArray != null && valueArray.size() > 0) {
                    valueArray.forEach((entry) -> {
                        JSONObject jsonObject = (JSONObject) JSONObject.toJSON(entry);
                        String fieldName = jsonObject.getString("fieldName");
                        if ("calcVal".equals(jsonObject.getString("widgetType"))) {
                            Matcher matcher = DragPipelineBuilder.placeholderMatcher(fieldName);
                            while (matcher.find()) {
                                String searchText = matcher.group(1);
                                idMap.put(searchText, document.get(searchText));
                            }
                            idMap.put(fieldName, null);
                        } else {
                            idMap.put(fieldName, document.get(fieldName));
                        }
                    });
                }

                rawData.add(idMap);

            }

            // Translation is best effort. On success rawData is replaced by the
            // dictionary-resolved rows and translateData is added; on failure the untranslated
            // rows are kept.
            try {
                if (rawData != null && rawData.size() > 0) {
                    JSONArray jsonArray = DragPipelineBuilder.toJsonArray(rawData);
                    JSONObject object = desformBaseApi.translateListDataByJsonArray(table, jsonArray);
                    rawData = DragPipelineBuilder.resolveDictText(jsonArray);
                    resultMap.put("translateData", object);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            result = DragPipelineBuilder.buildChartSeries(config, rawData, compName);

            resultMap.put("rawData", rawData);
            resultMap.put("chartData", result);

        } catch (OnlDragException e) {
            log.error(e.getMessage(), e);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 多表关联聚合查询
     * @param table 表关联配置ID
     * @param compName
     * @param filters
     * @param config
     */
    private void fillMongoRelationTotal(String table, String compName, JSONObject filters, JSONObject config, Map<String, Object> resultMap) {
        List<Map<String, Object>> result;
        // As in fillMongoAggregateTotal, any exception here is caught below and leaves resultMap
        // without chart data.
        try {
            // buildRelationPipeline returns the base collection name under tableName and the join
            // stages under dbObjects.
            OnlDragTableRelation onlDragTableRelation = onlDragTableRelationDao.get(table);
            Map<String, Object> map = DragPipelineBuilder.buildRelationPipeline(new OnlDragTableRelationVo(onlDragTableRelation));
            String tableName = map.get("tableName").toString();

            List<AggregationOperation> pipeline = new ArrayList<>();
            pipeline.addAll((List<AggregationOperation>) map.get("dbObjects"));

            List<Document> matchPipeline = DragPipelineBuilder.buildAggregatePipeline(filters, config);
            // 转换Document到AggregationOperation
            List<AggregationOperation> matchOps = new ArrayList<>();
            // Each raw filter document is wrapped as an operation that returns it unchanged. These
            // are appended after the join stages, so they run on the joined documents.
            for (Document doc : matchPipeline) matchOps.add(ctx -> doc);

            pipeline.addAll(matchOps);

            Aggregation aggregation = Aggregation.newAggregation(pipeline.toArray(new AggregationOperation[0]));
            AggregationResults<Document> results = mongoTemplate.aggregate(aggregation, tableName, Document.class);
            // The log call comes after the query, so a failing aggregation is not logged here.
            log.info("*********mongodb查询SQL:{}", aggregation);

            List<Map<String, Object>> rawData = new ArrayList<>(6);

            JSONArray yAxisName = config.getJSONArray("value");
            JSONArray valueArray = config.getJSONArray("assistValue");

            for (final Document document : results) {

                // Rows are built exactly as in fillMongoAggregateTotal, from the _id map plus the
                // value and assistValue fields.
                Map<String, Object> idMap = document.get("_id", Map.class);
                //处理计算量
                yAxisName.forEach((entry) -> {
                    JSONObject jsonObject = (JSONObject) JSONObject.toJSON(entry);
                    String fieldName = jsonObject.getString("fieldName");
                    if ("calcVal".equals(jsonObject.getString("widgetType"))) {
                        Matcher matcher = DragPipelineBuilder.placeholderMatcher(fieldName);
                        while (matcher.find()) {
                            String searchText = matcher.group(1);
                            idMap.put(searchText, document.get(searchText));
                        }
                        idMap.put(fieldName, null);
                    } else {
                        idMap.put(fieldName, document.get(fieldName));
                    }
                });

                if (valueArray != null && valueArray.size() > 0) {
                    valueArray.forEach((entry) -> {
                        JSONObject jsonObject = (JSONObject) JSONObject.toJSON(entry);
                        String fieldName = jsonObject.getString("fieldName");
                        if ("calcVal".equals(jsonObject.getString("widgetType"))) {
                            Matcher matcher = DragPipelineBuilder.placeholderMatcher(fieldName);
                            while (matcher.find()) {
                                String searchText = matcher.group(1);
                                idMap.put(searchText, document.get(searchText));
                            }
                            idMap.put(fieldName, null);
                        } else {
                            idMap.put(fieldName, document.get(fieldName));
                        }
                    });
                }
                rawData.add(idMap);
            }

            try {
                if (rawData != null && rawData.size() > 0) {
                    JSONArray jsonArray = DragPipelineBuilder.toJsonArray(rawData);
                    // Translation uses the base collection name from the relation, not the
                    // relation id.
                    JSONObject object = desformBaseApi.translateListDataByJsonArray(tableName, jsonArray);
                    rawData = DragPipelineBuilder.resolveDictText(jsonArray);
                    resultMap.put("translateData", object);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            result = DragPipelineBuilder.buildChartSeries(config, rawData, compName);

            resultMap.put("rawData", rawData);
            resultMap.put("chartData", result);

        } catch (OnlDragException e) {
            log.error(e.getMessage(), e);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
	 * 获取表设计表格数据sql
	 *
	 */
    @Override
    public Map<String, Object> getTableTotalData(String table, String compName, JSONObject filters, JSONObject config) {
        final Map<String, Object> resultMap = new HashMap<>(3);
        List<Map<String, Object>> rawData = new ArrayList<>(5);

        if ("design".equalsIgnoreCase(config.getString("formType"))) {

            try {
                MongoCollection<Document> collection = mongoTemplate.getCollection(table);
                // Uses the table pipeline rather than the chart pipeline.
                List<Document> aggregationSql = DragPipelineBuilder.buildTablePipeline(filters, config);

                AggregateIterable<Document> results = collection.aggregate(aggregationSql);
                for (Document document : results) {
                    Map<String, Object> idMap;
                    JSONArray yAxisName = config.getJSONArray("value");
                    // With value fields configured, each row is the _id map plus those fields,
                    // with calcVal handled as in the chart path. Without them, every key of the
                    // document is copied as it is.
                    if (yAxisName != null && yAxisName.size() > 0) {
                        idMap = document.get("_id", Map.class);
                        yAxisName.forEach((entry) -> {
                            JSONObject jsonObject = (JSONObject) JSONObject.toJSON(entry);
                            String fieldName = jsonObject.getString("fieldName");
                            if ("calcVal".equals(jsonObject.getString("widgetType"))) {

                                Matcher matcher = DragPipelineBuilder.placeholderMatcher(fieldName);
                                while (matcher.find()) {
                                    String searchText = matcher.group(1);
                                    idMap.put(searchText, document.get(searchText));
                                }
                                idMap.put(fieldName, null);
                            } else {
                                idMap.put(fieldName, document.get(fieldName));
                            }
                        });
                    } else {
                        idMap = new HashMap<>();
                        for (String key : document.keySet()) {
                            idMap.put(key, document.get(key));
                        }
                    }
                    rawData.add(idMap);
                }

                if (rawData != null && rawData.size() > 0) {
                    JSONArray jsonArray = DragPipelineBuilder.toJsonArray(rawData);
                    JSONObject object = desformBaseApi.translateListDataByJsonArray(table, jsonArray);
                    rawData = DragPipelineBuilder.resolveDictText(jsonArray);
                    resultMap.put("translateData", object);
                }
            } catch (Exception e) {
                // Mongo failures are logged and leave rawData as built so far, possibly empty.
                log.error(e.getMessage(), e);
            }
        } else {
            final String tableName = TableUtil.resolveTableName(table);
            // The resolved table name is checked before querying. Filters supply time conditions
            // and dimension params, whose keys are escaped before they reach the DAO.
            TableUtil.checkTable(tableName, null);
            Map<String, Object> form = DragChartDataUtil.buildTimeFilter(filters);
            Map<String, Object> paramsMap = DragChartDataUtil.buildDimensionParams(config, filters);
            // 对字段进行转义
            form = SelectColumnExtractor.escapeMapKeys(form);
            paramsMap = SelectColumnExtractor.escapeMapKeys(paramsMap);
            rawData = onlDragDatasourceDao.selectTableBySql(tableName, paramsMap, form);
        }

        // Sorting applies to both branches whenever filters carries a non-empty sorts object.
        JSONObject sorts = filters.getJSONObject("sorts");
        if(EmptyCheckUtil.isNotEmpty(sorts)) {

            rawData = DragChartDataUtil.sortByOrderConfig(rawData, config, sorts);
        }

        resultMap.put("rawData", rawData);
        return resultMap;
    }

    /**
     * 获取行总数
     *
     */
    @Override
    public Integer count(OnlDragDatasetHead onlDragDatasetHead) {
        // Uses the same DAO count as the duplicate check, with both flags false.
        return onlDragDatasetHeadDao.count(onlDragDatasetHead, false, false);
    }

    @Override
    public Map<String, Object> getRawTableData(String table, JSONObject map, JSONArray filters) {


        String formType = map.getString("formType");

        JSONArray showFields = map.getJSONArray("showFields");
        List<Map<String, Object>> rawData = new ArrayList<>(5);
        final Map<String, Object> resultMap = new HashMap<>(3);
        // formType is required. For design forms the data is read from a Mongo collection through
        // an aggregation of up to three stages.
        if (formType.equalsIgnoreCase("design")) {
            MongoCollection<Document> collection = mongoTemplate.getCollection(table);
            List<Document> pipLDocument = new ArrayList<>(3);
            // The first stage keeps only documents whose del_flag equals DragConstants.ZERO_VALUE.
            Document document = new Document("$match", new Document("del_flag", new Document("$eq", DragConstants.ZERO_VALUE)));
            pipLDocument.add(document);

            Document orDocument = new Document();
            if (filters != null && filters.size() > 0) {
                // All filter equalities go into one $match document, so a row must satisfy every
                // filter; with no filters the stage is empty and matches everything. A repeated
                // field keeps the later value.
                filters.forEach((entry) -> {
                    JSONObject jsonObject = (JSONObject) JSONObject.toJSON(entry);
                    String fieldCode = jsonObject.getString("field");
                    Object fieldValue = jsonObject.get("fieldValue");
                    orDocument.append(fieldCode, new Document("$eq", fieldValue));
                });
            }


            document = new Document("$match", orDocument);
            pipLDocument.add(document);
            // When showFields lists fields, a $project keeps those fields; MongoDB also keeps _id
            // unless it is excluded.
            if (showFields.size() > 0) {
                Document projectDocument = new Document();
                showFields.forEach((entry) -> {
                    JSONObject jsonObject = (JSONObject) JSONObject.toJSON(entry);
                    String fieldName = jsonObject.getString("fieldName");
                    projectDocument.append(fieldName, "$" + fieldName);
                });
                pipLDocument.add(new Document("$project", projectDocument));
            }

            AggregateIterable<Document> outputs = collection.aggregate(pipLDocument);
            List<Map<String, Object>> result = new ArrayList<>(5);

            final Iterator<Document> iterator = outputs.iterator();
            while (iterator.hasNext()) {
                Document doc = iterator.next();
                result.add(doc);
            }
            try {
                // rawData is set only when documents were found and translation succeeded;
                // otherwise the result has no rawData key.
                if (result != null && result.size() > 0) {
                    JSONArray jsonArray = DragPipelineBuilder.toJsonArray(result);
                    JSONObject object = desformBaseApi.translateListDataByJsonArray(table, jsonArray);
                    resultMap.put("rawData", DragPipelineBuilder.resolveDictText(jsonArray));
                    resultMap.put("translateData", object);

                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        } else {

            // In the SQL branch the table name is resolved and checked. Each filter entry gets its
            // escaped field name as a key mapped to its value, and then the filter array is passed
            // to the DAO.
            final String tableName = TableUtil.resolveTableName(table);
            TableUtil.checkTable(tableName, null);
            if (filters != null && filters.size() > 0) {
                filters.forEach((entry) -> {
                    JSONObject jsonObject = (JSONObject) JSONObject.toJSON(entry);
                    String fieldCode = jsonObject.getString("field");
                    Object fieldValue = jsonObject.get("fieldValue");
                    jsonObject.put(TableUtil.escapeField(fieldCode), fieldValue);
                });
            }

            rawData = onlDragDatasourceDao.selectRawTableList(tableName, filters);
            resultMap.put("rawData", rawData);
        }

        return resultMap;
    }


    /**获取接口数据
     */
    public Object requestApiData(String api,String method, String token) {
        log.debug("拖拽API 查询sendHttpRequest 原始API=> "+api);
        // Template variables in the URL are filled from the user info for the token; then the URL
        // is made absolute and single quotes are removed.
        api = DragUtil.toAbsoluteUrl(DragUtil.replaceTemplateVars(api, this.dragTokenClient.getUserInfo(token), null));
        log.debug("拖拽API 查询sendHttpRequest 替换后API=> "+api);
        log.debug("拖拽API 查询sendHttpRequest Method=> "+method);
        if(api.contains("'")){
            api = api.replace("'", "");
        }

        JSONArray res = null;
        try {
            String result = "";
            // Only exactly get sends GET. Any other method, null included, is sent as a POST with
            // params parsed from the URL's query string.
            if("get".equals(method)){
                result = DragUtil.sendGet(api, token);
            }else{
                // 解析api参数
                Map<String, Object> apiParams = DragUtil.parseQueryParams(api);
                result = DragUtil.sendPost(api, token, apiParams);
            }
            log.debug("拖拽API 查询sendHttpRequest result=> "+result);
            // The response must be a JSON array. Anything else fails the cast and, like other
            // non-timeout errors, only prints a trace, so null is returned. A timeout becomes an
            // OnlDragException asking the user to retry.
            res = (JSONArray)JSON.parse(result, Feature.OrderedField);
        }  catch (ResourceAccessException e) {
            log.warn("连接超时:" + e.getMessage());
            throw new OnlDragException("api连接超时，请重试！");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }



    /**
     * 封装接口参数 (重名时非空的接口参数优先)
     */
    public Map collectSqlParams(OnlDragDatasetHeadPage dataset,
                                String querySql, Object params) {
        // Starts from the dataset's stored params. Only those whose name is found in querySql at a
        // position above 0 are kept, so a name at the very start is skipped.
        List<OnlDragDatasetParam> datasetParams = onlDragDatasetParamDao.selectByMainId(dataset.getId());

        Map<String, Object> datasetKeyValues = new HashMap<>(5);
        for (OnlDragDatasetParam item : datasetParams) {
            if (querySql.indexOf(item.getParamName()) > 0) {
                datasetKeyValues.put(item.getParamName(), item.getParamValue());
            }
        }

        //使用request提交的参数值
        Map<String, Object> paramsValue = (Map<String, Object>)JSONObject.parseObject(JSON.toJSONString(params), Map.class);
        // Request values are merged over the stored ones: a request key is taken when the stored
        // map lacks it or when its value is non-blank. Example: stored {a:1} and request {a:'',
        // b:null, c:2} give {a:1, b:null, c:2}.
        if(paramsValue != null && paramsValue.size() > 0){
            Map<String, Object> finalDatasetKeyValues = datasetKeyValues;
            Map<String, Object> resultMap = new HashMap<>(finalDatasetKeyValues);
            paramsValue.forEach((k, v) -> {
                if (!resultMap.containsKey(k) || (v != null && StringUtils.isNotBlank(v.toString()))) {
                    resultMap.put(k, v);
                }
            });

            datasetKeyValues = resultMap;
        }

        return  datasetKeyValues;
    }


    /**
     * 渲染sql
     * <p>
     *     替换token变量,
     *     替换参数以及filters参数
     * </p>
     */
    public String renderSql(OnlDragDatasetHeadPage dataset, Map paramsValue, String token) {

        String querySql = dataset.getQuerySql();
        // Removes a trailing semicolon and replaces hash parameters with values from the token's
        // user info before templating.
        querySql = DragUtil.stripTrailingSemicolon(querySql);
        querySql = DragUtil.replaceHashParams(querySql, dragTokenClient.getUserInfo(token));
        log.debug("执行sql:" + querySql);

        Map<String, Object> addMap = new HashMap<>(5);
        for (Object key : paramsValue.keySet()) {

            // Null or empty values become empty strings, and resolveParamValue then adjusts each
            // value before FreeMarker renders the SQL with these values as its model.
            String paramsValueValue = paramsValue.get(key) == null ? "" : paramsValue.get(key).toString();
            if (EmptyCheckUtil.isEmpty(paramsValueValue)) {
                paramsValueValue = "";
            }
            // 处理特殊form入参情况
            paramsValueValue = DragUtil.resolveParamValue(paramsValueValue, null);
            addMap.put(key.toString(), paramsValueValue);
        }

        // 通过freemarker模板直接返回sql
        return FreeMarkerUtils.renderString(querySql,addMap);
    }

	@Override
	public Map<String, Integer> queryUsageCount(List<String> ids) {
		// A null, empty or all-blank id list returns an empty map without touching the database.
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyMap();
		}
		List<String> validIds = ids.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
		if (validIds.isEmpty()) {
			return Collections.emptyMap();
		}

		// 构建 OR 条件：config LIKE ...
		StringBuilder sql = new StringBuilder(
				"SELECT page_id, config FROM onl_drag_page_comp WHERE ");
		List<Object> params = new ArrayList<>();
		// One LIKE per id, joined by OR and bound as parameters. The pattern only pre-filters rows
		// whose config text mentions dataSetId followed by the id.
		for (int i = 0; i < validIds.size(); i++) {
			if (i > 0) sql.append(" OR ");
			sql.append("config LIKE ?");
			params.add("%\"dataSetId\"%:%\"" + validIds.get(i) + "\"%");
		}

		// 使用 Set 加速查找
		Set<String> idSet = new HashSet<>(validIds);
		Map<String, Set<String>> datasetToPages = new HashMap<>();

		// Each matching row's config is parsed as JSON, and the page counts only when its
		// top-level dataSetId exactly equals a requested id; configs that fail to parse are
		// skipped. Pages go into a set, so several components on one page count once.
		jdbcTemplate.query(sql.toString(), params.toArray(), rs -> {
			String pageId = rs.getString("page_id");
			String configStr = rs.getString("config");
			if (StringUtils.isBlank(configStr)) return;
			try {
				JSONObject configObj = JSON.parseObject(configStr);
				String dataSetId = configObj.getString("dataSetId");
				if (StringUtils.isNotBlank(dataSetId) && idSet.contains(dataSetId)) {
					datasetToPages.computeIfAbsent(dataSetId, k -> new HashSet<>()).add(pageId);
				}
			} catch (Exception ignored) {}
		});

		// Every requested non-blank id gets an entry, 0 when it is unused. Example: for ids x and
		// y, with x used by two components on page P1 and one on P2, the result is x=2 and y=0.
		Map<String, Integer> result = new HashMap<>(validIds.size());
		for (String id : validIds) {
			result.put(id, datasetToPages.getOrDefault(id, Collections.emptySet()).size());
		}
		return result;
	}
}

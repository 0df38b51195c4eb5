/*
 * Serves the common query configuration rows that say, for each data table, which fields to show
 * and how to format them. Besides plain create, read, update, delete, import and export, it tells
 * a user which catalog resources they may search, and answers identify and search requests by
 * reading a table's config rows in showorder order. The first config row of a table supplies the
 * join settings (reltablename, fromfldname, tofldname, otherfield, returnarea, qfldname) for the
 * whole request. The rest of the rows decide how each returned column is labelled and formatted: a
 * unit suffix, numeric rounding, or dictionary text. Search results come back whole from the
 * service and are paged in memory by getListpaging.
 */
package org.jeecg.modules.commonQueryConfig.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.api.CommonAPI;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.bussMapQuery.controller.QueryRecord;
import org.jeecg.modules.bussMapQuery.controller.QueryResult;
import org.jeecg.modules.commonQueryConfig.entity.CommonQueryConfig;
import org.jeecg.modules.commonQueryConfig.service.ICommonQueryConfigService;
import org.jeecg.modules.resManager.catalog.entity.Rescatalog;
import org.jeecg.modules.resManager.catalog.service.IRescatalogService;
import org.jeecg.modules.topicManage.entity.TopicsConfig;
import org.jeecg.modules.topicManage.service.ITopicsConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
* @Description: 通用查询配置表
*/
@Api(tags="通用查询配置表")
@RestController
@RequestMapping("/commonQueryConfig/commonQueryConfig")
public class CommonQueryConfigController extends JeecgController<CommonQueryConfig, ICommonQueryConfigService> {
	private static final Logger log = LoggerFactory.getLogger(CommonQueryConfigController.class);

	@Autowired
	private ICommonQueryConfigService commonQueryConfigService;

	@Autowired
	private IRescatalogService rescatalogService;
	/**
	 * Supplies the enabled dictionary items that turn stored codes into display text in the
	 * identify and search formatting loops.
	 */
	@Autowired
	private CommonAPI commonApi;
	@Autowired
	private ITopicsConfigService topicsConfigService;

	/**
	 * Builds one JSON descriptor per catalog entry that is flagged queryable, that the user has at
	 * least one grant on, and that the topic allows (when a topic is given). Entries whose table
	 * has no CommonQueryConfig row are left out. Each descriptor carries the id, table, input
	 * hint, returntree flag, the query field list and the table alias.
	 */
	@GetMapping("/queryListByUser")
	public Result<?> queryListByUser(@RequestParam("username") String username,
			@RequestParam("topicId") String topicId) {
		List<JSONObject> queryList = new ArrayList<>();
		LambdaQueryWrapper<Rescatalog> queryWrapper = new LambdaQueryWrapper<>();
		// The queryable flag is stored as text, so it is compared with the string "true" and not
		// with a boolean.
		queryWrapper.eq(Rescatalog::getQueryable, "true");
		List<Rescatalog> resCatalogs = rescatalogService.list(queryWrapper);
		if (resCatalogs.size() > 0) {
			String querytypes = "";
			// The literal text "null", like an empty string, means no topic was chosen. The
			// parameter is required, so it is never a Java null here.
			if (!"null".equals(topicId) && !topicId.isEmpty()) {
				LambdaQueryWrapper<TopicsConfig> topicsConfigLambdaQueryWrapper = new LambdaQueryWrapper<>();
				topicsConfigLambdaQueryWrapper.eq(TopicsConfig::getTopicid, topicId);
				TopicsConfig topicsConfig = topicsConfigService.getOne(topicsConfigLambdaQueryWrapper);
				if (topicsConfig != null && topicsConfig.getQuerytypes() != null) {
					querytypes = topicsConfig.getQuerytypes();
				}
			}
			for (int i = 0; i < resCatalogs.size(); i++) {
				Rescatalog rescatalog = resCatalogs.get(i);
				String res_id = rescatalog.getId();
				int rescount = rescatalogService.queryCountByUsername(username,res_id);
				if (rescount == 0) {
					continue;
				}
				// A topic with an empty querytypes string places no limit on the entries.
				// Otherwise the resource id must occur somewhere in it as a plain substring; the
				// string is not split on any delimiter.
				if (!querytypes.isEmpty()) {
					int itemIndex = querytypes.indexOf(res_id);
					if (itemIndex == -1) {
						continue;
					}
				}
				JSONObject jsonObject = new JSONObject();
				String tablename = rescatalog.getTablename();
				ArrayList<HashMap> list = new ArrayList<HashMap>();
				String queryfield = rescatalog.getQueryname();
				String chinesename = rescatalog.getChinesename();
				// The comma lists queryname and chinesename are paired by position. For example,
				// "NAME,CODE" with "Name,Code" yields two maps. If only one of the two strings
				// contains a comma, neither branch runs and queryList stays empty.
				if(StringUtils.isNotBlank(queryfield) && StringUtils.isNotBlank(chinesename)
						&& queryfield.contains(",") && chinesename.contains(",")){
					List<String> queryfieldList = Arrays.asList(queryfield.split(","));
					List<String> chinesenameList = Arrays.asList(chinesename.split(","));
					for (int j = 0; j < queryfieldList.size(); j++) {
						HashMap<String, String> querylisyMap = new HashMap<>();
						querylisyMap.put("queryname",queryfieldList.get(j));
						querylisyMap.put("chinesename",chinesenameList.get(j));
						list.add(querylisyMap);
					}
				}else if(StringUtils.isNotBlank(queryfield) && StringUtils.isNotBlank(chinesename)
						&& !queryfield.contains(",") && !chinesename.contains(",")){
						HashMap<String, String> querylisyMap = new HashMap<>();
						querylisyMap.put("queryname",queryfield);
						querylisyMap.put("chinesename",chinesename);
						list.add(querylisyMap);
				}
				jsonObject.put("id",res_id);
				jsonObject.put("tablename",tablename);
				jsonObject.put("inputTip",rescatalog.getLyrhint());
				jsonObject.put("returntree",rescatalog.getReturntree());
				jsonObject.put("queryList",list);
				LambdaQueryWrapper<CommonQueryConfig> queryConfigQueryWrapper = new LambdaQueryWrapper<>();
				queryConfigQueryWrapper.eq(CommonQueryConfig::getTablename, rescatalog.getTablename());
				// Counting first lets entries without config be skipped. getOne with false returns
				// the first matching row rather than failing when a table has several config rows,
				// and only its tablealias is read.
				long configCount = commonQueryConfigService.count(queryConfigQueryWrapper);
				if (configCount >= 1) {
					CommonQueryConfig commonQueryConfig = commonQueryConfigService.getOne(queryConfigQueryWrapper, false);
					jsonObject.put("tablealias", commonQueryConfig.getTablealias());
					queryList.add(jsonObject);
				}
			}
		}
		return Result.OK(queryList);
	}

	/**
	 * 分页列表查询
	 *
	 * @param commonQueryConfig
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="通用查询配置表-分页列表查询", notes="通用查询配置表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<CommonQueryConfig>> queryPageList(CommonQueryConfig commonQueryConfig,
																										@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
																										@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
																										HttpServletRequest req) {
		// QueryGenerator turns the filled entity fields and the raw request parameters into the
		// WHERE conditions. The page is then fetched by the service with database paging.
		QueryWrapper<CommonQueryConfig> queryWrapper = QueryGenerator.initQueryWrapper(commonQueryConfig, req.getParameterMap());
		Page<CommonQueryConfig> page = new Page<CommonQueryConfig>(pageNo, pageSize);
		IPage<CommonQueryConfig> pageList = commonQueryConfigService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param commonQueryConfig
	 * @return
	 */
	@AutoLog(value = "通用查询配置表-添加")
	@ApiOperation(value="通用查询配置表-添加", notes="通用查询配置表-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody CommonQueryConfig commonQueryConfig) {
		commonQueryConfigService.save(commonQueryConfig);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param commonQueryConfig
	 * @return
	 */
	@AutoLog(value = "通用查询配置表-编辑")
	@ApiOperation(value="通用查询配置表-编辑", notes="通用查询配置表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody CommonQueryConfig commonQueryConfig) {
		commonQueryConfigService.updateById(commonQueryConfig);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "通用查询配置表-通过id删除")
	@ApiOperation(value="通用查询配置表-通过id删除", notes="通用查询配置表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		commonQueryConfigService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "通用查询配置表-批量删除")
	@ApiOperation(value="通用查询配置表-批量删除", notes="通用查询配置表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids string is split on commas, so "a,b" removes ids "a" and "b" in one call.
		this.commonQueryConfigService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="通用查询配置表-通过id查询", notes="通用查询配置表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<CommonQueryConfig> queryById(@RequestParam(name="id",required=true) String id) {
		CommonQueryConfig commonQueryConfig = commonQueryConfigService.getById(id);
		if(commonQueryConfig==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(commonQueryConfig);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param commonQueryConfig
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, CommonQueryConfig commonQueryConfig) {
      // Delegates to the JeecgController export, which applies the same entity-plus-request
      // filtering and names the sheet with the given title.
      return super.exportXls(request, commonQueryConfig, CommonQueryConfig.class, "通用查询配置表");
  }

  /**
    * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
  @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
  public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
      return super.importExcel(request, response, CommonQueryConfig.class);
  }

	/**
	 * Resolves the layer name to a catalog entry, then to its table. It runs either a single-table
	 * or a joined lookup by object id, and turns the first returned row into an alias-to-value
	 * JSON. When there are no config rows or no matching row, the JSON is empty.
	 */
	@GetMapping(value = "/identifyQuery")
	public Result<?> identifyQuery(@RequestParam(name="layerName",required=true) String layerName,
								  @RequestParam(name="objectId") String objectId) {
		JSONObject result = new JSONObject();
		LambdaQueryWrapper<Rescatalog> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(Rescatalog::getName, layerName);
		Rescatalog resCatalog = rescatalogService.getOne(queryWrapper);
		String tableName = resCatalog.getTablename();

		LambdaQueryWrapper<CommonQueryConfig> configLambdaQueryWrapper = new LambdaQueryWrapper<>();
		configLambdaQueryWrapper.eq(CommonQueryConfig::getTablename, tableName).orderByAsc(CommonQueryConfig::getShoworder);
		List<CommonQueryConfig> commonQueryConfigs = commonQueryConfigService.list(configLambdaQueryWrapper);
		if (commonQueryConfigs.size() > 0) {
			CommonQueryConfig firstConfig = commonQueryConfigs.get(0);
			String reltablename = firstConfig.getReltablename();
			HashMap<String, Object> queryParams = new HashMap<>();
			queryParams.put("tablename",tableName);
			queryParams.put("objectid",objectId);
			List<Map<String, Object>> queryList = new ArrayList<>();
			// The layer name itself is compared with the first config's reltablename. When they
			// are equal, the single-table identifyQuery is used; otherwise the join keys from that
			// same first config are passed to identifyQuery2.
			if (layerName.equals(reltablename)) { //图层名称与关联表名称一致，不需要再多表关联查询
				queryList = commonQueryConfigService.identifyQuery(queryParams);
			} else {
				String fromfldname = firstConfig.getFromfldname();
				String tofldname = firstConfig.getTofldname();
				queryParams.put("reltablename",reltablename);
				queryParams.put("fromfldname",fromfldname);
				queryParams.put("tofldname",tofldname);
				queryList = commonQueryConfigService.identifyQuery2(queryParams);
			}
			// Only the first returned row is formatted, even if the lookup matched several rows.
			if (queryList.size() > 0) {
				Map<String, Object> queryItem = queryList.get(0);
				for (int j=0;j<commonQueryConfigs.size();j++) {
					CommonQueryConfig configItem = commonQueryConfigs.get(j);
					String unit = configItem.getUnit();
					String fieldType = configItem.getType();
					String dictName = configItem.getDictname();
					Integer pre = configItem.getPre();
					String fldName = configItem.getFldname();
					String fldAlias = configItem.getFldalias();
					if (unit!=null){
						// The unit is folded into the output key, so alias "Area" with unit "m2"
						// becomes key "Area(m2)". This means two configs differing only by unit
						// produce distinct keys.
						fldAlias = fldAlias+"("+unit+")";
					}
					Object fldValue = queryItem.get(fldName);
					if(fldValue == null) {
						result.put(fldAlias, "");
					} else {
						// A type of "N" marks a numeric column. Its text is parsed as a double
						// and, when pre is positive, rounded HALF_UP to pre decimals through
						// BigDecimal: 3.14159 with pre 2 gives 3.14. Because the BigDecimal is
						// built from the double, 2.675 is really 2.67499… and rounds to 2.67.
						if (fieldType != null && "N".equals(fieldType)) { //数字字段
							double value = Double.parseDouble(fldValue.toString());
							if (pre!=null && pre > 0) { //保留小数位数
								BigDecimal bg = new BigDecimal(value);
								value = bg.setScale(pre, BigDecimal.ROUND_HALF_UP).doubleValue();
							}
							result.put(fldAlias, value);
						} else if (dictName !=null) {
							String val = fldValue.toString();
							// The dictionary is fetched again for every field that names one, on
							// each row processed.
							List<DictModel> dictItems = commonApi.queryEnableDictItemsByCode(dictName);
							if (dictItems.size() > 0) {
								for (int k=0;k<dictItems.size();k++) {
									DictModel dictItem = dictItems.get(k);
									int itemIndex = dictItem.getValue().indexOf(fldValue.toString());
									if (itemIndex > -1) {
										val = dictItem.getText();
										break;
									}
								}
							}
							result.put(fldAlias,val);
						} else {
							result.put(fldAlias,fldValue.toString());
						}
					}
				}
			}
		}
		return Result.OK(result);
	}

	/**
	 * The returntree flag chooses the path. True gives the grouped search, where each hit carries
	 * related sub-records. False gives the flat search, where the client's queryList names the
	 * column to match.
	 */
	@AutoLog(value = "通用属性信息查询")
	@ApiOperation(value="通用属性信息查询", notes="通用属性信息查询")
	@GetMapping(value = "/commonQuery")
	public Result<?> commonQuery(@RequestParam(name="queryType",required=true) String queryType,
										   @RequestParam(name="queryList",required=true) String queryList,
										   @RequestParam(name="queryInfo",required=true) String queryInfo,
										   @RequestParam(name="returntree",required=true) Boolean returntree,
										   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
										   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize) throws SQLException {
		QueryResult queryResult = new QueryResult();
		if (returntree) {
			queryResult = doCommonQuery2(queryType,queryInfo,pageNo,pageSize);
		} else {
			queryResult = doCommonQuery(queryType,queryList,queryInfo,pageNo,pageSize);
		}
		return Result.OK(queryResult);
	}
	/**
	 * Grouped search. It matches queryInfo against the first config's qfldname rather than a
	 * client-chosen field. It pages the full result in memory, and for each row on the page it
	 * fetches the related rows with commonQuery5, keyed by that row's fromfldname value. The first
	 * related row fills the attributes, and every related row becomes one subInfo entry.
	 */
	private QueryResult doCommonQuery2(String queryType,String queryInfo,Integer pageNo,Integer pageSize) throws SQLException{
		QueryResult queryResult = new QueryResult();
		List<QueryRecord> queryRecords = new ArrayList<>();
		Integer total = 0;
		LambdaQueryWrapper<CommonQueryConfig> configLambdaQueryWrapper = new LambdaQueryWrapper<>();
		configLambdaQueryWrapper.eq(CommonQueryConfig::getTablename, queryType).orderByAsc(CommonQueryConfig::getShoworder);
		List<CommonQueryConfig> commonQueryConfigs = commonQueryConfigService.list(configLambdaQueryWrapper);
		if (commonQueryConfigs.size()>0){
			CommonQueryConfig firstConfig = commonQueryConfigs.get(0);
			String queryField = firstConfig.getQfldname();
			String reltablename = firstConfig.getReltablename();
			String otherfield = firstConfig.getOtherfield();
			String returnArea = firstConfig.getReturnarea();
			String fromfldname = firstConfig.getFromfldname();
			String tofldname = firstConfig.getTofldname();

			HashMap<String, Object> queryParams = new HashMap<>();
			queryParams.put("tablename",queryType);
			queryParams.put("queryfield",queryField);
			queryParams.put("queryinfo",queryInfo);
			queryParams.put("pageno",pageNo);
			queryParams.put("pagesize",pageSize);
			queryParams.put("reltablename",reltablename);
			queryParams.put("fromfldname",fromfldname);
			queryParams.put("tofldname",tofldname);
			queryParams.put("otherfield",otherfield);
			List<Map<String, Object>> queryList = new ArrayList<>();
			List<Map<String, Object>> queryList_curPage = new ArrayList<>();
			// The total is the count of all matches before paging. Page rows whose related query
			// returns nothing are dropped from records but still counted here.
			queryList = commonQueryConfigService.commonQuery4(queryParams);
			if (queryList.size() > 0) {
				total = queryList.size();
				queryList_curPage = getListpaging(queryList,pageNo,pageSize);
				for (int i=0;i<queryList_curPage.size();i++) { //结果集
					QueryRecord queryRecord = new QueryRecord();
					Map<String, Object> queryItem = queryList_curPage.get(i);
					// The record id is the join key value, not an OBJECTID, because the
					// sub-records are the rows that hold geometry.
					queryRecord.setId(queryItem.get(fromfldname).toString()); //关联关键字
					queryRecord.setName(queryItem.get(queryField).toString());
					queryRecord.setLayerName(queryType);
					JSONObject attribute = new JSONObject();
					List<Map<String, Object>> queryList2 = new ArrayList<>();
					String fromfldvalue = queryItem.get(fromfldname).toString(); //关联关键字值
					// The same queryParams map is reused for every page row. fromfldvalue is
					// overwritten each time, so commonQuery5 always sees the current row's key.
					queryParams.put("fromfldvalue",fromfldvalue);
					queryList2 = commonQueryConfigService.commonQuery5(queryParams);
					if (queryList2.size() > 0) { //业务多表查询
						Map<String, Object> attrItem = queryList2.get(0);
						for (int j=0;j<commonQueryConfigs.size();j++) { //多表查询的字段
							CommonQueryConfig configItem = commonQueryConfigs.get(j);
							String unit = configItem.getUnit();
							String fieldType = configItem.getType();
							String dictName = configItem.getDictname();
							Integer pre = configItem.getPre();
							String fldName = configItem.getFldname();
							String fldAlias = configItem.getFldalias();
							if (unit!=null){
								fldAlias = fldAlias+"("+unit+")";
							}
							Object fldValue = attrItem.get(fldName);
							if(fldValue == null) {
								attribute.put(fldAlias, "");
							} else {
								if (fieldType != null && "N".equals(fieldType)) { //数字字段
									double value = Double.parseDouble(fldValue.toString());
									if (pre!=null && pre > 0) { //保留小数位数
										BigDecimal bg = new BigDecimal(value);
										value = bg.setScale(pre, BigDecimal.ROUND_HALF_UP).doubleValue();
									}
									attribute.put(fldAlias, value);
								} else if (dictName !=null) {
									String val = fldValue.toString();
									List<DictModel> dictItems = commonApi.queryEnableDictItemsByCode(dictName);
									if (dictItems.size() > 0) {
										for (int k=0;k<dictItems.size();k++) {
											DictModel dictItem = dictItems.get(k);
											int itemIndex = dictItem.getValue().indexOf(fldValue.toString());
											if (itemIndex > -1) {
												val = dictItem.getText();
												break;
											}
										}
									}
									attribute.put(fldAlias,val);
								} else {
									attribute.put(fldAlias,fldValue.toString());
								}
							}
						}
						queryRecord.setAttributes(attribute);
						// Each related row yields its OBJECTID, the otherfield column as mainInfo,
						// its geometry text, and optionally its area. The array keeps the order of
						// queryList2.
						JSONObject[] subInfos = new JSONObject[queryList2.size()];//业务数据
						for (int m=0;m<queryList2.size();m++) {
							Map<String, Object> subItem = queryList2.get(m);
							JSONObject subInfo = new JSONObject();
							subInfo.put("OBJECTID",subItem.get("OBJECTID").toString());
							subInfo.put("mainInfo",subItem.get(otherfield).toString());
							// Geometry text may arrive as a Clob. It is read whole: getSubString
							// is 1-based, and the length is narrowed to int.
							if (subItem.get("WKT") instanceof Clob) {
								Clob clob = (Clob) subItem.get("WKT");
								String wkt = clob.getSubString(1, (int) clob.length());
								subInfo.put("geoinfo",wkt);
							} else {
								subInfo.put("geoinfo",subItem.get("WKT").toString());
							}
							if ("true".equals(returnArea)) {
								// The area is formatted to two decimals with a square-metre sign,
								// so 1234.567 becomes "1234.57㎡". The row must then carry a
								// SHAPEAREA column.
								double shapeArea = Double.parseDouble(subItem.get("SHAPEAREA").toString());
								subInfo.put("shapeArea",String.format("%.2f",shapeArea)+"㎡");
							}
							subInfos[m] = subInfo;
						}
						queryRecord.setSubInfos(subInfos);
						queryRecords.add(queryRecord);
					}
				}
			}
		}
		queryResult.setRecords(queryRecords);
		// current and size echo the request values; total is the unpaged match count.
		queryResult.setCurrent(pageNo);
		queryResult.setSize(pageSize);
		queryResult.setTotal(total);
		return queryResult;
	}
	/**
	 * Flat search. The client-named column is first checked with isQueryField; if it fails, an
	 * empty result with total 0 is returned. Matching rows are fetched in full, paged in memory,
	 * and each row on the page becomes one record with geometry, extra info and formatted
	 * attributes.
	 */
	private QueryResult doCommonQuery(String queryType,String query,String queryInfo,Integer pageNo,Integer pageSize) throws SQLException{
		QueryResult queryResult = new QueryResult();
		List<QueryRecord> queryRecords = new ArrayList<>();
		Integer total = 0;
		LambdaQueryWrapper<CommonQueryConfig> configLambdaQueryWrapper = new LambdaQueryWrapper<>();
		configLambdaQueryWrapper.eq(CommonQueryConfig::getTablename, queryType).orderByAsc(CommonQueryConfig::getShoworder);
		List<CommonQueryConfig> commonQueryConfigs = commonQueryConfigService.list(configLambdaQueryWrapper);
		if (commonQueryConfigs.size()>0 && isQueryField(queryType, query, commonQueryConfigs.get(0).getQfldname())){
			CommonQueryConfig firstConfig = commonQueryConfigs.get(0);
			firstConfig.getQfldname();
			String reltablename = firstConfig.getReltablename();
			String otherfield = firstConfig.getOtherfield();
			String returnArea = firstConfig.getReturnarea();
			HashMap<String, Object> queryParams = new HashMap<>();
			queryParams.put("tablename",queryType);
			queryParams.put("queryfield",query);
			queryParams.put("queryinfo",queryInfo);
			queryParams.put("pageno",pageNo);
			queryParams.put("pagesize",pageSize);
			List<Map<String, Object>> queryList = new ArrayList<>();
			List<Map<String, Object>> queryList_curPage = new ArrayList<>();
			// When the table joins to itself, the plain commonQuery is used. Otherwise the join
			// keys are added, and commonQuery3 is chosen when the config names an otherfield,
			// commonQuery2 when it does not.
			if (queryType.equals(reltablename)) { //图层名称与关联表名称一致，不需要再多表关联查询
				queryList = commonQueryConfigService.commonQuery(queryParams);
			} else {
				String fromfldname = firstConfig.getFromfldname();
				String tofldname = firstConfig.getTofldname();
				queryParams.put("reltablename",reltablename);
				queryParams.put("fromfldname",fromfldname);
				queryParams.put("tofldname",tofldname);
				if (otherfield != null) {
					queryParams.put("otherfield",otherfield);
					queryList = commonQueryConfigService.commonQuery3(queryParams);
				} else {
					queryList = commonQueryConfigService.commonQuery2(queryParams);
				}
			}
			if (queryList.size() > 0) {
				total = queryList.size();
				queryList_curPage = getListpaging(queryList,pageNo,pageSize);
				for (int i=0;i<queryList_curPage.size();i++) {
					QueryRecord queryRecord = new QueryRecord();
					Map<String, Object> queryItem = queryList_curPage.get(i);
					queryRecord.setId(queryItem.get("OBJECTID").toString());
					// Rows whose searched column is null produce no record, yet they are still
					// part of total and take up a slot on the page.
					if (queryItem.get(query) != null) {
						queryRecord.setName(queryItem.get(query).toString());
						if (queryItem.get("WKT") instanceof Clob) {
							Clob clob = (Clob) queryItem.get("WKT");
							String wkt = clob.getSubString(1, (int) clob.length());
							queryRecord.setGeoinfo(wkt);
						} else {
							queryRecord.setGeoinfo(queryItem.get("WKT").toString());
						}
						String otherInfo = "";
						// An optional DK column becomes otherInfo. When area is requested, it is
						// appended after " — ": "D01" and 52.3 give "D01 — 52.30㎡", and without DK
						// the text starts with " — ".
						if (queryItem.get("DK") != null) {
							otherInfo = queryItem.get("DK").toString();
							queryRecord.setOtherInfo(otherInfo);
						}

						if ("true".equals(returnArea)) {
							double shapeArea = Double.parseDouble(queryItem.get("SHAPEAREA").toString());
							otherInfo += " — "+String.format("%.2f",shapeArea)+"㎡";
							queryRecord.setOtherInfo(otherInfo);
						}
						queryRecord.setLayerName(queryType);

						JSONObject attribute = new JSONObject();
						// Attributes are formatted from the same row, with no second query, using
						// the same unit, rounding and dictionary rules as identifyQuery.
						for (int j=0;j<commonQueryConfigs.size();j++) {
							CommonQueryConfig configItem = commonQueryConfigs.get(j);
							String unit = configItem.getUnit();
							String fieldType = configItem.getType();
							String dictName = configItem.getDictname();
							Integer pre = configItem.getPre();
							String fldName = configItem.getFldname();
							String fldAlias = configItem.getFldalias();
							if (unit!=null){
								fldAlias = fldAlias+"("+unit+")";
							}
							Object fldValue = queryItem.get(fldName);
							if(fldValue == null) {
								attribute.put(fldAlias, "");
							} else {
								if (fieldType != null && "N".equals(fieldType)) { //数字字段
									double value = Double.parseDouble(fldValue.toString());
									if (pre!=null && pre > 0) { //保留小数位数
										BigDecimal bg = new BigDecimal(value);
										value = bg.setScale(pre, BigDecimal.ROUND_HALF_UP).doubleValue();
									}
									attribute.put(fldAlias, value);
								} else if (dictName !=null) {
									String val = fldValue.toString();
									List<DictModel> dictItems = commonApi.queryEnableDictItemsByCode(dictName);
									if (dictItems.size() > 0) {
										for (int k=0;k<dictItems.size();k++) {
											DictModel dictItem = dictItems.get(k);
											int itemIndex = dictItem.getValue().indexOf(fldValue.toString());
											if (itemIndex > -1) {
												val = dictItem.getText();
												break;
											}
										}
									}
									attribute.put(fldAlias,val);
								} else {
									attribute.put(fldAlias,fldValue.toString());
								}
							}
						}
						queryRecord.setAttributes(attribute);
						queryRecords.add(queryRecord);
					}
				}
			}
		}
		queryResult.setRecords(queryRecords);
		queryResult.setCurrent(pageNo);
		queryResult.setSize(pageSize);
		queryResult.setTotal(total);
		return queryResult;
	}
	/**
	 * Accepts a column name for searching. A blank name is rejected. A name equal to the config's
	 * qfldname is accepted at once. Otherwise the name must exactly equal one comma-separated
	 * entry of a catalog queryname for that table: with "NAME,CODE", "CODE" passes and "COD" does
	 * not.
	 */
	private boolean isQueryField(String tableName, String field, String defaultField) {
		if (StringUtils.isBlank(field)) {
			return false;
		}
		if (field.equals(defaultField)) {
			return true;
		}
		LambdaQueryWrapper<Rescatalog> catalogWrapper = new LambdaQueryWrapper<>();
		catalogWrapper.eq(Rescatalog::getTablename, tableName);
		for (Rescatalog catalog : rescatalogService.list(catalogWrapper)) {
			String names = catalog.getQueryname();
			if (StringUtils.isNotBlank(names) && Arrays.asList(names.split(",")).contains(field)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the 1-based page currentPage of size everypage as a subList view backed by the input
	 * list. For example, 23 rows with page size 10: page 3 gives start 20, end 30, pageCount 3, so
	 * end is cut to 23 and rows 20 to 22 are returned. Page 4 gives start 30, which is at least
	 * 23, so the list is empty.
	 */
	private static List getListpaging(List list, int currentPage, int everypage) { //分页
		if (list != null && list.size() > 0) {
			int start = (currentPage - 1) * everypage;//开始下标
			int end = currentPage * everypage;//结束下标
			int size = list.size();
			//页码超出范围时返回空列表
			if (start >= size) {
				return new ArrayList(0);
			}
			//总页数
			int pageCount = 0;
			// A partial last page counts as a page: 23 % 10 = 3, so pageCount is 2 + 1 = 3.
			int num = size % everypage;
			if (num == 0) {
				pageCount = size / everypage;
			} else {
				pageCount = size / everypage + 1;
			}

			//如果当前页为最后一页，则重新计算结束下标
			if (currentPage == pageCount) {
				end = size;
			}

			return list.subList(start, end);
		} else {
			return new ArrayList(0);
		}
	}
	/**
	 * 通过wjbh查询
	 *
	 */
	@ApiOperation(value="通过文件类型查询地块信息-通过文件类型查询", notes="通过文件类型查询地块信息-通过文件类型查询")
	@GetMapping(value = "/queryByWjbh")
	public Result<CommonQueryConfig> queryByWjbh(@RequestParam(name="wjbh",required=true) String wjbh) {
		// The wjbh value is used as the primary-key id, so this is the same lookup and not-found
		// reply as queryById.
		CommonQueryConfig commonQueryConfig = commonQueryConfigService.getById(wjbh);
		if(commonQueryConfig==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(commonQueryConfig);
	}
}

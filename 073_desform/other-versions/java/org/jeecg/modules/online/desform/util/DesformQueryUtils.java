/*
 * Turns request parameters for listing online form data into MongoDB query pieces. URL-encoded
 * JSON is parsed into DesformSuperQuery objects holding SuperQueryItem entries, either as one
 * query or as a group of queries. Those objects are then turned into Criteria, joined by each
 * query's and/or match type, and fillMongoQuery wraps them in a Query. Separate helpers build
 * calendar, global keyword and owner-access criteria, lookup stages for linkage items, and sort
 * orders. Every method is static, and no state is shared between calls apart from the logger.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.convert.MongoValueConverter;
import org.jeecg.modules.online.desform.mongo.idgen.DesformHelper;
import org.jeecg.modules.online.desform.mongo.model.CalendarColumn;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.LinkageVal;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

/**
 * 在线表单（MongoDB）分页查询条件构造工具类
 */
public class DesformQueryUtils {

  private static final Logger logger = LoggerFactory.getLogger(DesformQueryUtils.class);

  /**
   * 解析超级查询参数，并追加请求参数中的 id 条件（_id in）
   * @param superQueryJson
   * @param parameterMap
   * @return
   * @throws UnsupportedEncodingException
   */
  public static DesformSuperQuery parseSuperQuery(String superQueryJson, Map<String, String[]> parameterMap) throws UnsupportedEncodingException {
    // The JSON is parsed first, and then only the "id" parameter is read. All of its values are
    // joined into one comma-separated string and added as a single IN item on _id. For example,
    // id=["a","b"] gives the value "a,b".
    DesformSuperQuery superQuery = parseSuperQuery(superQueryJson);
    if (parameterMap != null && !parameterMap.isEmpty()) {
      for (String key : parameterMap.keySet()) {
        // The loop stops at the "id" key even when its array is null or empty, so that key adds
        // nothing in that case.
        if (!"id".equals(key)) {
          continue;
        }
        String[] ids = parameterMap.get(key);
        if (ids != null && ids.length > 0) {
          String idVal = String.join(",", ids);
          superQuery.add(new SuperQueryItem("string", "_id", idVal, QueryRuleEnum.IN));
        }
        break;
      }
    }
    return superQuery;
  }

  /**
   * 解析超级查询组参数
   * 
   * 1.根据条件封装DesformSuperQueryGroup（本方法）
   * 2.组合成MongoDB的查询条件（superQueryGroupCriteria）
   * 
   * @param superQueryGroup
   * @param parameterMap
   * @return
   * @throws UnsupportedEncodingException
   */
  public static DesformSuperQueryGroup parseSuperQueryGroup(String superQueryGroup, Map<String, String[]> parameterMap) throws UnsupportedEncodingException {
    logger.info("superQueryGroup 原生 = {}", superQueryGroup);
    // The whole group string is URL-decoded once before it is parsed as JSON.
    superQueryGroup = URLDecoder.decode(superQueryGroup, "UTF-8");
    logger.info("superQueryGroup 解码 = {}", superQueryGroup);
    
    DesformSuperQueryGroup group = new DesformSuperQueryGroup();
    
    List<DesformSuperQuery> superQueryGroupList = new ArrayList<>();
    JSONObject superQueryGroupObj = JSONObject.parseObject(superQueryGroup);
    // The decoded JSON must contain a superQueryGroup array, because size() is called on it
    // directly.
    JSONArray superQueryGroupArr = superQueryGroupObj.getJSONArray("superQueryGroup");
    for (int i = 0; i < superQueryGroupArr.size(); i++) {
      JSONObject queryObj = superQueryGroupArr.getJSONObject(i);
      // An empty object adds no entry to the group list.
      if (queryObj.isEmpty()) {
        continue;
      }
      DesformSuperQuery superQuery = parseSuperQueryObject(queryObj);
      superQueryGroupList.add(superQuery);
    }
    // A missing or unknown matchType falls back to AND, at group level here and for each entry in
    // parseSuperQueryObject.
    MatchTypeEnum parse = MatchTypeEnum.getByValue(superQueryGroupObj.getString("matchType"));
    parse = (parse == null) ? MatchTypeEnum.AND:parse;
    
    group.setMatchType(parse);
    group.setSuperQueryGroup(superQueryGroupList);
    return group;
  }

  /**
   * Reads matchType and queryItems from an object that is already decoded, with no URL decoding,
   * unlike parseSuperQuery. A missing queryItems array gives a query with no items.
   */
  public static DesformSuperQuery parseSuperQueryObject(JSONObject queryObj) throws UnsupportedEncodingException {
    MatchTypeEnum parse;
    List<SuperQueryItem> queryItems;
    DesformSuperQuery superQuery;
    parse = MatchTypeEnum.getByValue(queryObj.getString("matchType"));
    queryItems = toQueryItems(queryObj.getJSONArray("queryItems"));
    superQuery = new DesformSuperQuery();
    superQuery.setMatchType(parse==null?MatchTypeEnum.AND:parse);
    superQuery.addAll(queryItems);
    return superQuery;
  }

  /**
   * 解析超级查询参数
   * 
   * superQueryJson 格式：{"matchType": "and", "superQueryParams": "URL编码后的查询项数组"}
   * 
   * 1.根据条件封装DesformSuperQuery（本方法）
   * 2.组合成MongoDB的Query（fillMongoQuery(DesformSuperQuery superQuery)）
   * 
   * @param superQueryJson
   * @return
   * @throws UnsupportedEncodingException
   */
  public static DesformSuperQuery parseSuperQuery(String superQueryJson) throws UnsupportedEncodingException {
    // superQueryParams is a URL-encoded JSON array nested inside the outer JSON. It is decoded and
    // parsed only when it is not empty. Otherwise the query has no items.
    JSONObject superQueryObj = JSON.parseObject(superQueryJson);
    MatchTypeEnum matchType = MatchTypeEnum.getByValue(superQueryObj.getString("matchType"));
    String superQueryParams = superQueryObj.getString("superQueryParams");
    JSONArray queryItemArr = new JSONArray();
    if(oConvertUtils.isNotEmpty(superQueryParams)) {
      superQueryParams = URLDecoder.decode(superQueryParams, "UTF-8");
      queryItemArr = JSON.parseArray(superQueryParams);
    }
    List<SuperQueryItem> queryItems = toQueryItems(queryItemArr);
    DesformSuperQuery superQuery = new DesformSuperQuery();
    superQuery.setMatchType(matchType==null?MatchTypeEnum.AND:matchType);
    superQuery.addAll(queryItems);
    return superQuery;
  }

  /**
   * A null or empty array gives an empty list that can still be added to. Each element becomes one
   * SuperQueryItem built from its JSON object.
   */
  public static List<SuperQueryItem> toQueryItems(JSONArray queryItemArr) {
    List<SuperQueryItem> queryItems = new ArrayList<>();
    if (queryItemArr==null||queryItemArr.isEmpty()) {
      return queryItems;
    }
    for (int i = 0; i < queryItemArr.size(); i++) {
      JSONObject item = queryItemArr.getJSONObject(i);
      queryItems.add(new SuperQueryItem(item));
    }
    return queryItems;
  }

  /**
   * 填充查询条件
   * @param superQuery
   * @return
   */
  public static Query fillMongoQuery(DesformSuperQuery superQuery) {
    Query query = new Query();
    // A null query leaves the Query without criteria, which matches every document.
    if (superQuery==null) {
      return query;//查询全部
    }
    List<Criteria> filters = new ArrayList<>();
    
    // 拼接在线表单 _id 主键
    List<String> ids = superQuery.getIdList();
    // The id filter and the super-query criteria are joined with and below, so the ids narrow the
    // super-query result rather than widening it.
    if (ids!=null && ids.size()>0) {
      filters.add(new Criteria("_id").in(ids));
    }
    Criteria superQueryCriteria = superQueryCriteria(superQuery);
    if (superQueryCriteria!=null) {
      filters.add(superQueryCriteria);
    }
    // With neither filter present, the Query gets no criteria at all.
    if (filters.size()>0) {
      query.addCriteria(new Criteria().andOperator(filters));//分组条件做And连接
    }
    logger.info("MongoDB 查询条件: {}",query);
    return query;
  }

  /**
   * 填充日历查询的条件
   * 注意：一定是OR（或连接）
   * @param
   * @return
   */
  public static Criteria calendarCriteria(List<CalendarColumn> calendarColumns, Map<String, String[]> parameterMap) {
    // Each calendar column gives the and of its own bounds, and the columns are then joined with
    // or. For example, column A with both fields and column B with only a begin field give
    // (A.begin >= begin_date and A.end <= end_date) or (B.begin >= begin_date). A column with no
    // usable bound is skipped.
    List<Criteria> calendarList = new ArrayList<>();
    String beginDate = getFirstParam("begin_date", parameterMap);
    String endDate = getFirstParam("end_date", parameterMap);
    for (CalendarColumn calendarColumn : calendarColumns) {
      List<Criteria> and = new ArrayList<>();
      String beginDateField = calendarColumn.getBeginDateField();
      if (oConvertUtils.isNotEmpty(beginDateField)&&oConvertUtils.isNotEmpty(beginDate)) {
        // Both request dates are parsed with the datetime pattern held by DateUtils, so they must
        // be full datetime strings.
        Date str2Date = DateUtils.str2Date(beginDate, DateUtils.datetimeFormat.get());
        and.add(new Criteria(beginDateField).gte(str2Date));
      }
      String endDateField = calendarColumn.getEndDateField();
      if (oConvertUtils.isNotEmpty(endDateField)&&oConvertUtils.isNotEmpty(endDate)) {
        Date str2Date = DateUtils.str2Date(endDate, DateUtils.datetimeFormat.get());
        and.add(new Criteria(endDateField).lte(str2Date));
      }
      if (and.size()>0) {
        calendarList.add(new Criteria().andOperator(and));
      }
    }
    if (calendarList.size()>0) {
      // Null is returned when no column got a bound, including when both date parameters are
      // absent, because getFirstParam then returns "".
      return new Criteria().orOperator(calendarList);
    }
    return null;
  }

  /**
   * 填充全局关键字条件
   * @param designformFieldOptions
   * @param parameterMap
   * @return
   */
  public static Criteria globalKeywordCriteria(List<FieldOption> designformFieldOptions, Map<String, String[]> parameterMap) {
    // A missing keyword comes back as "", and the method returns null.
    String globalKeyword = getFirstParam("global_keyword", parameterMap);
    if (oConvertUtils.isEmpty(globalKeyword)) {
      return null;
    }
    if (designformFieldOptions ==null || designformFieldOptions.size()==0) {
      return null;
    }
    List<Criteria> criterialist = new ArrayList<>();
    for (FieldOption designformField : designformFieldOptions) {
      String type = designformField.getType();
      String field = designformField.getField();
      if (WidgetTypes.INPUT.getType().equals(type)||
          WidgetTypes.TEXTAREA.getType().equals(type)||
          WidgetTypes.EMAIL.getType().equals(type)||
          WidgetTypes.PHONE.getType().equals(type)||
          WidgetTypes.AUTO_NUMBER.getType().equals(type)) {
        // The keyword is quoted, so regex metacharacters match literally, and the match is a
        // case-insensitive contains. For example, "a.b" matches only text that contains the
        // literal "a.b".
        Pattern regex = Pattern.compile(".*"+Pattern.quote(globalKeyword)+".*", Pattern.CASE_INSENSITIVE);
        criterialist.add(new Criteria(field).regex(regex));
      }else if (WidgetTypes.MONEY.getType().equals(type)||WidgetTypes.NUMBER.getType().equals(type)) {
        // Money and number fields need exact equality with the keyword converted to Decimal128. A
        // null result or a failed conversion skips only that field.
        try {
          Decimal128 gift = MongoValueConverter.toDecimal128(globalKeyword);
          if (gift!=null) {
            criterialist.add(new Criteria(field).is(gift));
          }
        } catch (Exception e) {
          logger.info("字符串转数值失败，直接跳过不作查询："+globalKeyword);
        }
      }else if (WidgetTypes.INTEGER.getType().equals(type)) {
        try {
          // A keyword such as "12.5" fails parseInt, so integer fields are skipped, while money
          // and number fields can still match it.
          Integer gift = Integer.parseInt(globalKeyword);
          criterialist.add(new Criteria(field).is(gift));
        } catch (Exception e) {
          logger.info("字符串转数值失败，直接跳过不作查询："+globalKeyword);
        }
      }
    }
    // Each field that could take the keyword is joined with or, so a hit in any one field is
    // enough.
    if (!criterialist.isEmpty()) {
      Criteria criteria = new Criteria().orOperator(criterialist);
      return criteria;
    }else {
      return null;
    }
  }

  /**
   * Returns the first element of the array for key. Returns "" when the map is null, the key is
   * absent, or its array is null or empty.
   */
  public static String getFirstParam(String key, Map<String, String[]>  paramsMap) {
    String val = "";
    if (paramsMap==null) {
      return val;
    }
    Set<String> keys = paramsMap.keySet();
    for (String theKey : keys) {
      if(theKey.equals(key)) {
        String[] row = paramsMap.get(key);
        if(row!=null && row.length>0){
          val = row[0];
          break;
        }
      }
    }
    return val;
  }

  /**
   *	 判断多人多角色的多条件拼接处理逻辑
   * （条件间是or的关系）
   * @param form
   * @param userId
   * @param roleIds
   * @param departIds
   * @return
   */
  public static Criteria ownerAccessCriteria(DesignForm form, String userId, 
      List<String> roleIds, List<String> departIds) {
    List<Criteria> orOperators = new ArrayList<>();
    // 数据创建人，默认拥有数据权限
    orOperators.add(new Criteria("create_by").is(userId));
    
    List<DesformWidget> widgets = DesformHelper.findAuthWidgets(form,"owners,member");
    // userId is split on commas for the user-widget match, while create_by compares the whole
    // string. For example, "u1,u2" requires create_by == "u1,u2" but lets user widgets match u1 or
    // u2.
    List<String> userIds = Arrays.stream(userId.split(",")).collect(Collectors.toList());
    if (widgets!=null && widgets.size()>0) {
      for (DesformWidget theWidget : widgets) {
        WidgetTypes theType = theWidget.getType();
        String theModel = theWidget.getModel();
        if (WidgetTypes.SELECT_USER.equals(theType)) {
          // elemMatch with a nested $in key matches an array field that has an element in the
          // given list. The department and role branches are added only when their lists are
          // non-empty.
          orOperators.add(new Criteria(theModel).elemMatch(new Criteria("$in").is(userIds)));
        }else if (WidgetTypes.SELECT_DEPART.equals(theType)) {
          if (departIds != null && departIds.size()>0) {
            orOperators.add(new Criteria(theModel).elemMatch(new Criteria("$in").is(departIds)));
          }
        }else if (WidgetTypes.ORG_ROLE.equals(theType)) {
          if (roleIds != null && roleIds.size()>0) {
            orOperators.add(new Criteria(theModel).elemMatch(new Criteria("$in").is(roleIds)));
          }
        }
      }
    }
    return new Criteria().orOperator(orOperators);
  }

  public static Criteria superQueryCriteria(DesformSuperQuery superQuery) {
    // Same as the flagged variant with the encryption flag off.
    return superQueryCriteriaWithFlag(superQuery,false);
  }

  /**
   * SuperQuery --> Criteria
   * @param superQuery
   * @return
   */
  public static Criteria superQueryCriteriaWithFlag(DesformSuperQuery superQuery,boolean isSqlEncry) {
    // Null when no item produced a criterion. Otherwise the items are joined by the query's match
    // type, and any value other than AND gives or.
    List<Criteria> criteriaList = queryItemCriteriaList(superQuery,isSqlEncry);
    if(!CollectionUtils.isEmpty(criteriaList)) {
      if(superQuery.getMatchType()==MatchTypeEnum.AND) {
        return new Criteria().andOperator(criteriaList);
      }else {
        return new Criteria().orOperator(criteriaList);
      }
    }
    return null;
  }

  public static Criteria superQueryGroupCriteria(DesformSuperQueryGroup superQueryGroup,boolean isSqlEncry) {
    // A group without queries gives null, which the callers treat as no filter.
    if (!superQueryGroup.hasQuery()) {//等同于 查询全部
      return null;
    }
    MatchTypeEnum matchType = superQueryGroup.getMatchType();
    matchType = matchType==null?MatchTypeEnum.AND:matchType;
    List<Criteria> criteriaList = new ArrayList<>();
    List<DesformSuperQuery> superQueryGroup2 = superQueryGroup.getSuperQueryGroup();
    for (DesformSuperQuery superQuery : superQueryGroup2) {
      // Each entry is built on its own with the same flag. Entries that give null, such as one
      // whose items all lack a rule, are dropped and do not narrow the group.
      Criteria itemCriteria = superQueryCriteriaWithFlag(superQuery,isSqlEncry);
      if (itemCriteria!=null) {
        criteriaList.add(itemCriteria);
      }
    }
    if (criteriaList.isEmpty()) {//等同于 查询全部
      return null;
    }
    Criteria criteria = new Criteria();
    // Entries are joined by the group's match type, and a null match type was already defaulted to
    // AND above.
    if(matchType==MatchTypeEnum.AND) {
      criteria.andOperator(criteriaList);
    }else {
      criteria.orOperator(criteriaList);
    }
    return criteria;
  }

  /**
   * 构建查询项
   * @param superQuery
   * @return
   */
  public static List<Criteria> queryItemCriteriaList(DesformSuperQuery superQuery,boolean isSqlEncry) {
    List<SuperQueryItem> queryItems = superQuery.getQueryItems();
    // Returns null rather than an empty list when there are no items or no criteria, so callers
    // must check for null.
    if(!CollectionUtils.isEmpty(queryItems)) {
      List<Criteria> itemCriteriaList = itemCriteriaList(queryItems,isSqlEncry);
      if (!CollectionUtils.isEmpty(itemCriteriaList)) {
        return itemCriteriaList;
      }
    }
    return null;
  }

  public static List<Criteria> itemCriteriaList(List<SuperQueryItem> superQuery,boolean isSqlEncry) {
    // For each item, #{...} placeholders are resolved first, the value is then converted to a
    // typed object, and the item is skipped when its rule is null.
    List<Criteria> criteriaList = new ArrayList<>(superQuery.size());
    for (SuperQueryItem queryItem : superQuery) {
      String fieldVal = queryItem.getVal();
      String fieldType = queryItem.getType();
      String fieldName = queryItem.getField();
      // Any value containing "#{" is passed to QueryGenerator.getSqlRuleValue before conversion,
      // so the resolved text is what gets converted.
      if (fieldVal!=null && fieldVal.indexOf("#{")>=0) {
        fieldVal = QueryGenerator.getSqlRuleValue(fieldVal);
      }
      if(isSqlEncry){
        // The timestamp setting is applied to the caller's item object, so the change stays on
        // that item after this call.
        queryItem.setCustomSetTimestamp();
      }
      Object parseObject = MongoValueConverter.convert(fieldType,fieldVal,queryItem);
      QueryRuleEnum rule = queryItem.getRule();
      if(rule==null) {
        continue;
      }
      // A bracketed array string loses its brackets and quotes after the typed value has been
      // built. For example, '["a","b"]' becomes 'a,b'. MongoCriteriaUtils receives both the typed
      // value and this text.
      if (fieldVal!=null && fieldVal.startsWith("[") && fieldVal.endsWith("]")) {
        fieldVal = fieldVal.substring(1,fieldVal.length()-1).replace("\"", "");
      }
      MongoCriteriaUtils.addCriteria(criteriaList,rule,fieldName,parseObject,fieldVal,queryItem,isSqlEncry);
    }
    logger.info("==== 加密查询规则 criteriaList:{}",JSON.toJSONString(criteriaList));
    return criteriaList;
  }
  
  /**
   * 处理多表联查（lookup查询）
   * @param stages
   * @param superQuery
   * @param subTableVal
   */
  public static void addLookupStages(List<AggregationOperation> stages, DesformSuperQuery superQuery, ListViewModel subTableVal) {
    // Lookups from the list view's own conditions are added before those from the table query, so
    // their stages run first.
    addLinkageLookups(stages, subTableVal.getSuperQuery());//列表视图配置的查询条件
    addLinkageLookups(stages, superQuery);//表格查询条件
  }
  
  /**
   * 联动查询加工：
   * 1.根据组装参数组装查询条件
   * @param stages
   * @param superQuery
   */
  public static void addLinkageLookups(List<AggregationOperation> stages,DesformSuperQuery superQuery) {
    // Only LINKAGE items that have a LinkageVal with at least one rule produce stages. All other
    // items are left for the normal criteria path.
    if(superQuery == null) {
      return;
    }
    // 先封装lookup，再针对联动生产查询条件，最后进行表字段重命名
    List<SuperQueryItem> queryItems = superQuery.getQueryItems();
    if (CollectionUtils.isEmpty(queryItems)) {
      return;
    }
    for (SuperQueryItem subQueryItem : queryItems) {
      QueryRuleEnum rule = subQueryItem.getRule();
      if (rule==null || rule!= QueryRuleEnum.LINKAGE) {//只处理联动查询项
        continue;
      }
      // 一、 聚合lookup语法组装（联动参数的表连接数据库）
      LinkageVal linkageVal = subQueryItem.getLinkageVal();
      if (linkageVal==null) {
        continue;
      }
      if (CollectionUtils.isEmpty(linkageVal.getRules())) {
        continue;
      }
      List<SuperQueryItem> ruleQueryItems = new ArrayList<>();
      // The lookup joins the collection from by localField = foreignField and stores the matches
      // as an array field named by getAs().
      stages.add(Aggregation.lookup(linkageVal.getFrom(), linkageVal.getLocalField(), linkageVal.getForeignField(), linkageVal.getAs()));
      //二、追加查询条件的查询语句
      for (LinkageVal.Rule rule2 : linkageVal.getRules()) {
        //1.获取查询内容
        Object fieldVal = null;
        // A rule without a value type is skipped. A system type resolves the first value element
        // as #{key} through JwtUtil, and null becomes "", so the rule is still produced. A fixed
        // type takes the first element as it is. Any other type leaves the value null, and the
        // rule is skipped.
        if (rule2.getValueType()==null) {
          logger.error("【查询工作表】值类型为空");
          continue;
        }else if (LinkageVal.ValueType.system.equals(rule2.getValueType())) {
          String key = rule2.getValue().getString(0);
          fieldVal = JwtUtil.getUserSystemData("#{"+key+"}", null);
          if (fieldVal==null) {
            fieldVal = "";
          }
        }else if (LinkageVal.ValueType.fixed.equals(rule2.getValueType())) {
          fieldVal = rule2.getValue().get(0);
        }else {
          logger.warn("【查询工作表】不识别的值类型【{}】",rule2.getValueType());
        }
        if (fieldVal == null) {
          continue;
        }
        String resultVal =null;
        //fieldVal 是否是 List 类型
        if (fieldVal instanceof List) {
          List list = (List)fieldVal;
          List<String> stringList = (List<String>)list.stream().map(con-> con.toString()).collect(Collectors.toList());
          resultVal = String.join(",", stringList);
        } else {
          resultVal = fieldVal.toString();
        }
        // The flattened field is named as_model. For example, as "jg_first" and model "product_id"
        // give "jg_first_product_id". It is filled by $arrayElemAt index 0, so only the first
        // joined document's value is used.
        String leftJoinFieldName = linkageVal.getAs()+"_"+rule2.getModel();
        SuperQueryItem subQueryItemItem = new SuperQueryItem(rule2.getType(),leftJoinFieldName,resultVal,rule2.getRule());
        // Rules on create_by or update_by mark their item as a system field.
        subQueryItemItem.setIsSystemField("create_by".equals(rule2.getModel())||"update_by".equals(rule2.getModel()));
        ruleQueryItems.add(subQueryItemItem);
        String leftJoinFieldVal = "$"+linkageVal.getAs()+"."+rule2.getModel();
        // 示例数据：$arrayElemAt: ["$jg_first.product_id", 0]
        Document document = new Document("$arrayElemAt",java.util.Arrays.asList(leftJoinFieldVal,0));
        // 示例: {$addFields : {出生地： { $arrayElemAt: ["$出生.区县", 0]}}}
        stages.add(Aggregation.addFields().build().addField(leftJoinFieldName, document));
      }
      // The generated items are kept on the LinkageVal itself, and they are set only when at least
      // one rule produced an item. This method adds only lookup and addFields stages to stages.
      if(!CollectionUtils.isEmpty(ruleQueryItems)) {
        linkageVal.setQueryItems(ruleQueryItems);
      }
    }
    return;
  }

  public static Query applySortToQuery(List<OrderItem> orders, Query query) {
    // 字段支持排序（前面字段优先处理）
    if (orders != null && !orders.isEmpty()) {
      List<Sort.Order> orderList = new ArrayList<>();
      for (OrderItem order : orders) {
        if (order.isAsc()) {
          orderList.add(new Sort.Order(Sort.Direction.ASC, order.getColumn()));
        } else {
          orderList.add(new Sort.Order(Sort.Direction.DESC, order.getColumn()));
        }
      }
      query.with(Sort.by(orderList));
    }
    return query;
  }

  public static SortOperation buildSortOperation(List<OrderItem> orders) {
    // Returns null for a null or empty list. A createTime order is used only when no other column
    // is present, and it is then mapped to create_time. For example, [createTime desc, name asc]
    // sorts by name only, and [createTime desc] sorts by create_time desc.
    SortOperation sortOperation = null;
    if (orders != null && !orders.isEmpty()) {
      List<Sort.Order> orderList = new ArrayList<>();
      OrderItem createTimeOrderItem = null;
      for (OrderItem order : orders) {
        String column = order.getColumn();
        if (column.equals("createTime")) {
          createTimeOrderItem = order;
          continue;
        }
        if (order.isAsc()) {
          orderList.add(new Sort.Order(Sort.Direction.ASC, column));
        } else {
          orderList.add(new Sort.Order(Sort.Direction.DESC, column));
        }
      }
      // 无其他排序字段时，才按创建时间排序
      if (createTimeOrderItem!=null&&orderList.isEmpty()) {
        if (createTimeOrderItem.isAsc()) {
          orderList.add(new Sort.Order(Sort.Direction.ASC, "create_time"));
        }else {
          orderList.add(new Sort.Order(Sort.Direction.DESC, "create_time"));
        }
      }
      sortOperation = Aggregation.sort(Sort.by(orderList));
    }
    return sortOperation;
  }

  public static DesformSuperQuery buildSuperQueryFromFields(List<Map<String, Object>> fieldList,Map<String, String[]> parameterMap) {
    // The result is always an AND query, and it is empty when either input is null or empty. Only
    // fields whose name appears as a parameter add an item.
    DesformSuperQuery superQuery = new DesformSuperQuery();
    superQuery.setMatchType(MatchTypeEnum.AND);
    if (parameterMap == null || parameterMap.isEmpty()) {
      return superQuery;
    }
    if (fieldList == null || fieldList.size()==0) {
      return superQuery;
    }
    List<SuperQueryItem> queryItems = new ArrayList<>();
    // 基于筛选字段，和传值 注入 查询条件
    for (Map<String, Object> item : fieldList) {
      // Each field map must hold field, queryType and type entries, because toString is called on
      // each of them.
      String fieldName = item.get("field").toString();
      String queryType = item.get("queryType").toString();
      String widgetType = item.get("type").toString();
      Set<String> keySet = parameterMap.keySet();
      for (String key : keySet) {
        if (key.equals(fieldName)){
          String[] row = parameterMap.get(fieldName);
          if (row!=null && row.length>0) {
            String val = String.join(",", row);
            // A value that joins to an empty string, such as [""], adds no item.
            if(oConvertUtils.isEmpty(val)) {
              continue;
            }
            // Several values always become IN, whatever the queryType. For example,
            // age=["18","30"] gives IN "18,30". A single value gives EQ, unless queryType is like,
            // range or the element-match condition.
            if (row.length>1){
              queryItems.add(new SuperQueryItem(widgetType, fieldName, val,QueryRuleEnum.IN));
              break;
            }else {
              //默认单值使用 等于匹配
              QueryRuleEnum queryRuleEnum = QueryRuleEnum.EQ;
              //支持的数据范围
              if ("like".equalsIgnoreCase(queryType)) {//模糊查询
                queryRuleEnum = QueryRuleEnum.LIKE;
              }else if (QueryRuleEnum.RANGE.getCondition().equalsIgnoreCase(queryType)) {//范围查询
                queryRuleEnum = QueryRuleEnum.RANGE;
              }else if (QueryRuleEnum.ELE_MATCH.getCondition().equalsIgnoreCase(queryType)) {//元素匹配查询
                queryRuleEnum = QueryRuleEnum.ELE_MATCH;
              }
            queryItems.add(new SuperQueryItem(widgetType, fieldName, val,queryRuleEnum));
          }
        }
        break;
        }
      }
    }
    superQuery.setQueryItems(queryItems);
    return superQuery;
  }

  public static List<OrderItem> buildOrderItems(String column, String order, String queryInfoString) {
    List<OrderItem> orderItems = new ArrayList<>();
    // Without queryInfoString, one order is built from column. Any order value other than "desc",
    // including null, is ascending.
    if(oConvertUtils.isEmpty(queryInfoString)) {//原始方案：页面上的排序字段
      if ("desc".equals(order)) {
        OrderItem orderItem = OrderItem.desc(column);
        orderItems.add(orderItem);
      } else {
        OrderItem orderItem = OrderItem.asc(column);
        orderItems.add(orderItem);
      }
    }else {//新增方案：配置中的排序字段
      // The string is URL-decoded only when it contains the encoded form of "column" in double
      // quotes. Otherwise it is parsed as plain JSON.
      if (queryInfoString.contains("%22column%22")) {
        logger.info("queryInfoString 原生 = {}", queryInfoString);
        try {
          queryInfoString = URLDecoder.decode(queryInfoString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          throw new JeecgBootException(e);
        }
        logger.info("queryInfoString 解码 = {}", queryInfoString);
      }
      JSONArray sortItemArr = JSONArray.parseArray(queryInfoString);
      for (Object sortItemObj : sortItemArr) {
        JSONObject jsonObject = (JSONObject)sortItemObj;
        String orderColumn = jsonObject.getString("column");
        // Array entries with an empty column are skipped. Entries are added in array order.
        if(oConvertUtils.isNotEmpty(orderColumn)) {
          if ("desc".equals(jsonObject.getString("order"))) {
            OrderItem orderItem = OrderItem.desc(orderColumn);
            orderItems.add(orderItem);
          } else {
            OrderItem orderItem = OrderItem.asc(orderColumn);
            orderItems.add(orderItem);
          }
        }
      }
    }
    return orderItems;
  }

  /**
   * 获取可用于关键字查询的字段
   * @return
   */
  public static List<FieldOption> collectFieldOptions(DesignForm designForm) {
    // Collects keyword-searchable widgets from the form's design JSON. A form without design JSON
    // gives an empty list.
    String designJson = designForm.getDesformDesignJson();
    List<FieldOption> options = new ArrayList<>();
    if (oConvertUtils.isNotEmpty(designJson)) {
      JSONObject desformDesignJsonObj = JSON.parseObject(designJson);
      collectFieldOptionsRecursive(options,desformDesignJsonObj);
    }
    return options;
  }
  /**
   * 递归获取可用于“关键字查询”的字段
   * @return
   */
  private static void collectFieldOptionsRecursive(List<FieldOption> options,JSONObject desformDesignJsonObj) {
    JSONArray desformWidgetValueArr = desformDesignJsonObj.getJSONArray("list");
    // 判断是设计中 列表项 是否为空
    if(desformWidgetValueArr == null || desformWidgetValueArr.isEmpty()) {
      return;
    }
    DesformRecursiveUtils.recursive(desformWidgetValueArr,
        (type,jsonObject,parent)->{
          String widgetModel = jsonObject.getString("model");
          // TEXT widgets are collected here, but globalKeywordCriteria has no branch for that
          // type, so they add no keyword condition there.
          if (WidgetTypes.INPUT == type||
              WidgetTypes.TEXTAREA==type||WidgetTypes.TEXT==type||
              WidgetTypes.MONEY==type||WidgetTypes.INTEGER == type||WidgetTypes.NUMBER == type||
              WidgetTypes.EMAIL == type||
              WidgetTypes.PHONE == type||
              WidgetTypes.AUTO_NUMBER==type) {
            options.add(new FieldOption(widgetModel, type.getType()));
          }
        });
  }

  /**
   * 添加排序，避免表格中配置了排序字段，而排序参数中未指定
   * @param page
   * @param orders
   */
  public static void addPageOrders(Page page, List<OrderItem> orders) {
    // A null page is left untouched. orders must not be null, because it is iterated directly.
    if (page==null)
      return;
    List<OrderItem> pageOderItems = page.orders();
    for (OrderItem order : orders) {
      String orderCol = order.getColumn();
      boolean isOrder = true;
      // Orders are matched by column only, so a column already in the page keeps the page's
      // direction. For example, a page with name asc and orders [name desc, age asc] gains only
      // age asc.
      for (OrderItem pageOder : pageOderItems) {
        if (pageOder.getColumn().equals(orderCol)) {
          isOrder =false;
          break;
        }
      }
      if (isOrder) page.addOrder(order);
    }
  }
}

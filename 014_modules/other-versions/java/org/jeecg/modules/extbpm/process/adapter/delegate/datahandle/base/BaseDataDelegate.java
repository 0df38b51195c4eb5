/*
 * Base helper for Flowable service-task delegates that add, query and filter low-code form records
 * for a workflow node. init must run first: it binds the instance to the current execution, loads
 * the process and node records, and parses the node's JSON config into childAttr, which almost
 * every other method reads. Query methods build a DesformSuperQuery from that config and resolve
 * each condition's value from system values, process variables or other nodes' form data. They
 * then page through the form service or filter records cached in Redis. Ids produced by earlier
 * nodes travel through process variables named "flow:task:get_data:{instance}:{node}" or
 * "flow:task:form_data:{instance}:{node}". The no-data and error paths stop the process instance
 * and send system messages.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base;

import cn.hutool.core.util.ArrayUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtil;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.Gateway;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.enums.MessageTypeEnum;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.lowapp.model.FunExpression;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryCondition;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.UserAccountInfo;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.condition.ConditionUtil;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DateRangeUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.jeecg.modules.minides.constants.FlowConstants;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.SystemDateRangeEnums;
import org.jeecg.modules.minides.enums.SystemVariableEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.function.util.FunctionUtil;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseDataDelegate {
    private static final Logger log = LoggerFactory.getLogger(BaseDataDelegate.class);
    /**
     * Execution-bound state: init overwrites these fields for the execution it is given, so they
     * always describe the last execution passed to init.
     */
    public String processInstanceId;
    public String processKey;
    public String processId;
    public ExtActProcess extActProcess;
    public String activityId;
    public String executeId;
    /**
     * "0" makes records inserted by executeFormOneDataAdd carry triggerProcess=false; any other
     * value leaves the service default in place.
     */
    public String triggerOtherProcess;
    public ExtActProcessNodeDeployment extActProcessNode;
    /**
     * Node configuration parsed from the node deployment's nodeConfigJson; stays null when init
     * finds no process, no node record or an empty config.
     */
    public ChildAttr childAttr;
    public String deploymentId;
    public DelegateExecution delegateExecution;
    /**
     * Both helpers are looked up by bean name in init rather than injected, so they are available
     * once init has run.
     */
    public ProcessUtils processUtils;
    public MinFlowUtils minFlowUtils;
    /**
     * Field injection only takes effect when Spring creates the instance; these three fields are
     * used by the insert, query, Redis and messaging methods below.
     */
    @Autowired
    public IDesignFormDataService designFormDataService;
    @Autowired
    public RedisUtil redisUtil;
    @Autowired
    private ISysBaseAPI baseApi;


    /**
     * Lists the ids and configuration only, leaving out the execution and helper beans; init logs
     * it when it returns false.
     */
    @Override
    public String toString() {
        return "BaseDataDelegate{" +
                "processInstanceId='" + processInstanceId + '\'' +
                ", processKey='" + processKey + '\'' +
                ", processId='" + processId + '\'' +
                ", extActProcess=" + extActProcess +
                ", activityId='" + activityId + '\'' +
                ", executeId='" + executeId + '\'' +
                ", triggerOtherProcess='" + triggerOtherProcess + '\'' +
                ", extActProcessNode=" + extActProcessNode +
                ", childAttr=" + childAttr +
                ", deploymentId='" + deploymentId + '\'' +
                '}';
    }


    /**
     * Returns true only when the process record, the node deployment record and a non-empty node
     * config all exist and childAttr has been parsed. In every other case it logs the collected
     * state and returns false, leaving childAttr as it was. The cast requires Flowable's
     * ExecutionEntity implementation, since the definition key and deployment id are read from it.
     */
    public Boolean init(DelegateExecution delegateExecution) {
        ExecutionEntity executionEntity = (ExecutionEntity) delegateExecution;
        this.delegateExecution = delegateExecution;
        this.processInstanceId = delegateExecution.getProcessInstanceId();
        this.processUtils = (ProcessUtils) SpringContextUtils.getBean("processUtils");
        this.minFlowUtils = (MinFlowUtils) SpringContextUtils.getBean("minFlowUtils");

        this.processKey = executionEntity.getProcessDefinitionKey();
        this.executeId = delegateExecution.getId();
        // The process record is found by definition key and can be null, which the empty checks
        // below handle.
        this.extActProcess = processUtils.getExtActProcessByProcessKey(this.processKey);

        // defaults to "0" (do not trigger other processes)
        this.triggerOtherProcess = ObjectUtils.isEmpty(extActProcess) || ObjectUtils.isEmpty(extActProcess.getTriggerOtherProcess()) ? "0" : extActProcess.getTriggerOtherProcess();
        // The deployment id is read before the node lookup because node configs are stored per
        // deployment.
        this.deploymentId = executionEntity.getDeploymentId();

        if (ObjectUtils.isNotEmpty(extActProcess)) {
            // processId and activityId are only assigned when the process record exists; otherwise
            // they keep their previous values.
            this.processId  = extActProcess.getId();
            this.activityId  = executionEntity.getActivityId();
            // The node deployment record is keyed by process id, deployment id and activity id, so
            // the same activity can carry a different config in each deployment.
            this.extActProcessNode = processUtils.getExtActProcessNodeDeployment(processId, deploymentId, activityId);

            if (ObjectUtils.isNotEmpty(extActProcessNode)) {
                log.info("\u8282\u70b9code:{}\uff0c\u8282\u70b9\u540d\u79f0\uff1a{}", extActProcessNode.getProcessNodeCode(), extActProcessNode.getProcessNodeName());
                String nodeConfigJson = extActProcessNode.getNodeConfigJson();
                if(StringUtil.isNotEmpty(nodeConfigJson)) {
                    // The node config JSON is mapped onto ChildAttr; from here on queries, limits,
                    // sorting and no-data handling read it.
                    childAttr = JSON.parseObject(nodeConfigJson, ChildAttr.class);
                    return true;
                }
            }
        }
        // Fallback path: reached when any of the lookups above came back empty.
        log.info(" BaseDataDelegate \u521d\u59cb\u5316\u53c2\u6570\uff1a " + this.toString());
        return false;
    }

    /**
     * Inserts a single form record built from the node's form model and stores its id
     * in a process variable.
     */
    public void executeFormOneDataAdd(String variableKey) {
        // Does nothing when childAttr is null or formTableCode is empty. The form model is a JSON
        // object whose values may be variable descriptors, which are resolved before the insert.
        if (ObjectUtils.isNotEmpty(childAttr)) {
            String formModel = childAttr.getFormModel();
            String formTableCode = childAttr.getFormTableCode();
            if (StringUtil.isNotEmpty(formTableCode)) {
                DesignFormData designFormData = new DesignFormData();
                designFormData.setDesformCode(formTableCode);
                JSONObject formObject = JSON.parseObject(formModel);
                // A null record means form-field descriptors resolve from process variables, the
                // start form or other nodes' data rather than from a given record.
                this.replaceVariable(formObject, null);
                designFormData.setDesformData(formObject);

                // Only the exact string "0" disables triggering.
                if ("0".equals(triggerOtherProcess)) {
                    designFormData.setTriggerProcess(false);
                }
                // Link-field expressions run after variable replacement, so they see resolved
                // values.
                this.setLinkFieldValue(designFormData);
                // Sub-table rows are handled by the service before the main record is added.
                designFormDataService.handlerSubTableDataByBatchInsert(designFormData);
                Result result = designFormDataService.addOne(designFormData);
                log.info("---------\u3010\u6d41\u7a0b\u6570\u636e\u8282\u70b9# \u6dfb\u52a0\u8bb0\u5f55\u3011---\u6267\u884c\u5355\u6761\u6570\u636e\u63d2\u5165\u64cd\u4f5c\uff0cformTableCode={}\uff0cdesignFormData= {}", formTableCode,
                        designFormData.toString());
                // On failure nothing is stored in the process variables and no exception is
                // raised.
                if (result.isSuccess()) {
                    // The success result is read as a JSONObject carrying the new record id under
                    // "dataId".
                    JSONObject resultObj = (JSONObject) result.getResult();
                    String variableName = null;
                    // variableKey is a MessageFormat pattern with {0} as the process instance id
                    // and {1} as the activity id. Example: noDataExecute passes
                    // "flow:task:get_data:{0}:{1}", so instance "p1" and activity "a1" give
                    // "flow:task:get_data:p1:a1", the key getFormFieldValue reads for search and
                    // getMore nodes.
                    if (oConvertUtils.isNotEmpty(variableKey)) {
                        variableName = MessageFormat.format(variableKey, processInstanceId, activityId);
                    } else {
                        // The default key "flow:task:form_data:p1:a1" is the one getFormFieldValue
                        // reads for plus nodes.
                        variableName = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, activityId);
                    }
                    String dataId = resultObj.getString("dataId");
                    // Later nodes locate the inserted record through this process variable.
                    delegateExecution.setVariable(variableName, dataId);
                    log.info("---------\u3010\u6d41\u7a0b\u6570\u636e\u8282\u70b9# \u6dfb\u52a0\u8bb0\u5f55\u3011---\u5c06\u6dfb\u52a0\u7684\u5355\u6761\u6570\u636eid\u5b58\u50a8\u5230\u6d41\u7a0b\u53d8\u91cf\u4e2d\uff0cprocessVariableKey= {}\uff0cdataId= {}", variableName, dataId);
                }
            }
        }
    }

    /**
     * Evaluates the link-field expressions and writes their values into the form data.
     */
    public void setLinkFieldValue(DesignFormData designFormData) {
        // The service returns one expression per link field. Each is evaluated and its result
        // written back into the form data; expressions that yield null are skipped.
        List<FunExpression> funExpressionList = designFormDataService.handlerLinkFieldValue(designFormData, null);
        if (funExpressionList != null && funExpressionList.size() > 0) {
            for (FunExpression expressionVo : funExpressionList) {
                Object val = FunctionUtil.getExpressionNumVal(expressionVo.getExpression(), expressionVo.getEnv());
                if (val == null) {
                    continue;
                }
                String field = expressionVo.getField();
                // Numeric results are stored as doubles, other results as strings. Example:
                // BigDecimal 12.50 is stored as 12.5.
                if (val instanceof BigDecimal) {
                    designFormData.getDesformData().put(field, ((BigDecimal) val).doubleValue());
                } else {
                    designFormData.getDesformData().put(field, val.toString());
                }
            }
        }
    }

    /**
     * Builds the super query from the node's search field group and resolves variable values.
     */
    public DesformSuperQuery initFormSuperQuery() {
        // Requires childAttr to be set. Each item's value may be a JSON descriptor that is
        // resolved through initItemVal; plain strings are kept as typed.
        String searchFieldGroup = childAttr.getSearchFieldGroup();
        DesformSuperQuery designSuperQuery = minFlowUtils.buildSuperQuery(searchFieldGroup);
        // A missing match type defaults to AND, the seed that filterRecords relies on.
        designSuperQuery.setMatchType(ObjectUtils.isEmpty(designSuperQuery.getMatchType()) ? MatchTypeEnum.AND : designSuperQuery.getMatchType());
        if (ObjectUtils.isNotEmpty(designSuperQuery)) {
            List<SuperQueryItem> queryItems = designSuperQuery.getQueryItems();
            if (ObjectUtils.isNotEmpty(queryItems)) {
                for (SuperQueryItem item : queryItems) {
                    try {
                        // Non-JSON values make the parse throw and jump to the catch, so a literal
                        // value stays as the item value.
                        JSONObject valObject = JSONObject.parseObject(item.getVal());
                        // For RANGE items the begin and end descriptors are resolved separately
                        // into their own slots, and val is rebuilt from them below.
                        if (QueryRuleEnum.RANGE == item.getRule()) {
                            String beginValStr = item.getBeginVal();
                            if (oConvertUtils.isNotEmpty(beginValStr)) {
                                JSONObject jsonObject = JSONObject.parseObject(beginValStr);
                                this.initItemVal(jsonObject, item, "beginVal");
                            }

                            String endValStr = item.getEndVal();
                            if (oConvertUtils.isNotEmpty(endValStr)) {
                                JSONObject jsonObject = JSONObject.parseObject(endValStr);
                                this.initItemVal(jsonObject, item, "endVal");
                            }
                        } else {
                            // Every other rule resolves into val; the empty type string selects
                            // that slot.
                            this.initItemVal(valObject, item, "");
                        }
                    } catch (Exception e) {
                        // Reached for literal values that are not JSON; the literal is kept
                        // unchanged.
                        log.info("\u503c\u7c7b\u578b\u4e3aString");
                    }

                    // range values are merged into "begin,end"
                    String beginVal = item.getBeginVal();
                    String endVal = item.getEndVal();
                    // Applies to any item with a begin or end value, including ranges filled by
                    // DateRangeUtils. Example: begin "10" and no end gives "10,"; no begin and end
                    // "20" gives ",20".
                    if (oConvertUtils.isNotEmpty(beginVal) || oConvertUtils.isNotEmpty(endVal)) {
                        String merge = "";
                        if (oConvertUtils.isNotEmpty(beginVal)) {
                            merge += beginVal;
                        }
                        merge += ",";
                        if (oConvertUtils.isNotEmpty(endVal)) {
                            merge += endVal;
                        }
                        item.setVal(merge);
                    }
                }
            }
        }
        return designSuperQuery;
    }

    /**
     * Resolves a query item value (system, process variable or form field) into the given slot.
     */
    public void initItemVal(JSONObject jsonObject, SuperQueryItem item, String type) {
        // An empty descriptor leaves the item untouched. type selects the slot that is written:
        // "beginVal", "endVal", or val for anything else.
        if (ObjectUtils.isNotEmpty(jsonObject)) {
            String formNodeType = jsonObject.getString("formNodeType");
            if (formNodeType.equals("system")) {
                String systemValue = jsonObject.getString("variableValue");
                // System date-range names are handed to DateRangeUtils, which fills the item
                // itself, so type is not consulted.
                if (SystemDateRangeEnums.exist(systemValue)) {
                    DateRangeUtils.applyDateRange(systemValue, item);
                    return;
                }
                Object systemValueRes = this.getSystemVariableValue(jsonObject);
                // An empty system value leaves the slot as it was, unlike the variable branch,
                // which writes an empty string.
                if (ObjectUtils.isNotEmpty(systemValueRes)) {
                    if ("beginVal".equals(type)) {
                        item.setBeginVal(systemValueRes.toString());
                    } else if ("endVal".equals(type)) {
                        item.setEndVal(systemValueRes.toString());
                    } else {
                        item.setVal(systemValueRes.toString());
                    }
                }
            } else if (formNodeType.equals("variable")) {
                String variableValue = jsonObject.getString("variableValue");
                // Reads the process variable named by variableValue; a missing or empty variable
                // becomes "".
                Object res = delegateExecution.getVariable(variableValue);
                String val = "";
                if (ObjectUtils.isNotEmpty(res)) {
                    val = res.toString();
                }
                if ("beginVal".equals(type)) {
                    item.setBeginVal(val);
                } else if ("endVal".equals(type)) {
                    item.setEndVal(val);
                } else {
                    item.setVal(val);
                }
            } else {
                // Every other node type reads a field of a form record through getFormFieldValue,
                // without a current record.
                Object fieldValue = this.getFormFieldValue(jsonObject, null);
                if (ObjectUtils.isNotEmpty(fieldValue)) {
                    // Arrays are joined into val whatever slot was requested. Example: ["a","b"]
                    // becomes "a,b".
                    if (fieldValue instanceof JSONArray) {
                        item.setVal(StringUtils.join((JSONArray) fieldValue, ","));
                    } else if ("beginVal".equals(type)) {
                        item.setBeginVal(fieldValue.toString());
                    } else if ("endVal".equals(type)) {
                        item.setEndVal(fieldValue.toString());
                    } else {
                        item.setVal(fieldValue.toString());
                    }
                } else {
                    // No field value clears the requested slot to "".
                    if ("beginVal".equals(type)) {
                        item.setBeginVal("");
                    } else if ("endVal".equals(type)) {
                        item.setEndVal("");
                    } else {
                        item.setVal("");
                    }
                }
            }
        }
    }


    /**
     * Pages the configured form table through the super query, limited to the given ids. Returns
     * null when childAttr or formTableCode is missing.
     */
    public List<DesignFormData> queryOneFromMultiDataNode(List<String> idList) {
        if (ObjectUtils.isNotEmpty(childAttr)) {
            String formTableCode = childAttr.getFormTableCode();
            if (oConvertUtils.isNotEmpty(formTableCode)) {
                DesformSuperQuery designSuperQuery = this.initFormSuperQuery();
                // The id list narrows the query to records already picked by an earlier step.
                designSuperQuery.setIdList(idList);

                Boolean ignoreSortRule = childAttr.getIgnoreSortRule();
                Page<DesignFormData> page = new Page<DesignFormData>();
                // A null ignoreSortRule counts as false. With ignoreSortRule true no order is set
                // at all, unlike queryFormDataBySuperQuery.
                if (ignoreSortRule == null || ignoreSortRule.equals(false)) {
                    String sortField = childAttr.getSortField();
                    // Without a sort field the newest update_time comes first.
                    if (oConvertUtils.isEmpty(sortField)) {
                        page.setOrders(getQueryOrderByUpdateTime());
                    } else {
                        page.setOrders(getQueryConditionOrders(sortField, childAttr.getSortType()));
                    }
                }

                // default limit of 100 records
                Long limitNum = ObjectUtils.isEmpty(childAttr.getLimitNum()) ? 100L : childAttr.getLimitNum().longValue();
                // limitNum is never null here, so the page size is always set. Example: limitNum 5
                // returns at most the first 5 records of the first page.
                if (ObjectUtils.isNotEmpty(limitNum)) {
                    page.setSize(limitNum);
                }
                Result result = designFormDataService.pageList(formTableCode, page, designSuperQuery);
                // The service result is cast to a page, and only that page's records are returned.
                IPage<DesignFormData> pageList = (IPage<DesignFormData>) result.getResult();
                return pageList.getRecords();
            }
        }
        return null;
    }

    /**
     * Same query as queryOneFromMultiDataNode without an id list. Here an ignored or missing sort
     * rule falls back to update_time descending instead of leaving the order unset.
     */
    public List<DesignFormData> queryFormDataBySuperQuery() {
        if (ObjectUtils.isNotEmpty(childAttr)) {
            String formTableCode = childAttr.getFormTableCode();
            if (StringUtil.isNotEmpty(formTableCode)) {
                DesformSuperQuery designSuperQuery = this.initFormSuperQuery();
                Page<DesignFormData> page = new Page<DesignFormData>();
                String sortField = childAttr.getSortField();
                String sortType = childAttr.getSortType();
                Boolean ignoreSortRule = childAttr.getIgnoreSortRule();
                // Mirrors the static getQueryConditionOrders(ChildAttr).
                if (StringUtil.isNotEmpty(sortField) && !Boolean.TRUE.equals(ignoreSortRule)) {
                    page.setOrders(getQueryConditionOrders(sortField, sortType));
                } else {
                    page.setOrders(getQueryOrderByUpdateTime());
                }

                Long limitNum = ObjectUtils.isEmpty(childAttr.getLimitNum()) ? 100L : childAttr.getLimitNum().longValue();
                if (ObjectUtils.isNotEmpty(limitNum)) {
                    page.setSize(limitNum);
                }
                Result result = designFormDataService.pageList(formTableCode, page, designSuperQuery);
                IPage<DesignFormData> pageList = (IPage<DesignFormData>) result.getResult();
                return pageList.getRecords();
            }
        }
        return null;
    }


    /**
     * Any sortType other than exactly "desc" sorts ascending, including null or "DESC".
     */
    public static List<OrderItem> getQueryConditionOrders(String groupField, String sortType) {
        List<OrderItem> records = new ArrayList<>();
        if ("desc".equals(sortType)) {
            records.add(OrderItem.desc(groupField));
        } else {
            records.add(OrderItem.asc(groupField));
        }
        return records;
    }

    /**
     * Sorts on the update_time column, newest first.
     */
    public static List<OrderItem> getQueryOrderByUpdateTime() {
        List<OrderItem> records = new ArrayList<>();
        records.add(OrderItem.desc("update_time"));
        return records;
    }

    /**
     * Static variant for callers that only hold a ChildAttr: the configured sort field unless
     * ignoreSortRule is true, otherwise update_time descending.
     */
    public static List<OrderItem> getQueryConditionOrders(ChildAttr childAttr) {
        String sortField = childAttr.getSortField();
        String sortType = childAttr.getSortType();
        Boolean ignoreSortRule = childAttr.getIgnoreSortRule();
        if (StringUtil.isNotEmpty(sortField) && !Boolean.TRUE.equals(ignoreSortRule)) {
            return BaseDataDelegate.getQueryConditionOrders(sortField, sortType);
        } else {
            return BaseDataDelegate.getQueryOrderByUpdateTime();
        }
    }


    /**
     * Loads the records cached in redis under the key held by the given process variable,
     * then limits, sorts and filters them.
     */
    public List<DesignFormData> queryRedisData(String variableKey) {
        // variableKey names a process variable whose value is the Redis key. The cached value is
        // cast to a list of form records. Returns null when the variable is unset or the cache is
        // missing or empty.
        String redisCacheKey = (String) delegateExecution.getVariable(variableKey, String.class);
        if (StringUtil.isNotEmpty(redisCacheKey)) {
            List<DesignFormData> records = (List<DesignFormData>) redisUtil.get(redisCacheKey);
            if (ObjectUtils.isNotEmpty(records)) {
                // The limit is applied before sorting, so only the first limitNum cached entries
                // are reordered. Example: 150 cached records and limit 100 keep entries 0 to 99,
                // then sort those.
                Long limitNum = ObjectUtils.isEmpty(childAttr.getLimitNum()) ? 100L : childAttr.getLimitNum().longValue();
                if (records.size() > limitNum.intValue()) {
                    // subList is a view of the cached list, and the sort below writes through to
                    // it.
                    records = records.subList(0, limitNum.intValue());
                }
                String sortType = childAttr.getSortType();
                String sortField = childAttr.getSortField();
                if (StringUtil.isNotEmpty(sortField)) {
                    // Values are compared as strings, so ordering is lexicographic: "9" sorts
                    // after "10". Trace for desc with o1 "b" and o2 "a": date1 "a" compareTo date2
                    // "b" is negative, so "b" comes first. A record missing the field is placed
                    // after one that has it, in both directions.
                    records.sort((o1, o2) -> {
                        String date1 = o2.getDesformData().getString(sortField);
                        String date2 = o1.getDesformData().getString(sortField);
                        if (StringUtil.isNotEmpty(date1) && StringUtil.isNotEmpty(date2)) {
                            if ("desc".equals(sortType)) {
                                return date1.compareTo(date2);
                            } else {
                                return date2.compareTo(date1);
                            }
                        }
                        if (StringUtil.isNotEmpty(date1)) {
                            return 1;
                        }
                        if (StringUtil.isNotEmpty(date2)) {
                            return -1;
                        }
                        return 0;
                    });
                }
                // The Redis records are filtered by the node's search conditions after limiting
                // and sorting.
                return filterRecords(records);
            }
        }
        return null;
    }

    public List<DesignFormData> filterRecords(List<DesignFormData> designFormDataList) {
        // Without a search field group the list is returned unchanged.
        if (oConvertUtils.isEmpty(childAttr.getSearchFieldGroup())) {
            return designFormDataList;
        }
        List<DesignFormData> records = new ArrayList<>();
        // The query is rebuilt on every call, so variable-based values reflect the execution's
        // current state.
        DesformSuperQuery designSuperQuery = this.initFormSuperQuery();
        MatchTypeEnum matchTypeEnum = designSuperQuery.getMatchType();
        List<SuperQueryItem> queryItems = designSuperQuery.getQueryItems();
        if (queryItems != null && queryItems.size() != 0) {
            Class conditionUtilClazz = ConditionUtil.class;
            for (DesignFormData designFormData : designFormDataList) {
                JSONObject formData = designFormData.getDesformData();
                // The seed is true for AND and false for OR, so under OR a record with no matching
                // item is dropped.
                boolean result = MatchTypeEnum.AND.equals(matchTypeEnum);

                for (SuperQueryItem superQueryItem : queryItems) {
                    Object fieldVal = formData.get(superQueryItem.getField());
                    String queryItemVal = superQueryItem.getVal();
                    QueryRuleEnum ruleEnum = superQueryItem.getRule();
                    // the rule's condition name maps to a static ConditionUtil method
                    String methodName = oConvertUtils.camelName(ruleEnum.getCondition());
                    try {
                        log.info("-------\u4ece\u591a\u6761\u8bb0\u5f55\u83b7\u53d6\u5355\u6761\u8bb0\u5f55 redis\u4e2d\u8fc7\u6ee4\u6570\u636e\uff0c\u8c03\u7528\u65b9\u6cd5ConditionUtil.{},\u65b9\u6cd5\u53c2\u6570\uff1a[{}], [{}]------", methodName, fieldVal, queryItemVal);
                        // The condition method must be a public static ConditionUtil method taking
                        // (Object, String); it is invoked with a null receiver.
                        Method m = conditionUtilClazz.getMethod(methodName, Object.class, String.class);
                        Boolean invoke = (Boolean) m.invoke(null, fieldVal, queryItemVal);
                        // AND stops at the first mismatch, OR stops at the first match
                        if (MatchTypeEnum.AND.equals(matchTypeEnum)) {
                            // Example for AND with items [true, false, x]: after the first item
                            // result stays true and the loop continues; the second makes it false
                            // and the break below skips x.
                            result = invoke && result;
                            if (result) {
                                continue;
                            }
                        } else {
                            result = invoke || result;
                            if (!result) {
                                continue;
                            }
                        }
                    } catch (NoSuchMethodException e) {
                        // Reflection failures only print the trace and move to the next item,
                        // leaving result unchanged. Example: under AND, a record whose only item
                        // names an unknown method is kept.
                        e.printStackTrace();
                        continue;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        continue;
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        continue;
                    }
                    break;
                }
                if (result) {
                    records.add(designFormData);
                }
            }
            // Empty query items return the input list itself.
            return records;
        }
        return designFormDataList;
    }


    /**
     * Replaces the variable descriptors in the form data with their resolved values.
     */
    public void replaceVariable(JSONObject formDataObject, DesignFormData designFormData) {
        // Mutates formDataObject in place. Only JSONObject-valued entries are treated as
        // descriptors; plain values are kept. Checks run in order: template text, system value,
        // process variable, then form field.
        if (ObjectUtils.isNotEmpty(formDataObject)) {
            // put only replaces values of keys already present, so iterating the entry set
            // continues.
            Set<Map.Entry<String, Object>> entries = formDataObject.entrySet();
            for (Map.Entry entry : entries) {
                Object fieldValObject = entry.getValue();
                String fieldKey = (String) entry.getKey();
                if (fieldValObject instanceof JSONObject) {
                    JSONObject sourceNodeVal = (JSONObject) fieldValObject;
                    if (ObjectUtils.isNotEmpty(sourceNodeVal)) {

                        // A descriptor with funText is a template that mixes several fields;
                        // getComplexValText fills its placeholders.
                        if (oConvertUtils.isNotEmpty(sourceNodeVal.getString("funText"))) {
                            String fieldVal = this.getComplexValText(sourceNodeVal, designFormData);
                            log.info("\u8ba1\u7b97\u53ef\u62fc\u63a5\u591a\u5b57\u6bb5\u8f93\u5165\u6846\u8868\u8fbe\u5f0f\u7684\u503c\uff0cfieldKey={}\uff0cComplexValText fieldVal:{}", fieldKey, fieldVal);
                            formDataObject.put(fieldKey, fieldVal);
                            continue;
                        }

                        String formNodeType = sourceNodeVal.getString("formNodeType");
                        String variableValue = sourceNodeVal.getString("variableValue");
                        if ("system".equals(formNodeType)) {
                            formDataObject.put(fieldKey, this.getSystemVariableValue(sourceNodeVal));
                        } else if ("variable".equals(formNodeType) || WorkFlowGlobals.APPLY_USER_ID.equals(variableValue)) {
                            formDataObject.put(fieldKey, delegateExecution.getVariable(variableValue));
                        } else {
                            Object obj = this.getFormFieldValue(sourceNodeVal, designFormData);
                            String fieldType = sourceNodeVal.getString("fieldType");
                            // Link-record fields are always stored as arrays. Example: a single
                            // value "id1" becomes ["id1"], and a null result becomes [null].
                            if (ObjectUtils.isNotEmpty(fieldType) && fieldType.equals("link-record")) {
                                if (obj instanceof JSONArray) {
                                    formDataObject.put(fieldKey, obj);
                                } else {
                                    JSONArray array = new JSONArray();
                                    array.add(obj);
                                    formDataObject.put(fieldKey, array);
                                }
                            } else {
                                formDataObject.put(fieldKey, obj);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Raw field value without preferring dictionary text.
     */
    public Object getFormFieldValue(JSONObject jsonObject, DesignFormData record) {
        return this.getFormFieldValue(jsonObject, record, false);
    }

    /**
     * Resolves the value of a form field referenced by a node descriptor.
     */
    public Object getFormFieldValue(JSONObject jsonObject, DesignFormData record,
            boolean getDictText) {
        // formNodeType selects the source. The branches below run in order and the first that
        // returns wins; otherwise designFormData is taken from the given record or loaded by node
        // type, and variableValue is read from it. Returns null when formNodeType is empty or
        // nothing is found.
        String formNodeId = jsonObject.getString("formNodeId");
        String formNodeType = jsonObject.getString("formNodeType");
        String formTableCode = jsonObject.getString("formTableCode");
        String variableValue = jsonObject.getString("variableValue");
        if (StringUtil.isNotEmpty(formNodeType)) {
            // A function node with a stored value returns that value's string form here, before
            // any record lookup.
            if (FormTableTypeEnums.function.name().equals(formNodeType)) {
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                Object fieldValObject = delegateExecution.getVariable(processVariableKey);
                if (fieldValObject != null) {
                    return fieldValObject.toString();
                }
            }

            DesignFormData designFormData = null;
            // The passed record is reused only when its desformCode equals formTableCode or equals
            // the getMoreUserDeptRole type name.
            if (ObjectUtils.isNotEmpty(record)) {
                String designFormCode = record.getDesformCode();
                if (formTableCode.equals(designFormCode) || FormTableTypeEnums.getMoreUserDeptRole.name().equals(designFormCode)) {
                    designFormData = record;
                }
            }
            // The process variable holds a whole JSONObject, and variableValue is the key read
            // from it. An empty variable falls through to the later checks.
            if (FormTableTypeEnums.getUserDeptRole.name().equals(formNodeType)) {
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                JSONObject fieldValObject = (JSONObject) delegateExecution.getVariable(processVariableKey, JSONObject.class);
                if (ObjectUtils.isNotEmpty(fieldValObject)) {
                    return fieldValObject.get(variableValue);
                }
            }

            // The variable holds a single id, and formTableCode picks the system lookup: sys_user,
            // sys_depart or sys_role, compared case-insensitively. Other codes leave
            // designFormData null.
            if (FormTableTypeEnums.getMoreUserDeptRole.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = (String) delegateExecution.getVariable(processVariableKey, String.class);
                if (oConvertUtils.isNotEmpty(dataId)) {
                    if ("sys_user".equalsIgnoreCase(formTableCode)) {
                        JSONObject obj = baseApi.queryUserById(dataId);
                        if (obj != null) {
                            // For the "depart" field the user object gains a "depart" array of the
                            // user's department ids, looked up by username.
                            if("depart".equals(variableValue)) {
                                String username = obj.getString("username");
                                List<String> departIds = baseApi.getDepartIdsByUsername(username);
                                if (departIds != null && departIds.size() > 0) {
                                    obj.put("depart", oConvertUtils.list2JSONArray(departIds));
                                }
                            }
                            designFormData = new DesignFormData();
                            designFormData.setDesformData(obj);
                        }
                    } else if ("sys_depart".equalsIgnoreCase(formTableCode)) {
                        // Only the first department returned is used.
                        List<JSONObject> depList = baseApi.queryDepartsByIds(dataId);
                        if (depList != null && depList.size() > 0) {
                            designFormData = new DesignFormData();
                            designFormData.setDesformData(depList.get(0));
                        }
                    } else if ("sys_role".equalsIgnoreCase(formTableCode)) {
                        // Roles are fetched through a super query with a single id EQ condition.
                        // The condition list is serialized to JSON and URL-encoded as UTF-8 before
                        // the call.
                        List<QueryCondition> conditions = new ArrayList<>();
                        conditions.add(new QueryCondition("id", "input", null, QueryRuleEnum.EQ.getValue(), dataId));
                        try {
                            String superQueryConditionEncode = URLEncoder.encode(JSONObject.toJSONString(conditions), "UTF-8");
                            List<JSONObject> depJsons = baseApi.queryRoleBySuperQuery(superQueryConditionEncode, "and");
                            if (depJsons != null && depJsons.size() > 0) {
                                designFormData = new DesignFormData();
                                designFormData.setDesformData(depJsons.get(0));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The user id is taken from the WorkFlowGlobals.BPM_DATA_ID variable, and the field is
            // read directly from the returned user object.
            if (FormTableTypeEnums.userEvent.name().equals(formNodeType)) {
                String processVariableKey = WorkFlowGlobals.BPM_DATA_ID;
                String applyUserId = (String) delegateExecution.getVariable(processVariableKey, String.class);
                JSONObject obj = baseApi.queryUserById(applyUserId);
                if (ObjectUtils.isNotEmpty(obj)) {
                    return obj.get(variableValue);
                }
            }

            // Table nodes read the record that started the process, or the deleted-data snapshot.
            if (FormTableTypeEnums.table.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                designFormData = this.getStartDesFormData(formTableCode);
            }

            // The search node's record id is stored under the get_data key and loaded with
            // dictionary text.
            if (FormTableTypeEnums.search.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = (String) delegateExecution.getVariable(processVariableKey, String.class);
                designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
            }

            // Plus nodes use the form_data key, which is the default key executeFormOneDataAdd
            // writes.
            if (FormTableTypeEnums.plus.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                String processVariableKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = (String) delegateExecution.getVariable(processVariableKey, String.class);
                designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
            }


            if (FormTableTypeEnums.getMore.name().equals(formNodeType) && ObjectUtils.isEmpty(designFormData)) {
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = (String) delegateExecution.getVariable(processVariableKey, String.class);

                // prefer the records cached in redis, fall back to loading by id
                List<DesignFormData> designFormDataList = this.queryRedisData(processVariableKey);
                if (designFormDataList != null && designFormDataList.size() > 0) {
                    designFormData = designFormDataList.get(0);
                } else {
                    designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
                }
            }

            if (FormTableTypeEnums.function.name().equals(formNodeType)) {
                String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                Object fieldValObject = delegateExecution.getVariable(processVariableKey);
                if (fieldValObject != null) {
                    return new BigDecimal(fieldValObject.toString());
                }
            }


            // With getDictText set, the "<field>_dictText" entry is preferred when present.
            // Example: variableValue "sex" returns "sex_dictText" if that key exists, else "sex".
            if (ObjectUtils.isNotEmpty(designFormData)) {
                JSONObject formData = designFormData.getDesformData();
                if (getDictText) {
                    String dictTextKey = variableValue + "_dictText";
                    if (formData.containsKey(dictTextKey)) {
                        return formData.get(dictTextKey);
                    } else {
                        return formData.get(variableValue);
                    }
                } else {
                    return formData.get(variableValue);
                }
            }
        }
        return null;
    }

    /**
     * Returns true when fromItemVal satisfies rule against queryItemVal. An empty fromItemVal only
     * matches EMPTY. Any rule without a matching case returns false.
     */
    private boolean compareRuleValue(Object queryItemVal, Object fromItemVal, String fromItemType,
            QueryRuleEnum rule) {
        if (ObjectUtils.isNotEmpty(fromItemVal)) {
            if (QueryRuleEnum.EQ.equals(rule)) {
                // Equality also accepts a string form match. Example: Integer 5 equals query "5".
                if (fromItemVal.equals(queryItemVal) || fromItemVal.toString().equals(queryItemVal)) {
                    return true;
                }
            }
            if (QueryRuleEnum.NE.equals(rule)) {
                if (!(fromItemVal.equals(queryItemVal) || fromItemVal.toString().equals(queryItemVal))) {
                    return true;
                }
            }
            if (QueryRuleEnum.LIKE.equals(rule)) {
                if (ObjectUtils.isNotEmpty(queryItemVal) && fromItemVal.toString().indexOf(queryItemVal.toString()) != -1) {
                    return true;
                }
            }
            if (QueryRuleEnum.LEFT_LIKE.equals(rule)) {
                // LEFT_LIKE matches a suffix and RIGHT_LIKE matches a prefix.
                if (ObjectUtils.isNotEmpty(queryItemVal) && fromItemVal.toString().endsWith(queryItemVal.toString())) {
                    return true;
                }
            }
            if (QueryRuleEnum.RIGHT_LIKE.equals(rule)) {
                if (ObjectUtils.isNotEmpty(queryItemVal) && fromItemVal.toString().startsWith(queryItemVal.toString())) {
                    return true;
                }
            }
            if (QueryRuleEnum.IN.equals(rule)) {
                if (ObjectUtils.isNotEmpty(queryItemVal)) {
                    // The query text is split on commas. Arrays are checked element-wise; a scalar
                    // falls back to substring containment in the whole query text. Example: "b"
                    // against "a,b" is true.
                    String[] queryItemVals = queryItemVal.toString().split(",");
                    if (fromItemVal instanceof String[] || fromItemVal instanceof Array) {
                        return oConvertUtils.isArrayIn((String[]) fromItemVal, queryItemVals);
                    } else if (fromItemVal instanceof JSONArray) {
                        return oConvertUtils.isJsonArrayIn((JSONArray) fromItemVal, queryItemVals);
                    } else if (queryItemVal.toString().contains(fromItemVal.toString())) {
                        return true;
                    }
                }
            }

            // NOT_EMPTY holds whenever fromItemVal is non-empty, since the empty case is handled
            // in the else branch.
            if (QueryRuleEnum.NOT_EMPTY.equals(rule)) {
                return true;
            }
            if (ArrayUtil.contains(FlowConstants.numericTypes, fromItemType) && ObjectUtils.isNotEmpty(queryItemVal)) {
                // number and integer values are parsed as Integer, so decimals or non-numeric text
                // throw NumberFormatException.
                if ("number".equals(fromItemType) || "integer".equals(fromItemType)) {
                    Integer queryVal = Integer.parseInt(queryItemVal.toString());
                    Integer fromVal = Integer.parseInt(fromItemVal.toString());
                    if (QueryRuleEnum.GT.equals(rule)) {
                        return fromVal > queryVal;
                    }
                    if (QueryRuleEnum.GE.equals(rule)) {
                        return fromVal.intValue() >= queryVal.intValue();
                    }
                    if (QueryRuleEnum.LT.equals(rule)) {
                        return fromVal < queryVal;
                    }
                    if (QueryRuleEnum.LE.equals(rule)) {
                        return fromVal.intValue() <= queryVal.intValue();
                    }
                }
                if ("money".equals(fromItemType)) {
                    // Money values compare as BigDecimal, ignoring scale. Example: "10.50" against
                    // "10.5" gives compareTo 0, so GE holds and GT does not.
                    BigDecimal queryVal = new BigDecimal(queryItemVal.toString());
                    BigDecimal fromVal = new BigDecimal(fromItemVal.toString());
                    if (QueryRuleEnum.GT.equals(rule)) {
                        return fromVal.compareTo(queryVal) == 1;
                    }
                    if (QueryRuleEnum.GE.equals(rule)) {
                        return fromVal.compareTo(queryVal) >= 0;
                    }
                    if (QueryRuleEnum.LT.equals(rule)) {
                        return fromVal.compareTo(queryVal) == -1;
                    }
                    if (QueryRuleEnum.LE.equals(rule)) {
                        return fromVal.compareTo(queryVal) <= 0;
                    }
                }
            }
        } else {
            if (QueryRuleEnum.EMPTY.equals(rule)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Loads the form data that started the process, or the deleted data kept in the process variables.
     */
    public DesignFormData getStartDesFormData(String formTableCode) {
        // When a BPM_DELETE_DATA snapshot exists, it is rebuilt into a record through
        // DesignFormDataVo and formTableCode is not used. Otherwise the record with the
        // BPM_DATA_ID id is loaded with dictionary text.
        String dataId = null;
        DesignFormData designFormData = null;
        JSONObject deleteData = (JSONObject) delegateExecution.getVariable("BPM_DELETE_DATA", JSONObject.class);
        if (deleteData != null) {
            DesignFormDataVo designFormDataVo = (DesignFormDataVo) JSONObject.toJavaObject(deleteData, DesignFormDataVo.class);
            designFormData = new DesignFormData();
            BeanUtils.copyProperties(designFormDataVo, designFormData);
        } else {
            dataId = (String) delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
            designFormData = designFormDataService.getDataWithDictText(formTableCode, dataId);
        }
        return designFormData;
    }

    /**
     * Each name check is independent. Unknown names yield the empty-string default, whereas
     * getVariableValue returns null for them.
     */
    private Object getSystemVariableValue(JSONObject sourceNodeVal) {
        Object val = "";
        String systemValue = sourceNodeVal.getString("variableValue");
        if (systemValue.equals(SystemVariableEnums.nowDate.name())) {
            val = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
        }
        if (systemValue.equals(SystemVariableEnums.nowTime.name())) {
            val = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
        }
        if (systemValue.equals(SystemVariableEnums.second.name())) {
            // Epoch seconds by integer division. Example: 12345 ms gives 12.
            val = DateUtils.getDate().getTime() / 1000;
        }
        if (systemValue.equals(SystemVariableEnums.millisecond.name())) {
            val = System.currentTimeMillis();
        }

        if (systemValue.equals(SystemVariableEnums.dataSourceId.name())) {
            val = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
        }

        if (systemValue.equals(SystemVariableEnums.executeId.name())) {
            val = executeId;
        }
        return val;
    }


    /**
     * Handles the case where the query found no data: 2 adds a record, 3 ends the process
     * unless the next node is a data branch gateway.
     */
    public void noDataExecute() {
        // noDataType 2 inserts a record and stores its id under the get_data key that later search
        // and getMore nodes read. Type 3 stops the instance. Other values do nothing. The current
        // element must be a ServiceTask for the cast to succeed.
        Integer noDataType = childAttr.getNoDataType();
        if (noDataType.equals(2)) {
            this.executeFormOneDataAdd("flow:task:get_data:{0}:{1}");
        }
        if (noDataType.equals(3)) {
            ServiceTask primaryNode = (ServiceTask) delegateExecution.getCurrentFlowElement();
            // Only the first outgoing sequence flow is inspected.
            SequenceFlow flow = (SequenceFlow) primaryNode.getOutgoingFlows().get(0);
            FlowElement targetNode = flow.getTargetFlowElement();
            boolean nodeType = true;
            if (targetNode instanceof Gateway) {
                String nodeName = ((Gateway) targetNode).getName();
                // A gateway carrying this exact name keeps the process running so the gateway can
                // route the no-data case.
                if (StringUtil.isNotEmpty(nodeName) && nodeName.equals("\u6570\u636e\u5206\u652f")) {
                    nodeType = false;
                }
            }
            if (nodeType) {
                processUtils.stopProcessInstanceById(delegateExecution.getProcessInstanceId(), delegateExecution.getId());
                // After stopping, the status variable is set and the applicant is notified.
                delegateExecution.setVariable(WorkFlowGlobals.BPM_STATUS, WorkFlowGlobals.BPM_BUS_STATUS_3);
                this.sendMessage(delegateExecution);
            }
        }
    }


    /**
     * Notifies the applicant that the process ended because no data was found.
     */
    public void sendMessage(DelegateExecution delegateExecution) {
        // The API is fetched from the Spring context instead of the injected field. The node and
        // process records from init must be present to build the text.
        ISysBaseAPI baseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
        String nodeTitle = extActProcessNode.getProcessNodeName();
        String processName = extActProcess.getProcessName();
        String content = "\u4ece\u5de5\u4f5c\u8868\u83b7\u53d6,\u67e5\u627e\u7ed3\u679c\u65e0\u6570\u636e,\u5de5\u4f5c\u6d41\u3010" + processName + "\u3011,\u8282\u70b9\u3010" + nodeTitle + "\u3011";
        // The recipient is the "applyUserId" process variable; without it no message is sent.
        String applyUserId = (String) delegateExecution.getVariable("applyUserId", String.class);
        if (StringUtil.isNotEmpty(applyUserId)) {
            String title = "\u6d41\u7a0b\u7ed3\u675f\u901a\u77e5";
            MessageDTO message = new MessageDTO();
            message.setToAll(false);
            message.setToUser(applyUserId);
            message.setTitle(title);
            // Sent as a plain-text system message from "system".
            message.setType(MessageTypeEnum.XT.getType());
            message.setIsMarkdown(false);
            message.setFromUser("system");
            message.setContent(content);
            log.info("------------\u6d88\u606f\u53d1\u9001\u5bf9\u8c61:{}--------------", JSON.toJSONString(message));
            baseApi.sendTemplateMessage(message);
        }
    }

    /**
     * Template value without a current record.
     */
    public String getComplexValText(JSONObject jsonObject) {
        return getComplexValText(jsonObject, null);
    }

    /**
     * funText is the template; funContext is a JSON object mapping each placeholder key to a
     * URL-encoded variable descriptor.
     */
    public String getComplexValText(JSONObject jsonObject, DesignFormData record) {
        String funText = jsonObject.getString("funText");
        String funContextString = jsonObject.getString("funContext");

        log.info("\u8ba1\u7b97\u53ef\u62fc\u63a5\u591a\u5b57\u6bb5\u8f93\u5165\u6846\u8868\u8fbe\u5f0f\u7684\u503c\uff0cfunText:{} ,funContextString:{}", funText, funContextString);

        return getComplexValText(funText, funContextString, record);
    }


    /**
     * Replaces each {{key.field}} placeholder in the text with the value of the
     * URL-encoded variable descriptor stored under that key in the context.
     */
    public String getComplexValText(String funText, String funContextString, DesignFormData record) {
        // For each context key, the descriptor is decoded, parsed and resolved with dictionary
        // text preferred. The value replaces the key's placeholder in the text. Example:
        // "{{f1.code}}-{{f2.name}}" with f1 resolving to "A" and f2 to "B" becomes "A-B".
        JSONObject funContext = JSON.parseObject(funContextString);
        Set<String> keys = funContext.keySet();
        for (String fieldKey : keys) {
            String params = null;
            try {
                params = URLDecoder.decode(funContext.getString(fieldKey), "UTF-8");
                log.info("json\u53c2\u6570: " + params);
                JSONObject paramsObject = JSON.parseObject(params);
                MinFlowUtils.replaceCopyTableCode(paramsObject, extActProcess);
                // The plain substring check skips building a regex for keys absent from the text.
                if (funText.indexOf(fieldKey) >= 0) {
                    String regex = "\\{\\{" + fieldKey + "\\.\\w+\\}\\}";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(funText);
                    // Only the first placeholder found per key is resolved, but String.replace
                    // swaps every identical occurrence of it.
                    if (matcher.find()) {
                        String matched = matcher.group();
                        Object val = getVariableValue(paramsObject, record, true);
                        // avoid writing "null" into the text
                        if (val == null) {
                            val = "";
                        }
                        String replacement = val.toString();
                        funText = funText.replace(matched, replacement);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // A decoding failure is logged and that key's placeholder stays in the text.
                log.error("\u89e3\u6790\u53d8\u91cf\u51fa\u9519", e);
            }
        }
        return funText;
    }

    /**
     * replaceCopyTableCode is applied to params before it is read. System names follow
     * getSystemVariableValue, except that unknown names give null.
     */
    public Object getVariableValue(JSONObject params, DesignFormData record, boolean getDictText) {
        MinFlowUtils.replaceCopyTableCode(params, extActProcess);
        String type = params.getString("formNodeType");
        String variableValue = params.getString("variableValue");
        Object value = null;
        if ("system".equals(type)) {
            if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
                value = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
            }
            if (variableValue.equals(SystemVariableEnums.nowTime.name())) {
                value = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
            }

            if (variableValue.equals(SystemVariableEnums.second.name())) {
                value = DateUtils.getDate().getTime() / 1000;
            }
            if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
                value = System.currentTimeMillis();
            }
            if (variableValue.equals(SystemVariableEnums.dataSourceId.name())) {
                value = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
            }
            if (variableValue.equals(SystemVariableEnums.executeId.name())) {
                value = executeId;
            }
        } else if ("variable".equals(type)) {
            // Variables are returned as stored, without string conversion.
            value = delegateExecution.getVariable(variableValue);
        } else {
            // Every other node type reads a record field, optionally as dictionary text.
            value = this.getFormFieldValue(params, record, getDictText);
        }
        return value;
    }

    /**
     * Notifies the configured users about a node error and stops the process instance.
     * With a repeat interval set, the notice is sent at most once per interval.
     */
    public void handleException(Exception e) {
        // Needs the process and node records from init. An empty exception message is replaced by
        // a fixed placeholder text.
        String error = e.getMessage();
        if (oConvertUtils.isEmpty(error)) {
            error = "\u7a7a";
        }
        String title = "\u5de5\u4f5c\u6d41 \u201c" + extActProcess.getProcessName() + "\u201d\uff0c\u6267\u884c\u5230\u8282\u70b9 \u201c"
                + extActProcessNode.getProcessNodeName() + "\u201d\uff0c\u51fa\u73b0\u7a0b\u5e8f\u9519\u8bef\uff01";
        log.warn("\u3010\u7b80\u6d41\u3011\u7cfb\u7edf\u9519\u8bef\u901a\u77e5\uff01ERROR: {}", title + e.getMessage(), e);
        String errorNoticeUserIds = extActProcess.getErrorNoticeUserIds();
        if (oConvertUtils.isNotEmpty(errorNoticeUserIds)) {
            // errorNoticeUserIds is JSON with a "toUserIds" array. The stop below only runs inside
            // this branch, so without recipients the instance is not stopped here.
            JSONObject obj = JSONObject.parseObject(errorNoticeUserIds);
            JSONArray toUserIds = obj.getJSONArray("toUserIds");
            if (toUserIds.size() > 0) {
                String toUserNames = getErrorNodeToUsers(toUserIds);
                // The throttle key combines processKey and the node record id, so notices are
                // limited per process and node rather than per instance. Example: "leave" and "n1"
                // give "leaven1_nodeError".
                String redisKey = processKey + extActProcessNode.getId() + "_nodeError";
                log.info("redisKey:" + redisKey);
                boolean sendFlag = false;
                String errorNoticeRepeat = extActProcess.getErrorNoticeRepeat();
                long expired = 0;
                // An empty or "0" repeat setting sends every time and writes no Redis key.
                if (oConvertUtils.isEmpty(errorNoticeRepeat) || "0".equals(errorNoticeRepeat)) {
                    sendFlag = true;
                } else {
                    if (redisUtil.get(redisKey) == null) {
                        sendFlag = true;
                    }
                    // The repeat setting is in minutes and is converted to seconds. Example: "30"
                    // gives an 1800-second expiry. Non-numeric text throws NumberFormatException.
                    expired = Integer.parseInt(errorNoticeRepeat) * 60L;
                }

                if (sendFlag) {
                    MessageDTO messageDTO = new MessageDTO();
                    messageDTO.setType(MessageTypeEnum.XT.getType());
                    messageDTO.setToAll(false);
                    messageDTO.setToUser(toUserNames);
                    messageDTO.setTitle(title);
                    messageDTO.setFromUser("system");
                    messageDTO.setData(new HashMap<>());
                    messageDTO.setContent("\u9519\u8bef\u4fe1\u606f\uff1a" + error);
                    baseApi.sendTemplateMessage(messageDTO);
                    if (expired > 0) {
                        // The key is written only after a send; while it exists, later errors are
                        // only logged.
                        redisUtil.set(redisKey, 1, expired);
                    }
                } else {
                    log.error(title);
                }
                // The instance is stopped whether or not a notice went out.
                processUtils.stopProcessInstanceById(processInstanceId, executeId);
            }
        }
    }

    /**
     * Resolves entries of the form "user.x", "role.x" or "dept.x" into a comma-separated list of user names.
     */
    public String getErrorNodeToUsers(JSONArray userIds) {
        // The prefix before the first dot selects the kind. Example: ["user.u1", "role.r1",
        // "dept.d1", "plain"] adds u1 and plain directly, while r1 and d1 are expanded into users.
        // Sets drop duplicates.
        Set<String> userNameList = new HashSet<>();
        List<String> roleIdsList = new ArrayList<>();
        List<String> departIdsList = new ArrayList<>();
        Set<String> userIdsList = new HashSet<>();
        for (Object userIdObj : userIds) {
            String userId = userIdObj.toString();
            String[] split = userId.split("\\.");
            String id = split[0];
            if ("user".equals(id)) {
                userNameList.add(split[1]);
            } else if ("role".equals(id)) {
                roleIdsList.add(split[1]);
            } else if ("dept".equals(id)) {
                departIdsList.add(split[1]);
            } else {
                // Entries with an unknown prefix contribute their text before the first dot, or
                // the whole entry when it has no dot.
                userNameList.add(id);
            }
        }
        if (roleIdsList.size() > 0) {
            userIdsList.addAll(baseApi.queryUserIdsByRoleds(roleIdsList));
        }

        if (departIdsList.size() > 0) {
            userIdsList.addAll(baseApi.queryUserIdsByDeptIds(departIdsList));
        }

        if (userIdsList.size() > 0) {
            String[] userArr = new String[userIdsList.size()];
            // Role and department members are collected as ids and converted to usernames in one
            // lookup.
            List<UserAccountInfo> userAccountInfoList = baseApi.queryAllUserByIds(userIdsList.toArray(userArr));
            if (userAccountInfoList != null && userAccountInfoList.size() > 0) {
                for (UserAccountInfo accountInfo : userAccountInfoList) {
                    userNameList.add(accountInfo.getUsername());
                }
            }
        }
        if (userNameList.size() > 0) {
            // Names are joined with commas in HashSet order, which is unspecified. null is
            // returned when no user was found.
            return String.join(",", userNameList);
        }
        return null;
    }

}

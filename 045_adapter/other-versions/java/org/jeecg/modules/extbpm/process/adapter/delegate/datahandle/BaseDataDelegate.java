/*
 * Base for the workflow data-handling service tasks. init reads the running Activiti execution,
 * looks up the process record and this node's deployed configuration, parses that configuration
 * into childAttr and keeps each value in a public field. executeAdd, initSuperQuery and
 * executeQuery then read those fields, so init must have returned true on the same instance before
 * any of them is called. executeAdd inserts one form record and stores its id in a process
 * variable named by instance and node. executeQuery runs a paged, optionally sorted search on the
 * configured form, and subclasses decide which of these steps to run and what to do with the
 * results.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.joa.util.ProcessUtils;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 数据节点基类
 *
 */
public class BaseDataDelegate {
    private static final Logger log = LoggerFactory.getLogger(BaseDataDelegate.class);
    // 查询表单数据service
    @Autowired
    public IDesignFormDataService designFormDataService;
    // redis
    @Autowired
    public RedisUtil redisUtil;
    // 流程实例id
    public String processInstanceId;
    // 流程key
    public String processDefinitionKey;
    // 流程定义
    public ExtActProcess extActProcess;
    // 流程定义id
    public String processId;
    // 节点id
    public String activityId;
    // 部署id
    public String deploymentId;
    // 工具类
    public ProcessUtils processUtils;
    // 节点部署实为
    public ExtActProcessNodeDeployment extActProcessNode;
    // 节点配置
    public ChildAttr childAttr;
    // 数据委托
    public DelegateExecution delegateExecution;;

    /**
     * Returns true only when the process record, the node deployment and a non-empty node config
     * JSON are all found. processInstanceId, processDefinitionKey, extActProcess and deploymentId
     * are set even when it returns false, and childAttr then keeps whatever value this instance
     * held before.
     */
    public Boolean init(DelegateExecution delegateExecution) {
        // The later reads of the definition key, the process definition and the activity id all go
        // through this cast to the engine's execution entity.
        ExecutionEntity executionE = (ExecutionEntity) delegateExecution;
        this.delegateExecution = delegateExecution;
        this.processInstanceId = delegateExecution.getProcessInstanceId();
        // ProcessUtils is fetched from the Spring context on each call and kept in a field,
        // because initSuperQuery also needs it.
        this.processUtils = (ProcessUtils) SpringContextUtils.getBean("processUtils");
        this.processDefinitionKey = executionE.getProcessDefinitionKey();
        this.extActProcess = processUtils.getExtActProcessByProcessKey(processDefinitionKey);
        // The deployment id is passed with the process id and activity id, so the node lookup
        // below is scoped to the deployment this execution runs under.
        this.deploymentId = executionE.getProcessDefinition().getDeploymentId();
        if (ObjectUtils.isNotEmpty(this.extActProcess)) {
            this.processId = extActProcess.getId();
            this.activityId = executionE.getActivityId();
            // 节点部署实为
            if (ObjectUtils.isNotEmpty(this.extActProcess)) {
                this.extActProcessNode = processUtils.getExtActProcessNodeDeployment(processId, deploymentId, activityId);
                if (ObjectUtils.isNotEmpty(this.extActProcessNode)) {
                    String nodeConfigJson = this.extActProcessNode.getNodeConfigJson();
                    if(StringUtils.isNotEmpty(nodeConfigJson)){
                        // Every later step reads its form code, model, sort, limit and source
                        // settings from this parsed ChildAttr.
                        this.childAttr = JSON.parseObject(nodeConfigJson, ChildAttr.class);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 添加一条数据
     * 设置流程变量，变量值为新添加数据id(变量名为flow:task:form_data:{0}:{1})
     * {0} 实例id,{1}流程节点id
     */
    public void executeAdd(){
        // Nothing is inserted and no variable is written when childAttr is unset or no form code
        // is configured.
        if (ObjectUtils.isNotEmpty(this.childAttr)) {
            String formModel = childAttr.getFormModel();//表单模型
            String formTableCode = childAttr.getFormTableCode();//表单code
            if (StringUtils.isNotEmpty(formTableCode)) {
                DesignFormData designFormData = new DesignFormData();
                designFormData.setDesformCode(formTableCode);
                // formModel is the configured JSON text for the new record's field values and
                // becomes the record body as parsed.
                designFormData.setDesformData(JSON.parseObject(formModel));
                Result<?> result = designFormDataService.addOne(designFormData);
                // The result is read only on success, as a JSONObject whose dataId entry is the
                // new record's id.
                if (result.isSuccess()) {
                    JSONObject jsonObject = (JSONObject) result.getResult();
                    // Example: instance 1001 at node addNode gives
                    // flow:task:form_data:1001:addNode, the same name the delete and update nodes
                    // build when their source type is plus.
                    String variableName = MessageFormat.format("flow:task:form_data:{0}:{1}", this.processInstanceId, this.activityId);
                    String id = jsonObject.getString("dataId");
                    log.debug("------------添加数据节点: {}--------------", id);
                    this.delegateExecution.setVariable(variableName, id);
                }
            }
        }
    }

    /**
     * 构建高级查询对象
     *
     * @return
     */
    public DesformSuperQuery initSuperQuery() {
        // The search conditions come from the node's searchFieldGroup setting;
        // GetOneRecordDelegate also applies the resulting query in memory to records cached in
        // Redis.
        String searchFieldGroup = childAttr.getSearchFieldGroup();
        return processUtils.getDesformSuperQuery(searchFieldGroup);
    }

    /**
     * 根据条件查询表单
     */
    public List<DesignFormData> executeQuery(){
        // Returns null, not an empty list, when childAttr or the form code is missing; callers
        // test the result with isNotEmpty, which treats both alike.
        if (ObjectUtils.isNotEmpty(childAttr)) {
            String formTableCode = childAttr.getFormTableCode();//表单code
            if (StringUtils.isNotEmpty(formTableCode)) {
                // 查询条件
                DesformSuperQuery superQuery = this.initSuperQuery();
                Page<DesignFormData> page = new Page<>();
                // 排序字段
                String sortField = childAttr.getSortField();
                // 排序方式
                String sortType = childAttr.getSortType();
                // 不开启排序
                Boolean ignoreSortRule = childAttr.getIgnoreSortRule();
                // Sorting is added only when a sort field is configured and ignoreSortRule is
                // false.
                if (StringUtils.isNotEmpty(sortField) && !ignoreSortRule){
                    page.setOrders(getQueryConditionOrders(sortField,sortType));
                }
                // limit
                Long limitNum = ObjectUtils.isEmpty(childAttr.getLimitNum())?100L:childAttr.getLimitNum().longValue();
                // The limit falls back to 100 when unset, so one page of that size is requested;
                // for example limitNum 5 gives page size 5.
                if (ObjectUtils.isNotEmpty(limitNum)) {
                    page.setSize(limitNum);
                }
                // Only this single page is fetched; the service result is cast to IPage and its
                // records are returned.
                IPage<DesignFormData> pageList = (IPage<DesignFormData>) this.designFormDataService.pageList(formTableCode,page, superQuery).getResult();
                return pageList.getRecords();
            }
        }
        return null;
    }

    /**
     * 构建查询排序字段
     *
     * @param sortField
     * @param sortType
     * @return
     */
    private static List<OrderItem> getQueryConditionOrders(String sortField, String sortType) {
        List<OrderItem> list = new ArrayList<>();
        // Any sortType other than exactly "desc", including null or "DESC", sorts ascending.
        if("desc".equals(sortType)){
            list.add(OrderItem.desc(sortField));
        }else{
            list.add(OrderItem.asc(sortField));
        }
        return list;
    }
}

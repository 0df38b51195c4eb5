/*
 * Spring service over Flowable's repository, runtime and history services, plus the ExtActProcess
 * design table. Definitions are listed, deployed, suspended, activated or deleted through the
 * RepositoryService. Closing and opening a key change the engine state and also write the design's
 * open status, which the timer-start handler reads. The diagram output combines history, runtime
 * and engine configuration.
 */
package org.jeecg.modules.bpm.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletResponse;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import org.apache.commons.io.FilenameUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.engine.HistoryService;
import org.flowable.engine.ProcessEngineConfiguration;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.repository.ProcessDefinitionQuery;
import org.flowable.image.ProcessDiagramGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.dto.StartTypeStatisticsDto;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 流程定义的统计与部署维护: the engine's process definitions (list, deploy, suspend, activate,
 * close and open by key, remove, resources and the instance's diagram)
 */
@Service
public class ActProcessService {

    /**
     * Used for the start-type counts and for the open-status column of designs.
     */
    @Autowired
    private ExtActProcessMapper extActProcessMapper;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private HistoryService historyService;

    /**
     * Supplies the diagram generator, fonts and class loader for writeProcessPic.
     */
    @Autowired
    private ProcessEngineConfiguration processEngineConfiguration;

    /**
     * How many process designs of a low-code app each start type has.
     */
    public List<StartTypeStatisticsDto> countStartTypes(String lowAppId) {
        QueryWrapper<ExtActProcess> queryWrapper = new QueryWrapper<>();
        // Groups the app's designs by start_type with one count per group. For example, three
        // manual designs and one timer design give two rows, with counts 3 and 1.
        queryWrapper.select("start_type", "count(*) as num").eq("low_app_id", lowAppId).groupBy("start_type");
        List<StartTypeStatisticsDto> list = new ArrayList<>();
        for (Map<String, Object> row : extActProcessMapper.selectMaps(queryWrapper)) {
            StartTypeStatisticsDto dto = new StartTypeStatisticsDto();
            // A design with no start type becomes its own group, reported with a null type.
            dto.setStartType(row.get("start_type") == null ? null : row.get("start_type").toString());
            // The count is read as a Number because the JDBC driver decides its concrete type,
            // such as Long.
            dto.setCount(((Number) row.get("num")).intValue());
            list.add(dto);
        }
        return list;
    }

    /**
     * Removes one deployment from the engine, with the process definition it holds and its instances.
     */
    public void removeDeploymentNodes(String deploymentId) {
        // Passing true cascades the delete to running and historic instances of the deployment.
        repositoryService.deleteDeployment(deploymentId, true);
    }

    /**
     * The engine's process definitions, newest first; params may hold a key and a name (like).
     */
    public List<Map<String, Object>> listProcesses(Map<String, Object> params) {
        ProcessDefinitionQuery query = repositoryService.createProcessDefinitionQuery();
        String key = oConvertUtils.getString(params.get("key"));
        String name = oConvertUtils.getString(params.get("name"));
        if (oConvertUtils.isNotEmpty(key)) {
            query.processDefinitionKey(key);
        }
        if (oConvertUtils.isNotEmpty(name)) {
            // The name is wrapped in % on both sides, so "order" also matches "sales order flow".
            query.processDefinitionNameLike("%" + name + "%");
        }
        List<Map<String, Object>> records = new ArrayList<>();
        // Sorted by key ascending, then by version descending within each key. For example, a v1,
        // a v2 and b v1 list as a v2, a v1, b v1.
        for (ProcessDefinition definition : query.orderByProcessDefinitionKey().asc().orderByProcessDefinitionVersion().desc().list()) {
            // Each definition is copied into a plain map so callers get serializable fields rather
            // than engine entities.
            Map<String, Object> row = new HashMap<>();
            row.put("id", definition.getId());
            row.put("key", definition.getKey());
            row.put("name", definition.getName());
            row.put("version", definition.getVersion());
            row.put("deploymentId", definition.getDeploymentId());
            row.put("resourceName", definition.getResourceName());
            row.put("diagramResourceName", definition.getDiagramResourceName());
            row.put("suspended", definition.isSuspended());
            records.add(row);
        }
        return records;
    }

    /**
     * Deploys an uploaded process file: a zip or bar archive, or a BPMN file (.bpmn becomes .bpmn20.xml).
     */
    public void deployProcess(MultipartFile file) throws IOException {
        String fileName = file.getOriginalFilename();
        // The extension comes without its dot and is compared case-sensitively, so "ZIP" falls
        // through to the error.
        String extension = FilenameUtils.getExtension(fileName);
        try (InputStream in = file.getInputStream()) {
            if ("zip".equals(extension) || "bar".equals(extension)) {
                // Every entry in the archive goes into one single deployment.
                repositoryService.createDeployment().addZipInputStream(new ZipInputStream(in)).deploy();
            } else if (fileName.endsWith("bpmn20.xml")) {
                repositoryService.createDeployment().addInputStream(fileName, in).deploy();
            } else if ("bpmn".equals(extension)) {
                // The resource is renamed, so "order.bpmn" is deployed as "order.bpmn20.xml".
                repositoryService.createDeployment().addInputStream(FilenameUtils.getBaseName(fileName) + ".bpmn20.xml", in).deploy();
            } else {
                // Any other type, a plain .xml included, is rejected before anything is deployed.
                throw new FlowableException("不支持该文件类型: " + extension);
            }
        }
    }

    /** 激活流程定义及其实例 */
    public void activateProcess(String processDefinitionId) {
        // true also activates the definition's instances; a null date makes the change take effect
        // at once.
        repositoryService.activateProcessDefinitionById(processDefinitionId, true, null);
    }

    /** 挂起流程定义及其实例 */
    public void suspendProcess(String processDefinitionId) {
        // Suspends the instances as well, and does so immediately because the date is null.
        repositoryService.suspendProcessDefinitionById(processDefinitionId, true, null);
    }

    /** 关闭流程：挂起该key的所有流程定义及实例，流程设计标记为关闭 */
    public void closeProcess(String processKey) {
        // Only active definitions are queried, so every version of the key changes state once and
        // already suspended ones are left alone.
        for (ProcessDefinition definition : repositoryService.createProcessDefinitionQuery().processDefinitionKey(processKey).active().list()) {
            repositoryService.suspendProcessDefinitionById(definition.getId(), true, null);
        }
        // Open status 0 is what makes CustomTimeStartJobEventHandler skip timer starts for this
        // key.
        setOpenStatus(processKey, 0);
    }

    /** 开启流程：激活该key的所有流程定义及实例，流程设计标记为开启 */
    public void openProcess(String processKey) {
        // Picks only the suspended versions of the key and reactivates them together with their
        // instances.
        for (ProcessDefinition definition : repositoryService.createProcessDefinitionQuery().processDefinitionKey(processKey).suspended().list()) {
            repositoryService.activateProcessDefinitionById(definition.getId(), true, null);
        }
        // Status 1 lets timer starts for this key run again.
        setOpenStatus(processKey, 1);
    }

    private void setOpenStatus(String processKey, int openStatus) {
        LambdaUpdateWrapper<ExtActProcess> update = new LambdaUpdateWrapper<>();
        update.set(ExtActProcess::getOpenStatus, openStatus).eq(ExtActProcess::getProcessKey, processKey);
        // With a null entity, only the set clause is written, and it applies to every design row
        // with this key.
        extActProcessMapper.update(null, update);
    }

    /** 删除部署（连同其流程实例） */
    public void deleteProcess(String deploymentId) {
        // Cascades to instances, the same as removeDeploymentNodes.
        repositoryService.deleteDeployment(deploymentId, true);
    }

    public InputStream getResourceAsStream(String deploymentId, String resourceName) {
        // The caller owns the returned stream and must close it.
        return repositoryService.getResourceAsStream(deploymentId, resourceName);
    }

    /**
     * Writes the PNG diagram of a process instance, its current activities highlighted (none once
     * it has ended).
     */
    public void writeProcessPic(HttpServletResponse response, String processInstanceId) throws IOException {
        // History is queried so that ended instances can still be drawn; singleResult gives null
        // when there is no match.
        HistoricProcessInstance instance = historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (instance == null) {
            throw new FlowableObjectNotFoundException("流程实例不存在: " + processInstanceId);
        }
        BpmnModel bpmnModel = repositoryService.getBpmnModel(instance.getProcessDefinitionId());
        // An ended instance has no active activities, so nothing is highlighted.
        List<String> activeIds = instance.getEndTime() == null
                ? runtimeService.getActiveActivityIds(processInstanceId) : Collections.emptyList();
        ProcessDiagramGenerator generator = processEngineConfiguration.getProcessDiagramGenerator();
        // The content type is set before any bytes are written, because it cannot change once the
        // response is committed.
        response.setContentType("image/png");
        // Arguments: active activities highlighted, no flows highlighted, scale 1.0, and
        // sequence-flow names drawn even without label positions. Only the generated stream is
        // closed by the try block.
        try (InputStream in = generator.generateDiagram(bpmnModel, "png", activeIds, Collections.emptyList(),
                processEngineConfiguration.getActivityFontName(), processEngineConfiguration.getLabelFontName(),
                processEngineConfiguration.getAnnotationFontName(), processEngineConfiguration.getClassLoader(), 1.0, true)) {
            OutputStream out = response.getOutputStream();
            in.transferTo(out);
            // The servlet output stream is flushed but not closed, because the container owns it.
            out.flush();
        }
    }
}

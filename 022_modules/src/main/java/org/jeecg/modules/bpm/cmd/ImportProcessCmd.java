/*
 * Reads an uploaded BPMN file from a multipart request and turns it into an ExtActProcess record.
 * The constructor picks the first uploaded file and checks its name. importProcess parses the
 * file's main process and copies its id, name, documentation and raw XML into a new ExtActProcess.
 * The uploaded file's input stream is requested three times, once for each reader, because each
 * one consumes the content from the start.
 */
package org.jeecg.modules.bpm.cmd;

import com.google.common.io.CharStreams;

import javax.servlet.http.HttpServletRequest;

import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.Process;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.util.io.InputStreamSource;
import org.flowable.engine.ProcessEngineConfiguration;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.repository.DeploymentBuilder;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.cmd.assertion.Assertions;
import org.jeecg.modules.bpm.cmd.assertion.FlowUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Slf4j
public class ImportProcessCmd implements Serializable, Command<ExtActProcess> {

  private static final long serialVersionUID = 1L;

  /**
   * The client-side file name; it decides whether the upload is parsed as BPMN and is also used as
   * the resource name.
   */
  private String fileName;

  private MultipartFile uploadedFile;

  /**
   * The request checks run here in the constructor, before the command reaches the engine.
   */
  public ImportProcessCmd(HttpServletRequest request) {
    if (!(request instanceof MultipartHttpServletRequest)){
      log.error("请求必须是MultipartHttpServletRequest的实例");
      Assertions.fail("导入失败");
    }
    MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
    // An empty file map is reported as an import failure.
    if(multipartRequest.getFileMap().size()==0){
      log.error("请求文件为空");
      Assertions.fail("导入失败");
    }
    // Only the first file in the map's iteration order is taken; any other uploaded files are
    // ignored.
    this.uploadedFile = multipartRequest.getFileMap().values().iterator().next();
    this.fileName = uploadedFile.getOriginalFilename();
    FlowUtils.validateFileName(fileName);
  }

  public ExtActProcess importProcess(CommandContext commandContext) {
    ProcessEngineConfiguration processEngineConfiguration = CommandContextUtil.getProcessEngineConfiguration(commandContext);
    RepositoryService repositoryService = processEngineConfiguration.getRepositoryService();

    DeploymentBuilder deploymentBuilder = repositoryService.createDeployment();

    // For a file that is not BPMN nothing is parsed, and the returned ExtActProcess has no fields
    // set.
    boolean isBpmnFile = FlowUtils.isBpmnFile(fileName);

    ExtActProcess flowProcess = new ExtActProcess();

    try {
      if(isBpmnFile) {
        deploymentBuilder.addInputStream(fileName, uploadedFile.getInputStream());
        InputStreamSource source = new InputStreamSource(this.uploadedFile.getInputStream());
        BpmnXMLConverter bpmnXMLConverter = new BpmnXMLConverter();
        // The two flags turn off XSD schema validation and safe BPMN XML mode, and the content is
        // decoded as UTF-8.
        BpmnModel bpmnModel = bpmnXMLConverter.convertToBpmnModel(source, false, false, "UTF-8");
        Process process = bpmnModel.getMainProcess();
        // Fields are filled only when a main process is found; otherwise the record stays empty.
        if(oConvertUtils.isNotEmpty(process)){
          String processXml = CharStreams.toString(new InputStreamReader(this.uploadedFile.getInputStream(),StandardCharsets.UTF_8));
          // The XML is decoded as UTF-8 and stored again as UTF-8 bytes, so UTF-8 input is kept
          // unchanged.
          flowProcess.setProcessXml(processXml.getBytes(StandardCharsets.UTF_8));
          flowProcess.setProcessKey(process.getId());
          flowProcess.setProcessName(process.getName());
          flowProcess.setNote(process.getDocumentation());
        }
      }
    } catch (Exception e) {
      // Read and parse errors are logged and the import fails.
      log.error("导入异常:{}", e.getMessage(), e);
      Assertions.fail("导入失败");
    }
    return flowProcess;
  }

  @Override
  public ExtActProcess execute(CommandContext commandContext) {
    return importProcess(commandContext);
  }

}

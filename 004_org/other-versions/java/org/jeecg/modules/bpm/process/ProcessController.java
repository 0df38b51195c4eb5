/*
 * REST endpoints under /act/process that manage workflow process definitions and their
 * deployments. Most handlers pass request values straight to ActProcessService, which does the
 * listing, activation, suspension, deletion, resource streaming and diagram drawing. The XML
 * download and the multi-file deploy handlers instead call the Flowable RepositoryService
 * directly. The controller keeps no state of its own beyond the injected services, so its
 * endpoints can be called in any order. Handlers return the project's Result wrapper, except those
 * that write bytes to the response or throw on failure.
 */
package org.jeecg.modules.bpm.process;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.engine.RepositoryService;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.service.process.ActProcessService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.jeecg.modules.extbpm.util.TextUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Slf4j
@Tag(name = "流程实例")
@RestController("actProcessController")
@RequestMapping("/act/process")
public class ProcessController {
    /**
     * Flowable repository, called directly by the XML download and the multi-file deploy handlers
     * instead of going through ActProcessService.
     */
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private ActProcessService actProcessService;
    @Autowired
    private IExtActProcessService extActProcessService;

    /**
     * Injected lazily; this and redisUtil are used only for the token check in downloadProcessXml.
     */
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    @Autowired
    @Lazy
    private RedisUtil redisUtil;

    /**
     * 流程定义列表
     *
     * @return
     */
    @GetMapping(value = "list")
    public Result<IPage<Map<String, Object>>> listProcesses(@RequestParam Map<String, Object> params) {
        // The service returns a plain list, so only the records of the Page are filled here; page
        // number and size from params are not set on the Page object.
        Result<IPage<Map<String, Object>>> result = new Result<>();

        IPage<Map<String, Object>> pageList = new Page<>();
        List<Map<String, Object>> records = actProcessService.queryProcessDefinitions(params);

        pageList.setRecords(records);

        result.setSuccess(true);
        result.setResult(pageList);

        return result;
    }

    /**
     * 发布流程
     *
     * @return result
     */
    @PostMapping("deploy")
    @Operation(summary = "部署流程文件")
    public Result deployProcessFile(@RequestParam("processFile") MultipartFile file) throws IOException {
        // An empty upload returns an error Result without reaching the service.
        if (file.isEmpty()) {
            return Result.error("发布流程失败！");
        }

        // Any exception from deployFile becomes an error Result carrying its message, so the
        // failure is reported in the body rather than as a thrown exception.
        try {
            actProcessService.deployFile(file);
        } catch (Exception e) {
            return Result.error("发布流程失败: " + e.getMessage());
        }

        return Result.ok("流程上传成功！");
    }

    /**
     * 激活流程
     *
     * @return
     */
    @GetMapping("active/{id}")
    public Result activateProcess(@PathVariable("id") String id) {
        // Acts on a process definition id, whereas the close and open endpoints below act on a
        // process definition key.
        actProcessService.activateProcessDefinition(id);
        return new Result();
    }

    /**
     * 挂起流程
     *
     * @return
     */
    @GetMapping("suspend/{id}")
    @Operation(summary = "挂起流程")
    @Parameter(name = "id", description = "流程ID")
    public Result suspendProcess(@PathVariable("id") String id) {
        actProcessService.suspendProcessDefinition(id);
        return new Result();
    }

    /**
     * 关闭流程
     *
     * @return
     */
    @GetMapping("close/{key}")
    @Operation(summary = "关闭流程")
    @Parameter(name = "key", description = "流程key")
    public Result closeProcess(@PathVariable("key") String key) {
        // Closing is carried out as suspension by key; open/{key} reverses it through activation
        // by key.
        actProcessService.suspendProcessDefinitionByKey(key);
        return new Result();
    }

    /**
     * 启动流程
     *
     * @return
     */
    @GetMapping("open/{key}")
    @Operation(summary = "启动流程")
    @Parameter(name = "key", description = "流程key")
    public Result openProcess(@PathVariable("key") String key) {
        actProcessService.activateProcessDefinitionByKey(key);
        return new Result();
    }

    /**
     * 删除流程
     *
     * @return
     */
    @DeleteMapping(value = "/delete")
    public Result deleteProcesses(@RequestParam(name = "ids", required = true) String ids) {
        // ids is comma-separated and each part is removed as a deployment, one at a time; for
        // "a,b", a is removed before b, so a failure on b leaves a already removed.
        if (TextUtil.isNotEmpty(ids)) {
            List<String> ideploymentIds = Arrays.asList(ids.split(","));
            for (String id : ideploymentIds) {
                actProcessService.removeDeployment(id);
            }
        }
        return new Result();
    }

    /**
     * 资源下载
     *
     * @param deploymentId
     * @param resourceName
     * @param response
     */
    @GetMapping("resource")
    public void downloadResource(@RequestParam("deploymentId") String deploymentId,
                                 @RequestParam("resourceName") String resourceName,
                                 @Parameter(hidden = true) HttpServletResponse response
    ) throws Exception {
        log.debug("-------------deploymentId-----", deploymentId);
        log.debug("-------------resourceName-----", resourceName);

        // 获取输入流
        InputStream resourceAsStream = actProcessService.getResourceStream(deploymentId, resourceName);
        // 输出流
        IOUtils.copy(resourceAsStream, response.getOutputStream());
    }

    /**
     * 获取流程图像
     *
     * @param processInstanceId 　流程实例ID
     * @param response
     */
    @GetMapping("processPic")
    public void getProcessPicture(@RequestParam("processInstanceId") String processInstanceId,
                                  HttpServletResponse response) throws Exception {
        // The service writes the diagram straight into the response.
        actProcessService.writeProcessDiagram(response, processInstanceId);
    }

    @RequestMapping(value = "/downProcessXml")
    public void downloadProcessXml(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Declared outside the try so the finally block can close it whichever step fails.
        InputStream fileIn = null;
        try {
            // The deploymentId parameter is held in taskId and resourceName in fileName; both are
            // passed to getResourceAsStream below.
            String taskId = oConvertUtils.getString(request.getParameter("deploymentId"));
            String fileName = oConvertUtils.getString(request.getParameter("resourceName"));
            String jwtToken = oConvertUtils.getString(request.getParameter("token"));

            //验证jwtToken
            TokenUtils.verifyToken(request, sysBaseAPI, redisUtil);

            fileIn = repositoryService.getResourceAsStream(taskId, fileName);

            // File.getName keeps only the last path segment, so a resourceName such as
            // "diagrams/leave.bpmn20.xml" is sent as "leave.bpmn20.xml".
            File file = new File(fileName);
            String filename = file.getName();

            response.setContentType("application/octet-stream");

            // The UTF-8 bytes of the name are re-read as ISO-8859-1 so each byte passes through
            // the header unchanged; a two-character Chinese name becomes six Latin-1 characters.
            response.setHeader("Content-disposition", "attachment;filename=" + new String(filename.getBytes("utf-8"), "ISO8859-1"));

            IOUtils.copy(fileIn, response.getOutputStream());
            // Commits the headers and the copied bytes to the client.
            response.flushBuffer();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileIn != null) {
                    fileIn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 部署流程 （导入 zip, bar, png, bpmn, xml）
     */
    @RequestMapping(value = "/deployProcess")
    @ResponseBody
    public void deployProcessFiles(HttpServletRequest req) {
        // The cast requires a multipart request; any other request fails here with a
        // ClassCastException before any deployment is made.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) req;
        Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
        List<String> processList = new ArrayList<>();
        // Each uploaded file becomes its own deployment. A failure is logged and ends the request
        // with an error, so earlier files stay deployed.
        for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
            MultipartFile mf = entity.getValue();
            String fileName = mf.getOriginalFilename();
            InputStream fileInputStream = null;
            try {
                fileInputStream = mf.getInputStream();
                // The extension comes from the original file name, and the branches below are
                // tried in order, so "leave.bpmn20.xml" is caught by the bpmn20.xml name test and
                // not by its xml extension.
                String extension = FilenameUtils.getExtension(fileName);
                if ("zip".equals(extension) || "bar".equals(extension)) {
                    // A zip or bar archive may hold several resources, and all of them go into
                    // this one deployment.
                    ZipInputStream zip = new ZipInputStream(fileInputStream);
                    repositoryService.createDeployment().addZipInputStream(zip).deploy();
                    // Closing the ZipInputStream also closes the upload stream; the finally block
                    // closes that stream again, with any error ignored.
                    zip.close();
                } else if (extension.equals("png")) {
                    // A png is deployed alone, under its original name.
                    repositoryService.createDeployment().addInputStream(fileName, fileInputStream).deploy();
                } else if (fileName.indexOf("bpmn20.xml") != -1) {
                    // bpmn
                    repositoryService.createDeployment().addInputStream(fileName, fileInputStream).deploy();
                } else if (extension.equals("bpmn")) {
                    /*
                     * bpmn扩展名特殊处理，转换为bpmn20.xml
                     */
                    String baseName = FilenameUtils.getBaseName(fileName);
                    // Only the suffix changes: "leave.bpmn" is deployed as "leave.bpmn20.xml".
                    repositoryService.createDeployment().addInputStream(baseName + ".bpmn20.xml", fileInputStream).deploy();
                } else {
                    // This is thrown inside the try, so an unsupported type is logged and then
                    // reported to the caller as an error.
                    throw new FlowableException("错误信息:不支改文件类型" + extension);
                }

            } catch (Exception e) {
                // The unsupported-type exception thrown above also lands here, and its toString is
                // put inside the new message, so that message carries the prefix twice.
                log.error("错误信息:在部署过程中,文件输入流异常" + e.toString());
                throw new FlowableException("错误信息:在部署过程中,文件输入流异常" + e.toString(), e);
            } finally {
                // Errors on close are swallowed so they cannot replace the deployment result or
                // the exception already thrown.
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

}

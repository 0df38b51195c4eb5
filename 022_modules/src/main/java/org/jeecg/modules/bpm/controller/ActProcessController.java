/*
 * Exposes REST endpoints under /act/process for managing deployed process definitions: listing,
 * uploading, activating or suspending by ID, closing or opening by key, deleting, and streaming
 * resources and diagrams. Most endpoints hand off to ActProcessService. downloadProcessXml and
 * deployProcess instead call Flowable's RepositoryService directly. Failures are handled in three
 * different ways: deployFile turns exceptions into error Results, downloadProcessXml prints them
 * and writes nothing, and deployProcess rethrows them as FlowableException.
 */
package org.jeecg.modules.bpm.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
import org.jeecg.modules.bpm.service.impl.ActProcessService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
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

/**
 * 审批流程实例管理
 */
@Slf4j
@RestController("actProcessController")
@RequestMapping("/act/process")
@Tag(name = "流程实例")
public class ActProcessController {

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private ActProcessService actProcessService;

    @Autowired
    private IExtActProcessService extActProcessService;

    @Autowired
    @Lazy
    private RedisUtil redisUtil;

    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * The whole query-parameter map is passed to the service. Only the records are set on the
     * Page, so its total, size and current fields keep the Page defaults.
     */
    @GetMapping("list")
    public Result<IPage<Map<String, Object>>> listProcesses(@RequestParam Map<String, Object> params) {
        Result<IPage<Map<String, Object>>> result = new Result<>();
        IPage<Map<String, Object>> pageList = new Page<>();
        List<Map<String, Object>> records = actProcessService.listProcesses(params);
        pageList.setRecords(records);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    @PostMapping(value = "/deploy")
    @Operation(summary="部署流程文件")
    public Result deployFile(@RequestParam(value = "processFile")MultipartFile file) throws IOException {
        // An empty upload is rejected before the service is called.
        if (file.isEmpty()) {
            return Result.error("发布流程失败！");
        }
        try {
            actProcessService.deployProcess(file);
        } catch (Exception e) {
            // Any deployment exception becomes an error Result carrying its message, so the caller
            // gets a normal response body instead of a propagated exception.
            return Result.error("发布流程失败: " + e.getMessage());
        }
        return Result.ok("流程上传成功！");
    }

    @GetMapping("active/{id}")
    public Result activateProcess(@PathVariable("id") String id) {
        actProcessService.activateProcess(id);
        // An empty Result is returned after the service call. Exceptions from the service are not
        // caught here.
        return new Result();
    }

    @GetMapping("suspend/{id}")
    @Operation(summary="挂起流程")
    @Parameter(name = "id", description = "流程ID")
    public Result suspendProcess(@PathVariable("id") String id) {
        actProcessService.suspendProcess(id);
        return new Result();
    }

    @GetMapping("close/{key}")
    @Operation(summary="关闭流程")
    @Parameter(name = "key", description = "流程key")
    public Result closeProcess(@PathVariable("key") String key) {
        actProcessService.closeProcess(key);
        return new Result();
    }

    @GetMapping("open/{key}")
    @Operation(summary="启动流程")
    @Parameter(name = "key", description = "流程key")
    public Result openProcess(@PathVariable("key") String key) {
        actProcessService.openProcess(key);
        return new Result();
    }

    @DeleteMapping(value = "/delete")
    public Result deleteProcesses(@RequestParam(name="ids",required=true) String ids) {
        // ids is required, but an empty string skips the loop. For example "a,b" deletes a and
        // then b; if one delete throws, the remaining IDs are not processed.
        if (oConvertUtils.isNotEmpty(ids)) {
            for (String id : Arrays.asList(ids.split(","))) {
                actProcessService.deleteProcess(id);
            }
        }
        return new Result();
    }

    @GetMapping("/resource")
    public void downloadResource(
            @RequestParam(value = "deploymentId") String deploymentId,
            @RequestParam(value = "resourceName") String resourceName,
            @Parameter(hidden = true) HttpServletResponse response) throws Exception {
        log.debug("-------------deploymentId-----", deploymentId);
        log.debug("-------------resourceName-----", resourceName);
        // The resource stream is copied byte for byte to the response without setting a content
        // type here.
        InputStream resourceAsStream = actProcessService.getResourceAsStream(deploymentId, resourceName);
        IOUtils.copy(resourceAsStream, response.getOutputStream());
    }

    @GetMapping("processPic")
    public void showProcessPic(@RequestParam(value = "processInstanceId") String processInstanceId,
                               HttpServletResponse response) throws Exception {
        actProcessService.writeProcessPic(response, processInstanceId);
    }

    @RequestMapping("/downProcessXml")
    public void downloadProcessXml(HttpServletRequest request, HttpServletResponse response) throws Exception {
        InputStream inputStream = null;
        try {
            String deploymentId = oConvertUtils.getString(request.getParameter("deploymentId"));
            String resourceName = oConvertUtils.getString(request.getParameter("resourceName"));
            String token = oConvertUtils.getString(request.getParameter("token"));
            // The token check runs before any resource is read. If it throws, the catch below
            // prints the error and nothing is written to the response.
            TokenUtils.verifyToken(request, sysBaseAPI, redisUtil);
            // 获取流程xml输入流
            inputStream = repositoryService.getResourceAsStream(deploymentId, resourceName);
            // Only the last path segment becomes the download name; for example
            // "diagrams/leave.bpmn20.xml" gives "leave.bpmn20.xml".
            File file = new File(resourceName);
            String filename = file.getName();
            response.setContentType("application/octet-stream");
            // The UTF-8 bytes are re-read as ISO-8859-1 so that a non-ASCII file name survives
            // being placed in the header.
            response.setHeader("Content-disposition", "attachment;filename=" + new String(filename.getBytes("utf-8"), "ISO8859-1"));
            IOUtils.copy(inputStream, response.getOutputStream());
            response.flushBuffer();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The input stream is closed even when the copy fails, and a failure while closing is
            // only printed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @RequestMapping("/deployProcess")
    @ResponseBody
    public void deployProcess(HttpServletRequest request) {
        // 将请求转型为多文件上传
        MultipartHttpServletRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
        Map<String, MultipartFile> fileMap = multipartHttpServletRequest.getFileMap();
        List<InputStream> inList = new ArrayList<InputStream>();
        // Each uploaded file becomes its own deployment, so files deployed before a failure stay
        // deployed.
        for (Map.Entry<String, MultipartFile> entry : fileMap.entrySet()) {
            // 获取上传文件
            MultipartFile multipartFile = entry.getValue();
            String fileName = multipartFile.getOriginalFilename();
            InputStream is = null;
            try {
                // 获取文件
                is = multipartFile.getInputStream();
                // 得到后缀
                String ext = FilenameUtils.getExtension(fileName);
                // The branch is chosen by extension: zip and bar files are deployed as archives,
                // and png files as a single resource. Next, any name containing "bpmn20.xml" is
                // deployed as it is. That check comes before the "bpmn" test, so "x.bpmn20.xml",
                // whose extension is "xml", is still accepted.
                if (ext.equals("zip") || ext.equals("bar")) {
                    // 转化为zip的文件流
                    ZipInputStream zip = new ZipInputStream(is);
                    repositoryService.createDeployment().addZipInputStream(zip).deploy();
                    zip.close();
                } else if (ext.equals("png")) {
                    repositoryService.createDeployment().addInputStream(fileName, is).deploy();
                } else if (fileName.indexOf("bpmn20.xml") != -1) {
                    repositoryService.createDeployment().addInputStream(fileName, is).deploy();
                } else if (ext.equals("bpmn")) {// bpmn扩展名特殊处理，转换为bpmn20.xml
                    String baseName = FilenameUtils.getBaseName(fileName);
                    // The resource is renamed so the engine parses it as a process definition; for
                    // example "leave.bpmn" is deployed as "leave.bpmn20.xml".
                    repositoryService.createDeployment().addInputStream(baseName + ".bpmn20.xml", is).deploy();
                } else {
                    // This exception is raised inside the try, so the catch below wraps it a
                    // second time with the input-stream message.
                    throw new FlowableException("错误信息:不支改文件类型" + ext);
                }
            } catch (Exception e) {
                log.error("错误信息:在部署过程中,文件输入流异常" + e.toString());
                // Rethrowing stops the loop, so files later in the map are not deployed.
                throw new FlowableException("错误信息:在部署过程中,文件输入流异常" + e.toString(), e);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e2) {
                    // 忽略关闭异常
                }
            }
        }
    }

}

/*
 * Exposes HTTP endpoints that start long-running video jobs (screenshot generation and
 * regeneration, transcoding, analysis and batch runs) on a background pool and return at once with
 * a task id. Each start endpoint validates the body and, except for batches, refuses to start a
 * second job for a fileId while one is processing. It then registers a TaskStatus in a shared
 * in-memory map and launches a CompletableFuture that moves that status through start, progress
 * updates and complete or fail. Clients poll the status endpoints by task id or file id and may
 * set a cancel flag, which the looping jobs check between steps. Status entries live only in this
 * controller's memory, so they are lost when the application restarts.
 */
package org.jeecg.modules.lehuo.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.jeecg.modules.lehuo.vo.TaskStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件处理接口（异步版本）
 * 耗时操作改为异步执行
 */
@RestController
@RequestMapping("/lehuo/cba/file/process")
@Api(tags = "文件处理")
public class FileProcessController {

    private static final Logger log = LoggerFactory.getLogger(FileProcessController.class);

    /**
     * Supplies the two service calls used here: hasScreenshots for the pre-check and for the
     * status fallback, and generateScreenshots inside the screenshot jobs.
     */
    @Autowired
    private ICbaFileService cbaFileService;

    // 任务状态存储（实际应用中应该使用Redis或数据库）
    private final Map<String, TaskStatus> taskStatusMap = new ConcurrentHashMap<>();

    /**
     * 获取任务状态
     */
    @GetMapping("/status/{taskId}")
    @ApiOperation(value = "获取任务状态", notes = "根据任务ID查询异步任务的执行状态")
    public Result<?> getTaskStatus(@PathVariable String taskId) {
        // Lookup is by exact task id. The map is written by request threads while background
        // threads mutate the TaskStatus values it holds; the ConcurrentHashMap keeps these
        // concurrent reads and writes from corrupting the map.
        TaskStatus status = taskStatusMap.get(taskId);
        if (status == null) {
            return Result.error("任务不存在");
        }
        
        // 如果任务已完成或失败，清理状态信息（保留10分钟后删除）
        if (status.isCompleted() || status.isFailed()) {
            // Entries are pruned lazily, only when this endpoint is polled for a completed or
            // failed task whose elapsed value exceeds 600,000 (10 × 60 × 1000, ten minutes in
            // milliseconds). The call that removes the entry still returns it, and the next poll
            // for the same id gets the "not found" error. Tasks in any other state, or never
            // polled again, stay in the map.
            long elapsed = status.getElapsed();
            if (elapsed > 10 * 60 * 1000) {
                taskStatusMap.remove(taskId);
            }
        }
        
        return Result.OK(status);
    }

    /**
     * 取消任务
     */
    @PostMapping("/cancel/{taskId}")
    @ApiOperation(value = "取消任务", notes = "取消指定的异步任务")
    public Result<?> cancelTask(@PathVariable String taskId) {
        TaskStatus status = taskStatusMap.get(taskId);
        if (status == null) {
            return Result.error("任务不存在");
        }
        
        // Only a task still reported as processing can be cancelled; any other state gets an
        // error. cancel() changes the shared status object in place, and a worker notices it only
        // if its loop checks isCancelled, as the transcode, analyze and batch jobs do before each
        // step.
        if (status.isProcessing()) {
            status.cancel();
            log.info("任务已取消: {}", taskId);
            return Result.OK("任务已取消");
        } else {
            return Result.error("任务不在执行中，无法取消");
        }
    }

    /**
     * 异步生成视频截图
     * 开启后台任务，立即返回任务ID
     */
    @AutoLog(value = "文件处理-异步生成截图")
    @ApiOperation(value = "异步生成视频截图", notes = "异步为指定视频生成截图，返回任务ID用于查询状态")
    @PostMapping(value = "/screenshot/generate")
    public Result<?> generateScreenshots(@RequestBody Map<String, String> params) {
        // The body is a JSON object of string values and only "fileId" is read. Blank or
        // whitespace-only ids are rejected before the service is touched.
        String fileId = params.get("fileId");
        if (fileId == null || fileId.trim().isEmpty()) {
            return Result.error("视频ID不能为空");
        }

        try {
            log.info("收到生成截图请求，视频ID: {}", fileId);
            
            // 检查是否已经有截图
            boolean hasScreenshots = cbaFileService.hasScreenshots(fileId);
            // When screenshots already exist, no task is created and the reply carries no taskId,
            // only a flag pointing the client to the regenerate endpoint.
            if (hasScreenshots) {
                Map<String, Object> result = new HashMap<>();
                result.put("fileId", fileId);
                result.put("hasExistingScreenshots", true);
                result.put("message", "视频已有截图，如需重新生成请使用重新生成功能");
                return Result.OK(result);
            }
            
            // 检查是否有相同的任务在执行
            for (TaskStatus task : taskStatusMap.values()) {
                // Scans every registered task of any kind for one that targets this file and is
                // still processing. If one is found, its id is returned instead of starting a new
                // job, so a screenshot request also defers to a running transcode or analysis of
                // the same file. Batch tasks store a comma-joined id list as their target, so they
                // match only when the batch holds exactly one file.
                if (fileId.equals(task.getTargetId()) && task.isProcessing()) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("taskId", task.getTaskId());
                    result.put("fileId", fileId);
                    result.put("status", "processing");
                    result.put("message", "该视频正在生成截图中，请稍后");
                    return Result.OK(result);
                }
            }
            
            // 创建新任务
            String taskId = "screenshot_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            // The id is the type prefix plus the first 12 of the 32 hex digits of a random UUID
            // with dashes removed, e.g. "screenshot_" followed by 12 hex characters.
            TaskStatus status = new TaskStatus(taskId, "screenshot", fileId);
            // The status is stored before the job is launched and before the reply is sent, so the
            // returned id is found by the status endpoints from the very first poll.
            taskStatusMap.put(taskId, status);
            
            // 异步执行
            CompletableFuture.runAsync(() -> {
                try {
                    // No executor is passed to runAsync, so the job runs on the common
                    // ForkJoinPool. start() marks the task as processing, and the count returned
                    // by the service is stored through complete(count). Any exception moves the
                    // task to failed with the exception's message, so errors are recorded on the
                    // task rather than lost inside the future.
                    status.start();
                    log.info("开始异步为视频 {} 生成截图，任务ID: {}", fileId, taskId);
                    
                    int count = cbaFileService.generateScreenshots(fileId);
                    
                    status.complete(count);
                    log.info("异步为视频 {} 生成 {} 张截图完成，任务ID: {}", fileId, count, taskId);
                } catch (Exception e) {
                    log.error("异步生成截图失败，视频ID: {}, 任务ID: {}", fileId, taskId, e);
                    status.fail(e.getMessage());
                }
            });
            
            // 立即返回任务ID
            Map<String, Object> result = new HashMap<>();
            result.put("taskId", taskId);
            result.put("fileId", fileId);
            // This reads whatever state the background job has reached at this instant, which may
            // be before or after its start() call.
            result.put("status", status.getStatus());
            result.put("message", "已开始生成截图，请稍后...");
            return Result.OK(result);
        } catch (Exception e) {
            // Covers only failures while checking the service or registering the task. Errors
            // inside the background job are recorded on the task and never reach this catch.
            log.error("启动截图生成失败，视频ID: {}", fileId, e);
            return Result.error("启动截图生成失败：" + e.getMessage());
        }
    }

    /**
     * 重新生成视频截图（异步）
     * 强制重新生成，覆盖原有截图
     */
    @AutoLog(value = "文件处理-重新生成截图")
    @ApiOperation(value = "重新生成视频截图", notes = "强制为指定视频重新生成截图，会覆盖原有截图")
    @PostMapping(value = "/screenshot/regenerate")
    public Result<?> regenerateScreenshots(@RequestBody Map<String, String> params) {
        String fileId = params.get("fileId");
        if (fileId == null || fileId.trim().isEmpty()) {
            return Result.error("视频ID不能为空");
        }

        try {
            log.info("收到重新生成截图请求，视频ID: {}", fileId);
            
            // 检查是否有相同的任务在执行
            for (TaskStatus task : taskStatusMap.values()) {
                // Unlike the generate endpoint, this one skips the existing-screenshot check. Only
                // a task still processing for this file blocks a new run.
                if (fileId.equals(task.getTargetId()) && task.isProcessing()) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("taskId", task.getTaskId());
                    result.put("fileId", fileId);
                    result.put("status", "processing");
                    result.put("message", "该视频正在处理中，请稍后");
                    return Result.OK(result);
                }
            }
            
            // 创建新任务
            String taskId = "screenshot_regenerate_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            // The task type "screenshot_regenerate" tells these entries apart in status replies.
            // The job itself calls the same generateScreenshots service method as the generate
            // endpoint.
            TaskStatus status = new TaskStatus(taskId, "screenshot_regenerate", fileId);
            taskStatusMap.put(taskId, status);
            
            // 异步执行重新生成
            CompletableFuture.runAsync(() -> {
                try {
                    status.start();
                    log.info("开始异步为视频 {} 重新生成截图，任务ID: {}", fileId, taskId);
                    
                    int count = cbaFileService.generateScreenshots(fileId);
                    
                    status.complete(count);
                    log.info("异步为视频 {} 重新生成 {} 张截图完成，任务ID: {}", fileId, count, taskId);
                } catch (Exception e) {
                    log.error("异步重新生成截图失败，视频ID: {}, 任务ID: {}", fileId, taskId, e);
                    status.fail(e.getMessage());
                }
            });
            
            // 立即返回任务ID
            Map<String, Object> result = new HashMap<>();
            result.put("taskId", taskId);
            result.put("fileId", fileId);
            result.put("status", status.getStatus());
            result.put("message", "已开始重新生成截图，请稍后...");
            return Result.OK(result);
        } catch (Exception e) {
            log.error("启动重新生成截图失败，视频ID: {}", fileId, e);
            return Result.error("启动重新生成截图失败：" + e.getMessage());
        }
    }

    /**
     * 查询截图生成状态
     */
    @GetMapping(value = "/screenshot/status")
    @ApiOperation(value = "查询视频截图生成状态", notes = "根据视频ID查询截图生成状态")
    public Result<?> getScreenshotStatus(@RequestParam String fileId) {
        // This test catches only blank values. @RequestParam is required by default, so Spring
        // rejects a request that lacks the parameter before this method runs.
        if (fileId == null || fileId.trim().isEmpty()) {
            return Result.error("视频ID不能为空");
        }
        
        // 查找该视频的任务状态
        TaskStatus foundTask = null;
        // Takes the first task whose target equals this file, of any type and state, in the map's
        // iteration order, which does not follow insertion order. When one file has several tasks,
        // for example an old completed screenshot task and a running transcode, either one may be
        // reported.
        for (TaskStatus task : taskStatusMap.values()) {
            if (fileId.equals(task.getTargetId())) {
                foundTask = task;
                break;
            }
        }
        
        // 如果没有找到任务，检查是否已有截图
        if (foundTask == null) {
            // With no task in memory, the service is asked directly. After a restart or pruning,
            // the reply therefore still says "completed" when screenshots exist and "not_started"
            // otherwise.
            boolean hasScreenshots = cbaFileService.hasScreenshots(fileId);
            Map<String, Object> result = new HashMap<>();
            result.put("fileId", fileId);
            result.put("hasScreenshots", hasScreenshots);
            result.put("status", hasScreenshots ? "completed" : "not_started");
            result.put("message", hasScreenshots ? "已有截图" : "未开始生成截图");
            return Result.OK(result);
        }
        
        // The whole TaskStatus object is returned here, while the branch above returns a plain
        // map, so clients must handle both shapes.
        return Result.OK(foundTask);
    }

    /**
     * 异步视频转码
     * 开启后台任务，立即返回任务ID
     */
    @AutoLog(value = "文件处理-视频转码")
    @ApiOperation(value = "异步视频转码", notes = "异步为指定视频进行转码，支持多种格式")
    @PostMapping(value = "/transcode")
    public Result<?> transcodeVideo(
            @RequestBody Map<String, String> params) {
        String fileId = params.get("fileId");
        if (fileId == null || fileId.trim().isEmpty()) {
            return Result.error("视频ID不能为空");
        }
        
        // A missing or blank format falls back to "mp4". Quality stays null when absent and is
        // stored as null.
        String targetFormat = params.get("targetFormat");
        if (targetFormat == null || targetFormat.trim().isEmpty()) {
            targetFormat = "mp4";  // 默认转换为mp4格式
        }
        
        // The lambda below needs effectively final values. targetFormat is reassigned above, so it
        // cannot be captured directly and is copied into these locals.
        final String finalFileId = fileId;
        final String finalTargetFormat = targetFormat;
        String quality = params.get("quality"); // 可选的质量参数
        final String finalQuality = quality;

        try {
            log.info("收到视频转码请求，视频ID: {}, 目标格式: {}, 质量: {}", finalFileId, finalTargetFormat, finalQuality);
            
            // 检查是否有相同的任务在执行
            for (TaskStatus task : taskStatusMap.values()) {
                if (finalFileId.equals(task.getTargetId()) && task.isProcessing()) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("taskId", task.getTaskId());
                    result.put("fileId", finalFileId);
                    result.put("status", "processing");
                    result.put("message", "该视频正在处理中，请稍后");
                    return Result.OK(result);
                }
            }
            
            // 创建新任务
            String taskId = "transcode_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            String finalTaskId = taskId;
            TaskStatus status = new TaskStatus(finalTaskId, "transcode", finalFileId);
            
            // 设置任务参数
            Map<String, Object> taskParams = new HashMap<>();
            taskParams.put("targetFormat", finalTargetFormat);
            taskParams.put("quality", finalQuality);
            // While the task is pending or running, its result field carries the request
            // parameters (format and quality). The completion data is passed to complete() later.
            status.setResult(taskParams);
            
            taskStatusMap.put(finalTaskId, status);
            
            // 异步执行转码
            CompletableFuture.runAsync(() -> {
                try {
                    status.start();
                    log.info("开始异步为视频 {} 转码，任务ID: {}, 目标格式: {}", finalFileId, finalTaskId, finalTargetFormat);
                    
                    // TODO: 这里应该调用实际的转码服务
                    // 这是一个模拟实现，实际项目中需要集成视频转码工具（如FFmpeg）
                    
                    // 模拟转码过程
                    for (int i = 0; i <= 10; i++) {
                        // Cancellation is checked before each step. Returning here calls neither
                        // complete nor fail, so the task keeps the state that cancel() set.
                        if (status.isCancelled()) {
                            log.info("转码任务已取消，任务ID: {}", finalTaskId);
                            return;
                        }
                        
                        // i runs from 0 to 10 inclusive, so progress goes 0, 10, …, 100 over 11
                        // steps, each followed by a one-second sleep. The job takes about 11
                        // seconds and still sleeps once after reporting 100%.
                        int progress = i * 10;
                        status.updateProgress(progress, 100);
                        status.setMessage(String.format("转码中：%d%%", progress));
                        
                        // 模拟转码时间
                        Thread.sleep(1000);
                    }
                    
                    Map<String, Object> resultData = new HashMap<>();
                    resultData.put("fileId", finalFileId);
                    resultData.put("targetFormat", finalTargetFormat);
                    resultData.put("outputPath", "/path/to/transcoded/file.mp4");
                    
                    status.complete(resultData);
                    log.info("异步为视频 {} 转码完成，任务ID: {}", finalFileId, finalTaskId);
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupt flag when it throws, so the flag is set
                    // again before recording the failure. Code further up on the pool thread can
                    // then still see the interruption.
                    Thread.currentThread().interrupt();
                    log.error("转码任务被中断，视频ID: {}, 任务ID: {}", finalFileId, finalTaskId, e);
                    status.fail("转码任务被中断");
                } catch (Exception e) {
                    log.error("异步转码失败，视频ID: {}, 任务ID: {}", finalFileId, finalTaskId, e);
                    status.fail(e.getMessage());
                }
            });
            
            // 立即返回任务ID
            Map<String, Object> result = new HashMap<>();
            result.put("taskId", finalTaskId);
            result.put("fileId", finalFileId);
            result.put("targetFormat", finalTargetFormat);
            result.put("status", status.getStatus());
            result.put("message", "已开始转码，请稍后...");
            return Result.OK(result);
        } catch (Exception e) {
            log.error("启动视频转码失败，视频ID: {}", finalFileId, e);
            return Result.error("启动视频转码失败：" + e.getMessage());
        }
    }

    /**
     * 异步视频分析
     * 开启后台任务，立即返回任务ID
     */
    @AutoLog(value = "文件处理-视频分析")
    @ApiOperation(value = "异步视频分析", notes = "异步为指定视频进行分析，提取元数据、场景、人物等信息")
    @PostMapping(value = "/analyze")
    public Result<?> analyzeVideo(
            @RequestBody Map<String, String> params) {
        String fileId = params.get("fileId");
        if (fileId == null || fileId.trim().isEmpty()) {
            return Result.error("视频ID不能为空");
        }
        
        // Defaults to "all". The value may be a comma-separated list such as "metadata,scene".
        String analysisType = params.get("analysisType");
        if (analysisType == null || analysisType.trim().isEmpty()) {
            analysisType = "all";  // 默认执行全部分析
        }
        
        final String finalFileId = fileId;
        final String finalAnalysisType = analysisType;

        try {
            log.info("收到视频分析请求，视频ID: {}, 分析类型: {}", finalFileId, finalAnalysisType);
            
            // 检查是否有相同的任务在执行
            for (TaskStatus task : taskStatusMap.values()) {
                if (finalFileId.equals(task.getTargetId()) && task.isProcessing()) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("taskId", task.getTaskId());
                    result.put("fileId", finalFileId);
                    result.put("status", "processing");
                    result.put("message", "该视频正在分析中，请稍后");
                    return Result.OK(result);
                }
            }
            
            // 创建新任务
            String taskId = "analyze_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            String finalTaskId = taskId;
            TaskStatus status = new TaskStatus(finalTaskId, "analyze", finalFileId);
            
            // 设置任务参数
            Map<String, Object> taskParams = new HashMap<>();
            taskParams.put("analysisType", finalAnalysisType);
            status.setResult(taskParams);
            
            taskStatusMap.put(finalTaskId, status);
            
            // 异步执行分析
            CompletableFuture.runAsync(() -> {
                try {
                    status.start();
                    log.info("开始异步为视频 {} 分析，任务ID: {}, 分析类型: {}", finalFileId, finalTaskId, finalAnalysisType);
                    
                    // 解析分析类型
                    String[] types = finalAnalysisType.split(",");
                    // For "metadata, face" the split gives "metadata" and " face", so totalSteps
                    // is 2 and progress reads 1/2, then 2/2. Each step is counted before its work,
                    // so 2/2 shows while the last type is still running. The message uses the
                    // untrimmed piece, while the switch uses the trimmed one.
                    int totalSteps = types.length;
                    int currentStep = 0;
                    
                    Map<String, Object> analysisResults = new HashMap<>();
                    
                    for (String type : types) {
                        if (status.isCancelled()) {
                            log.info("分析任务已取消，任务ID: {}", finalTaskId);
                            return;
                        }
                        
                        currentStep++;
                        status.updateProgress(currentStep, totalSteps);
                        status.setMessage(String.format("正在分析 %s... (%d/%d)", type, currentStep, totalSteps));
                        
                        // TODO: 根据类型调用具体的分析逻辑
                        String finalType = type.trim();
                        // "all" is a case of its own and does not run the other cases. Unknown
                        // names are logged and skipped but still use up a progress step. Some
                        // result keys differ from the type names: "scene" is stored under "scenes"
                        // and "face" under "faces". A repeated type overwrites its earlier entry.
                        switch (finalType) {
                            case "metadata":
                                // 提取元数据
                                Thread.sleep(2000);
                                analysisResults.put("metadata", "视频元数据分析完成");
                                break;
                            case "scene":
                                // 场景分析
                                Thread.sleep(3000);
                                analysisResults.put("scenes", "场景分析完成，检测到15个场景切换");
                                break;
                            case "face":
                                // 人脸识别
                                Thread.sleep(4000);
                                analysisResults.put("faces", "人脸识别完成，检测到5个人物");
                                break;
                            case "audio":
                                // 音频分析
                                Thread.sleep(2000);
                                analysisResults.put("audio", "音频分析完成");
                                break;
                            case "all":
                                // 全部分析
                                Thread.sleep(5000);
                                analysisResults.put("all", "全部分析完成");
                                break;
                            default:
                                log.warn("未知的分析类型: {}", finalType);
                        }
                    }
                    
                    Map<String, Object> resultData = new HashMap<>();
                    resultData.put("fileId", finalFileId);
                    resultData.put("analysisType", finalAnalysisType);
                    // Holds entries only for recognised types. It is an empty map when no type
                    // matched.
                    resultData.put("results", analysisResults);
                    
                    status.complete(resultData);
                    log.info("异步为视频 {} 分析完成，任务ID: {}", finalFileId, finalTaskId);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log.error("分析任务被中断，视频ID: {}, 任务ID: {}", finalFileId, finalTaskId, e);
                    status.fail("分析任务被中断");
                } catch (Exception e) {
                    log.error("异步分析失败，视频ID: {}, 任务ID: {}", finalFileId, finalTaskId, e);
                    status.fail(e.getMessage());
                }
            });
            
            // 立即返回任务ID
            Map<String, Object> result = new HashMap<>();
            result.put("taskId", finalTaskId);
            result.put("fileId", finalFileId);
            result.put("analysisType", finalAnalysisType);
            result.put("status", status.getStatus());
            result.put("message", "已开始分析，请稍后...");
            return Result.OK(result);
        } catch (Exception e) {
            log.error("启动视频分析失败，视频ID: {}", finalFileId, e);
            return Result.error("启动视频分析失败：" + e.getMessage());
        }
    }

    /**
     * 批量处理任务（异步）
     * 支持批量生成截图、转码等操作
     */
    @PostMapping(value = "/batch")
    public Result<?> batchProcess(@RequestBody Map<String, Object> params) {
        // The body is untyped, so fileIds is an unchecked cast of whatever JSON array was sent. A
        // non-string element surfaces as a ClassCastException at the String.join below, inside the
        // try, and yields an error reply.
        @SuppressWarnings("unchecked")
        List<String> fileIds = (List<String>) params.get("fileIds");
        String operation = (String) params.get("operation");
        
        if (fileIds == null || fileIds.isEmpty()) {
            return Result.error("请选择要处理的视频");
        }
        
        if (operation == null) {
            return Result.error("请指定操作类型");
        }
        
        // Copies the list so the background job iterates its own snapshot rather than the request
        // object.
        final List<String> finalFileIds = new ArrayList<>(fileIds);
        final String finalOperation = operation;

        try {
            log.info("收到批量处理请求，操作类型: {}, 视频数量: {}", finalOperation, finalFileIds.size());
            
            // 创建新任务
            String taskId = "batch_" + finalOperation + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            // The raw operation string is embedded in the id, e.g. "batch_screenshot_" followed by
            // 12 hex digits.
            String finalTaskId = taskId;
            // The target is the comma-joined file list, so ["a","b"] becomes "a,b". Batches skip
            // the running-task check, and lookups by a single fileId match this task only for a
            // one-element batch.
            TaskStatus status = new TaskStatus(finalTaskId, "batch_" + finalOperation, String.join(",", finalFileIds));
            
            // 设置任务参数
            Map<String, Object> taskParams = new HashMap<>();
            taskParams.put("operation", finalOperation);
            taskParams.put("fileIds", finalFileIds);
            taskParams.put("totalCount", finalFileIds.size());
            status.setResult(taskParams);
            
            taskStatusMap.put(finalTaskId, status);
            
            // 异步执行批量处理
            CompletableFuture.runAsync(() -> {
                try {
                    status.start();
                    log.info("开始异步批量处理，任务ID: {}, 操作: {}, 文件数: {}", finalTaskId, finalOperation, finalFileIds.size());
                    
                    List<Map<String, Object>> results = new ArrayList<>();
                    int successCount = 0;
                    int failCount = 0;
                    
                    for (int i = 0; i < finalFileIds.size(); i++) {
                        if (status.isCancelled()) {
                            log.info("批量处理任务已取消，任务ID: {}", finalTaskId);
                            return;
                        }
                        
                        String currentFileId = finalFileIds.get(i);
                        // Progress counts the file being started, so a three-file batch reads 1/3
                        // while the first file is still being handled.
                        status.updateProgress(i + 1, finalFileIds.size());
                        status.setMessage(String.format("正在处理第 %d/%d 个文件", i + 1, finalFileIds.size()));
                        
                        Map<String, Object> fileResult = new HashMap<>();
                        fileResult.put("fileId", currentFileId);
                        
                        try {
                            // operation is non-null here because of the earlier check. An unknown
                            // operation fails every file with the same message, yet the task
                            // itself still completes with a summary.
                            switch (finalOperation) {
                                case "screenshot":
                                    // 批量生成截图
                                    // TODO: 调用实际的截图生成逻辑
                                    Thread.sleep(1000);
                                    fileResult.put("status", "success");
                                    fileResult.put("message", "截图生成成功");
                                    successCount++;
                                    break;
                                case "transcode":
                                    // 批量转码
                                    // TODO: 调用实际的转码逻辑
                                    Thread.sleep(2000);
                                    fileResult.put("status", "success");
                                    fileResult.put("message", "转码成功");
                                    successCount++;
                                    break;
                                case "analyze":
                                    // 批量分析
                                    // TODO: 调用实际的分析逻辑
                                    Thread.sleep(1500);
                                    fileResult.put("status", "success");
                                    fileResult.put("message", "分析成功");
                                    successCount++;
                                    break;
                                default:
                                    fileResult.put("status", "failed");
                                    fileResult.put("message", "未知的操作类型");
                                    failCount++;
                            }
                        } catch (Exception e) {
                            // Catching per-file errors here records one file's failure and lets
                            // the loop go on. An InterruptedException from the sleeps also lands
                            // here: it is counted as that file's failure and the loop continues
                            // with the interrupt flag cleared.
                            log.error("处理文件失败，fileId: {}", currentFileId, e);
                            fileResult.put("status", "failed");
                            fileResult.put("message", e.getMessage());
                            failCount++;
                        }
                        
                        results.add(fileResult);
                    }
                    
                    // Each loop pass raises exactly one of successCount or failCount. When this
                    // point is reached, their sum therefore equals totalCount; a cancelled batch
                    // returns before it.
                    Map<String, Object> summary = new HashMap<>();
                    summary.put("operation", finalOperation);
                    summary.put("totalCount", finalFileIds.size());
                    summary.put("successCount", successCount);
                    summary.put("failCount", failCount);
                    summary.put("details", results);
                    
                    status.complete(summary);
                    log.info("批量处理完成，任务ID: {}, 成功: {}, 失败: {}", finalTaskId, successCount, failCount);
                } catch (Exception e) {
                    // Errors outside the per-file try, such as those from the progress or message
                    // updates, fail the whole batch.
                    log.error("批量处理失败，任务ID: {}", finalTaskId, e);
                    status.fail(e.getMessage());
                }
            });
            
            // 立即返回任务ID
            Map<String, Object> result = new HashMap<>();
            result.put("taskId", finalTaskId);
            result.put("operation", finalOperation);
            result.put("totalCount", finalFileIds.size());
            result.put("status", status.getStatus());
            result.put("message", "已开始批量处理，请稍后...");
            return Result.OK(result);
        } catch (Exception e) {
            log.error("启动批量处理失败", e);
            return Result.error("启动批量处理失败：" + e.getMessage());
        }
    }
}

/*
 * Exposes REST endpoints under /lehuo/file/compensation for repairing missing file metadata, each
 * a thin wrapper over MetadataCompensationService. Stats and single-file calls return the service
 * result directly, while the bulk call only collects matching file ids and passes them to the
 * service's async method. Every handler catches any exception, logs it and returns Result.error
 * carrying the exception message instead of letting it propagate.
 */
package org.jeecg.modules.lehuo.files.directory;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.modules.lehuo.files.metadata.MetadataCompensationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/lehuo/file/compensation")
@Api(tags = "文件数据补偿")
public class MetadataCompensationController {

    @Autowired
    private MetadataCompensationService metadataCompensationService;

    /**
     * 获取需要补偿的文件统计
     */
    @AutoLog(value = "文件-获取补偿统计")
    @ApiOperation(value = "文件-获取补偿统计", notes = "获取需要补偿元数据的文件统计信息")
    @GetMapping("/getCompensationStats")
    public Result<?> getCompensationStats() {
        try {
            // The service's counts are returned as they are, so the keys in the response are
            // whatever the service puts in the map.
            Map<String, Integer> stats = metadataCompensationService.getCompensationStats();
            return Result.OK(stats);
        } catch (Exception e) {
            log.error("获取补偿统计失败", e);
            return Result.error("获取统计失败：" + e.getMessage());
        }
    }

    /**
     * 一键补偿所有文件
     */
    @AutoLog(value = "文件-一键补偿元数据")
    @ApiOperation(value = "文件-一键补偿元数据", notes = "补偿所有缺失元数据的文件")
    @PostMapping("/compensateAllMetadata")
    public Result<?> compensateAllMetadata(
            @RequestParam(name = "limit", defaultValue = "1000") Integer limit,
            @RequestParam(name = "fileType", required = false) String fileType) {

        // limit (default 1000) and fileType (null when the parameter is omitted) are passed
        // unchanged to the query.
        try {
            log.info("开始一键补偿元数据, limit={}, fileType={}", limit, fileType);
            long startTime = System.currentTimeMillis();

            // 查询需要补偿的文件ID列表
            List<String> fileIds = metadataCompensationService.findFilesNeedingCompensation(limit, fileType);

            // An empty id list returns early with total 0, so compensateAsync is never called with
            // an empty list.
            if (fileIds.isEmpty()) {
                return Result.OK("没有需要补偿的文件",
                        java.util.Map.of("total", 0, "message", "所有文件元数据已完整"));
            }

            // 异步执行补偿
            metadataCompensationService.compensateAsync(fileIds);

            // costMs runs from before the query until compensateAsync returns, so it reflects the
            // submission time, not the time of any work that call leaves running.
            long cost = System.currentTimeMillis() - startTime;

            Map<String, Object> result = new HashMap<>();
            result.put("total", fileIds.size());
            result.put("message", String.format("已提交 %d 个文件进行异步补偿", fileIds.size()));
            result.put("costMs", cost);

            log.info("一键补偿提交完成: total={}, cost={}ms", fileIds.size(), cost);

            return Result.OK(result);

        } catch (Exception e) {
            log.error("一键补偿失败", e);
            return Result.error("补偿失败：" + e.getMessage());
        }
    }

    /**
     * 补偿单个文件
     */
    @AutoLog(value = "文件-补偿单个文件")
    @ApiOperation(value = "文件-补偿单个文件", notes = "补偿单个文件的缺失元数据")
    @PostMapping("/compensateSingle")
    public Result<?> compensateSingle(@RequestParam("fileId") String fileId) {
        try {
            // Always uses FULL mode; a false return becomes an error response, while exceptions
            // from the service fall to the catch below.
            boolean success = metadataCompensationService.compensateSingleFile(
                    fileId,
                    MetadataCompensationService.CompensationMode.FULL
            );

            if (success) {
                return Result.OK("补偿成功");
            } else {
                return Result.error("补偿失败，文件可能不需要补偿或不存在");
            }

        } catch (Exception e) {
            log.error("补偿文件失败: {}", fileId, e);
            return Result.error("补偿失败：" + e.getMessage());
        }
    }
}

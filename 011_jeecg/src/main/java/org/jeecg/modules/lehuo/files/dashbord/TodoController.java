/*
 * Marks files as to-do items by writing a status string and a timestamp onto the file record, and
 * lists, clears or bulk-sets those marks. Set and batch set fill both fields on loaded entities
 * and save them back; remove clears both with a direct column update. The list endpoint counts a
 * file as a to-do only while its status is non-null and non-empty and its deleted flag is 0,
 * newest mark first. Errors are caught, logged and returned as generic failure results.
 */
package org.jeecg.modules.lehuo.files.dashbord;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.List;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 待办事项管理API
 */
@Api(tags = "待办事项管理")
@RestController
@RequestMapping("/lehuo/todo")
public class TodoController {
    
    private static final Logger log = LoggerFactory.getLogger(TodoController.class);
    
    @Autowired
    private ICbaFileService cbaFileService;
    
    /**
     * 获取待办列表
     */
    @ApiOperation("获取待办列表")
    @GetMapping("/list")
    public Result<?> list(@RequestParam(required = false) String groupId) {
        try {
            // A status of "" counts as no to-do here, so such rows are left out even though set
            // accepts an empty string.
            List<CbaFile> files = cbaFileService.lambdaQuery()
                    .isNotNull(CbaFile::getTodoStatus)
                    .ne(CbaFile::getTodoStatus, "")
                    .eq(CbaFile::getDeleted, 0)
                    .orderByDesc(CbaFile::getTodoTime)
                    .list();
                    
            return Result.OK(files);
            
        } catch (Exception e) {
            log.error("获取待办列表失败", e);
            return Result.error("获取失败");
        }
    }
    
    /**
     * 设置待办事项
     */
    @PostMapping("/set")
    public Result<?> setTodo(@RequestBody JSONObject params) {
        try {
            String fileId = params.getString("fileId");
            String todoStatus = params.getString("todoStatus");
            
            if (fileId == null || todoStatus == null) {
                return Result.error("参数不完整");
            }
            
            // Looking the file up first lets an unknown id return a distinct not-found error
            // instead of a silent no-op update.
            CbaFile file = cbaFileService.getById(fileId);
            if (file == null) {
                return Result.error("文件不存在");
            }
            
            file.setTodoStatus(todoStatus);
            file.setTodoTime(new Date());
            cbaFileService.updateById(file);
            
            return Result.OK("设置成功");
            
        } catch (Exception e) {
            log.error("设置待办失败", e);
            return Result.error("设置失败");
        }
    }
    
    /**
     * 取消待办事项
     */
    @PostMapping("/remove")
    public Result<?> removeTodo(@RequestBody JSONObject params) {
        try {
            String fileId = params.getString("fileId");
            
            // Clearing uses a column update rather than the entity setters because updateById,
            // under MyBatis-Plus's default field strategy, skips null fields and would leave the
            // old values in place.
            CbaFile file = cbaFileService.getById(fileId);
            if (file == null) {
                return Result.error("文件不存在");
            }
            
            // 使用 lambdaUpdate 直接将 todo_status 和 todo_time 设为 null
            boolean updated = cbaFileService.lambdaUpdate()
                    .eq(CbaFile::getId, fileId)
                    .set(CbaFile::getTodoStatus, null)
                    .set(CbaFile::getTodoTime, null)
                    .update();
            
            // updated is false when the update touched no row, for example if no row matched the
            // id when it ran.
            if (updated) {
                return Result.OK("取消成功");
            } else {
                return Result.error("取消失败");
            }
            
        } catch (Exception e) {
            log.error("取消待办失败", e);
            return Result.error("取消失败");
        }
    }
    
    /**
     * 批量设置待办
     */
    @ApiOperation("批量设置待办")
    @PostMapping("/batchSet")
    public Result<?> batchSetTodo(@RequestBody JSONObject params) {
        try {
            JSONArray fileIdArray = params.getJSONArray("fileIds");
            // Converting only when the array is present keeps a missing fileIds key from throwing;
            // the resulting null is caught by the incomplete-parameters check.
            List<String> fileIds = fileIdArray == null ? null : fileIdArray.toJavaList(String.class);
            String todoStatus = params.getString("todoStatus");
            
            if (fileIds == null || fileIds.isEmpty() || todoStatus == null) {
                return Result.error("参数不完整");
            }
            
            // Ids with no matching file are skipped silently: posting three ids of which one is
            // unknown updates two files and the message reports 2.
            List<CbaFile> files = cbaFileService.listByIds(fileIds);
            Date now = new Date();
            for (CbaFile file : files) {
                file.setTodoStatus(todoStatus);
                file.setTodoTime(now);
            }
            // All changed entities are written in a single batch call after the loop instead of
            // one update per file.
            cbaFileService.updateBatchById(files);
            
            return Result.OK("批量设置成功，共 " + files.size() + " 个文件");
            
        } catch (Exception e) {
            log.error("批量设置待办失败", e);
            return Result.error("设置失败");
        }
    }
}

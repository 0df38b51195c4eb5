/*
 * Serves REST endpoints that keep each group's pinned folders as one JSON array string in the
 * config service and report how many file records lie under a path. The list endpoint reads the
 * stored array and adds a live count to each entry, and the save endpoint overwrites the whole
 * array. The count and batchCount endpoints return counts on demand. Every count in the endpoints
 * goes through countFilesInFolder, which queries the database by path prefix rather than walking
 * the disk.
 */
package org.jeecg.modules.lehuo.files.dashbord;

import cn.hutool.core.convert.Convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.service.ICbaConfigService;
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
 * @Description: 常用文件夹Controller
 */
@Api(tags="常用文件夹管理")
@RestController
@RequestMapping("/lehuo/pinnedFolder")
public class PinnedFolderController {
    
    private static final Logger log = LoggerFactory.getLogger(PinnedFolderController.class);
    
    @Autowired
    private ICbaConfigService cbaConfigService;
    
    @Autowired
    private ICbaFileService cbaFileService;
    
    /**
     * 获取常用文件夹列表
     */
    @ApiOperation(value="获取常用文件夹列表")
    @GetMapping(value = "/list")
    public Result<?> list(@RequestParam(name = "groupId", required = true) String groupId) {
        try {
            // For groupId "g1" the key is "g1_pinned_folders", and save builds the same key, so
            // the two endpoints stay in step.
            String field = groupId + "_pinned_folders";
            // A group that has never saved gets "[]", so the endpoint returns an empty list
            // instead of failing.
            String value = cbaConfigService.getConfigValue(field, "[]");
            
            // If the stored value is not a JSON array, parsing throws and the catch below returns
            // an error result.
            JSONArray folders = JSON.parseArray(value);
            List<JSONObject> result = new ArrayList<>();
            
            for (int i = 0; i < folders.size(); i++) {
                JSONObject folder = folders.getJSONObject(i);
                String path = folder.getString("path");
                
                int count = countFilesInFolder(path);
                // The count exists only in the response and is never written back, replacing any
                // "count" the saved entry carried.
                folder.put("count", count);
                
                result.add(folder);
            }
            
            return Result.OK(result);
        } catch (Exception e) {
            log.error("获取常用文件夹失败", e);
            return Result.error("获取失败");
        }
    }
    
    /**
     * 保存常用文件夹列表
     */
    @ApiOperation(value="保存常用文件夹列表")
    @PostMapping(value = "/save")
    public Result<?> save(@RequestParam(name = "groupId", required = true) String groupId, 
                         @RequestBody List<Map<String, Object>> folders) {
        try {
            String field = groupId + "_pinned_folders";
            // The posted list replaces the stored value as a whole with no merge, and an empty
            // list stores "[]".
            String value = JSON.toJSONString(folders);
            
            cbaConfigService.saveConfig(field, value);
            
            return Result.OK("保存成功");
        } catch (Exception e) {
            log.error("保存常用文件夹失败", e);
            return Result.error("保存失败");
        }
    }
    
    /**
     * 获取文件夹文件数量
     */
    @ApiOperation(value="获取文件夹文件数量")
    @GetMapping(value = "/count")
    public Result<?> count(@RequestParam(name = "path", required = true) String path) {
        try {
            // Query failures are already turned into 0 inside countFilesInFolder, so this catch
            // seldom fires.
            int count = countFilesInFolder(path);
            return Result.OK(count);
        } catch (Exception e) {
            log.error("获取文件数量失败", e);
            return Result.error("获取失败");
        }
    }
    
    /**
     * 批量获取文件夹文件数量
     */
    @ApiOperation(value="批量获取文件夹文件数量")
    @PostMapping(value = "/batchCount")
    public Result<?> batchCount(@RequestBody List<String> paths) {
        try {
            Map<String, Integer> result = new HashMap<>();
            
            // Repeated paths collapse into one key, and HashMap gives no guaranteed order in the
            // result.
            for (String path : paths) {
                result.put(path, countFilesInFolder(path));
            }
            
            return Result.OK(result);
        } catch (Exception e) {
            log.error("批量获取文件数量失败", e);
            return Result.error("获取失败");
        }
    }
    
    /**
     * 统计文件夹下的文件数量
     */
    private int countFilesInFolder(String folderPath) {
        try {
            LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
            // A right-side LIKE ('folderPath%') matches every path that begins with folderPath,
            // such as "/a/x.mp4" for "/a".
            wrapper.likeRight(CbaFile::getPath, folderPath);
            // Only rows whose deleted flag is 0 are counted.
            wrapper.eq(CbaFile::getDeleted, 0);
            
            Long count = cbaFileService.count(wrapper);
            // Hutool converts the Long count to an int.
            return Convert.toInt(count);
        } catch (Exception e) {
            log.error("计算文件数量失败: {}", folderPath, e);
            // Errors yield 0, so callers cannot tell a failed query from an empty folder.
            return 0;
        }
    }
    
    /**
     * 递归统计文件夹下的文件
     */
    private int countFilesRecursive(File folder) {
        int count = 0;
        // listFiles returns null for a non-directory or an I/O error, and that case counts as 0
        // files.
        File[] files = folder.listFiles();
        
        if (files != null) {
            for (File file : files) {
                // Subfolders are recursed into and add only their files, so directories themselves
                // are never counted.
                if (file.isDirectory()) {
                    count += countFilesRecursive(file);
                } else {
                    count++;
                }
            }
        }
        
        return count;
    }
}

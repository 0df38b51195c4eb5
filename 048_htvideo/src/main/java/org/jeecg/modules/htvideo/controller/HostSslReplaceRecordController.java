/*
 * Manages stored host records under /ht/host through the MyBatis-Plus service
 * IHostSslReplaceRecordService. The list endpoint builds a Page and an optional QueryWrapper
 * filter. Add, edit, delete, batch delete and lookup by id map directly onto the service's save,
 * updateById, removeById, removeByIds and getById. Add blanks the certificate, CNAME and push
 * server fields. The two modify endpoints each load a record by id, overwrite one pair of fields
 * and write the record back.
 */
package org.jeecg.modules.htvideo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.htvideo.entity.HostSslReplaceRecord;
import org.jeecg.modules.htvideo.service.IHostSslReplaceRecordService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 域名管理
 */
@Api(tags="域名管理")
@RestController
@RequestMapping("/ht/host")
public class HostSslReplaceRecordController {
    private static final Logger log = LoggerFactory.getLogger(HostSslReplaceRecordController.class);
    /**
     * Injected service that carries every database read and write in this controller.
     */
    @Autowired
    private IHostSslReplaceRecordService hostSslReplaceRecordService;
    
    /**
     * 分页列表查询
     */
    @ApiOperation("域名管理-分页列表查询")
    @PostMapping("/list")
    public Result<IPage<HostSslReplaceRecord>> queryPageList(@RequestBody Map<String, Object> params) {
        // 1. 分页参数
        Page<HostSslReplaceRecord> page = new Page<>(
                Integer.parseInt(params.getOrDefault("pageNo", 1).toString()),
                Integer.parseInt(params.getOrDefault("pageSize", 10).toString())
        );

        // 2. 查询
        QueryWrapper<HostSslReplaceRecord> queryWrapper = new QueryWrapper<>();
        // pageNo defaults to 1 and pageSize to 10 when absent; a value that is not an integer
        // string makes Integer.parseInt throw NumberFormatException. Filters are added only for
        // keys with non-null values, and with neither key present every record is paged.
        if (params.get("host") != null) {
            // like matches host as a substring, e.g. "abc" matches any host containing abc.
            queryWrapper.like("host", params.get("host"));
        }
        if (params.get("nameserverCheck") != null) {
            // The request key nameserverCheck maps to the column nameserver_check and must match
            // exactly.
            queryWrapper.eq("nameserver_check", params.get("nameserverCheck"));
        }
        // The returned IPage carries the records of the requested page together with its paging
        // data.
        IPage<HostSslReplaceRecord> pageList = hostSslReplaceRecordService.page(page, queryWrapper);
        return Result.OK(pageList);
    }


    /**
     * 添加
     */
    @ApiOperation("域名管理-添加")
    @PostMapping("/add")
    public Result<String> add(@RequestBody HostSslReplaceRecord hostSslReplaceRecord) {
        // 不接收证书、CNAME及推送服务器相关字段
        hostSslReplaceRecord.setSslCert(null);
        // With the setters around it, this clears the certificate, chain, fullchain, CNAME and
        // push server fields, so values sent for them in the body are not saved by add.
        hostSslReplaceRecord.setSslChain(null);
        hostSslReplaceRecord.setSslFullchain(null);
        hostSslReplaceRecord.setCnameRecord(null);
        hostSslReplaceRecord.setCheckedCnameRecord(null);
        hostSslReplaceRecord.setPushServers(null);
        hostSslReplaceRecord.setCheckedPushServers(null);

        hostSslReplaceRecordService.save(hostSslReplaceRecord);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     */
    @ApiOperation("域名管理-编辑")
    @PostMapping("/edit")
    public Result<String> edit(@RequestBody HostSslReplaceRecord hostSslReplaceRecord) {
        // Writes the body's fields onto the row with the body's id, including the fields add
        // clears; Result.OK is returned without checking updateById's outcome.
        hostSslReplaceRecordService.updateById(hostSslReplaceRecord);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     */
    @ApiOperation("域名管理-通过id删除")
    @PostMapping("/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        hostSslReplaceRecordService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     */
    @ApiOperation("域名管理-批量删除")
    @PostMapping("/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // ids is comma-separated: "a,b,c" becomes the list [a, b, c] passed to removeByIds.
        hostSslReplaceRecordService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     */
    @ApiOperation("域名管理-通过id查询")
    @PostMapping("/queryById")
    public Result<HostSslReplaceRecord> queryById(@RequestParam(name = "id", required = true) String id) {
        // getById returns null for an unknown id, and that null is still wrapped in Result.OK.
        HostSslReplaceRecord hostSslReplaceRecord = hostSslReplaceRecordService.getById(id);
        return Result.OK(hostSslReplaceRecord);
    }

    /**
     * 只修改cname_record和checked_cname_record
     */
    @ApiOperation("域名管理-只修改CNAME相关字段")
    @PostMapping("/modifyCnameById")
    public Result<String> modifyCnameById(@RequestBody Map<String, String> params) {
        String id = params.get("id");
        String cnameRecord = params.get("cnameRecord");
        String checkedCnameRecord = params.get("checkedCnameRecord");
        // Only a missing id is rejected; missing cnameRecord or checkedCnameRecord keys are read
        // as null and set on the record as null.
        if (id == null) {
            return Result.error("id不能为空");
        }
        // Loading first lets an unknown id return an error, and the update below then sends back
        // the stored record with only the two CNAME fields changed.
        HostSslReplaceRecord record = hostSslReplaceRecordService.getById(id);
        if (record == null) {
            return Result.error("未找到对应记录");
        }
        record.setCnameRecord(cnameRecord);
        record.setCheckedCnameRecord(checkedCnameRecord);
        hostSslReplaceRecordService.updateById(record);
        return Result.OK("CNAME相关字段修改成功！");
    }

    /**
     * 只修改push_servers和checked_push_servers
     */
    @ApiOperation("域名管理-只修改推送服务器相关字段")
    @PostMapping("/modifyPushServersById")
    public Result<String> modifyPushServersById(@RequestBody Map<String, String> params) {
        // Same load-change-save sequence as modifyCnameById, applied to pushServers and
        // checkedPushServers; an absent key sets that field to null on the loaded record.
        String id = params.get("id");
        String pushServers = params.get("pushServers");
        String checkedPushServers = params.get("checkedPushServers");
        if (id == null) {
            return Result.error("id不能为空");
        }
        HostSslReplaceRecord record = hostSslReplaceRecordService.getById(id);
        if (record == null) {
            return Result.error("未找到对应记录");
        }
        record.setPushServers(pushServers);
        record.setCheckedPushServers(checkedPushServers);
        hostSslReplaceRecordService.updateById(record);
        return Result.OK("推送服务器相关字段修改成功！");
    }
}

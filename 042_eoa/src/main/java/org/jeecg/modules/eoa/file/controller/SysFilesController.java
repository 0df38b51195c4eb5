/*
 * Serves the REST endpoints under /eoa/files for a document and folder store, where SysFiles rows
 * form a tree through parentId and SysFilesAuth rows hold each user's authority on a folder. Most
 * handlers pass their input to one of three services (files, per-user authority, and
 * listing/operation tracking) and wrap what comes back in a Result. Folders are marked by izFolder
 * "1", and removal mostly goes through updateDelFlag with a root id rather than a plain delete.
 * The two public share endpoints first check the share with validateShareFile and then walk up the
 * parent chain with isWithinShare before they list or stream anything. Changing a user's authority
 * needs the logged-in caller to hold owner or admin on the same file.
 */
package org.jeecg.modules.eoa.file.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.eoa.file.entity.SysFiles;
import org.jeecg.modules.eoa.file.entity.SysFilesAuth;
import org.jeecg.modules.eoa.file.entity.SysFilesOperate;
import org.jeecg.modules.eoa.file.service.ISysFilesAuthService;
import org.jeecg.modules.eoa.file.service.ISysFilesOperateService;
import org.jeecg.modules.eoa.file.service.ISysFilesService;
import org.jeecg.modules.eoa.file.vo.SysFileLogVo;
import org.jeecg.modules.eoa.file.vo.SysFilesAuthVo;
import org.jeecg.modules.eoa.file.vo.SysFilesVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 知识库-文档管理
 */
@Api(tags = "知识库-文档管理")
@RestController("sysFilesController")
@RequestMapping("/eoa/files")
public class SysFilesController extends JeecgController<SysFiles, ISysFilesService> {
    private static final Logger logger = LoggerFactory.getLogger(SysFilesController.class);
    /**
     * The file service does the row work: saving, paging, soft deletes, copy and move, downloads,
     * share checks and usage counts.
     */
    @Autowired
    private ISysFilesService sysFilesService;
    @Autowired
    private ISysFilesAuthService sysFilesAuthService;
    @Autowired
    private ISysFilesOperateService sysFilesOperateService;

    /**
     * 分页列表查询
     *
     * @param sysFiles
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "知识库-文档管理-分页列表查询")
    @ApiOperation(value = "知识库-文档管理-分页列表查询", notes = "知识库-文档管理-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> pageQuery(SysFiles sysFiles,
                               @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                               @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                               HttpServletRequest req) {
        // Query conditions come from the bound SysFiles fields together with the raw request
        // parameter map, so filters arrive as query string values.
        QueryWrapper<SysFiles> queryWrapper = QueryGenerator.initQueryWrapper(sysFiles, req.getParameterMap());
        // pageNo counts from 1, and the defaults give the first ten rows.
        Page<SysFiles> page = new Page<SysFiles>(pageNo, pageSize);
        IPage<SysFiles> pageList = sysFilesService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param sysFiles
     * @return
     */
    @AutoLog(value = "知识库-文档管理-添加")
    @ApiOperation(value = "知识库-文档管理-添加", notes = "知识库-文档管理-添加")
    @PostMapping(value = "/add")
    public Result<?> addFile(@RequestBody SysFiles sysFiles) {
       // Plain save with no activity log entry, unlike addSysFile, which also writes to the file
       // log.
       sysFilesService.save(sysFiles);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param sysFiles
     * @return
     */
    @AutoLog(value = "知识库-文档管理-编辑")
    @ApiOperation(value = "知识库-文档管理-编辑", notes = "知识库-文档管理-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> editFile(@RequestBody SysFiles sysFiles) {
        // Writes the row whose id is in the body, so a body without an id updates nothing.
        sysFilesService.updateById(sysFiles);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "知识库-文档管理-通过id删除")
    @ApiOperation(value = "知识库-文档管理-通过id删除", notes = "知识库-文档管理-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> deleteById(@RequestParam(name = "id", required = true) String id) {
        // Goes straight through the generic remove by id, while deleteFileById marks the row
        // through updateDelFlag with a root id.
        sysFilesService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "知识库-文档管理-批量删除")
    @ApiOperation(value = "知识库-文档管理-批量删除", notes = "知识库-文档管理-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // ids is split on commas, so "a,b" removes two rows, and "a,,b" also passes an empty id in
        // the list.
        this.sysFilesService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "知识库-文档管理-通过id查询")
    @ApiOperation(value = "知识库-文档管理-通过id查询", notes = "知识库-文档管理-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        SysFiles sysFiles = sysFilesService.getById(id);
        return Result.OK(sysFiles);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param sysFiles
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportFiles(HttpServletRequest request, SysFiles sysFiles) {
        // Export uses the base controller's Excel support, with the bound SysFiles fields as the
        // filter and the given sheet title.
        return super.exportXls(request, sysFiles, SysFiles.class, "知识库-文档管理");
    }

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importFiles(HttpServletRequest request, HttpServletResponse response) {
        return super.importExcel(request, response, SysFiles.class);
    }

    /**
     * 分页列表查询文件列表
     * @param sysFiles
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "知识库-文档管理-分页列表查询")
    @ApiOperation(value = "知识库-文档管理-分页列表查询", notes = "知识库-文档管理-分页列表查询")
    @GetMapping(value = "/getFileList")
    public Result<?> queryFileList(SysFiles sysFiles,
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize, HttpServletRequest req) {
        // A non-empty type picks the typed listing, and then searchType is not passed on;
        // otherwise searchType is passed and type is not.
        String type = req.getParameter("type");
        String keyword = req.getParameter("keyword");
        String userId = req.getParameter("userId");
        String searchType = req.getParameter("searchType");
        Page<SysFiles> page = new Page<>(pageNo, pageSize);
        IPage<SysFiles> pageList = null;
        // Both branches get the same page, entity filter, keyword and userId; they differ only in
        // the last argument and the service method.
        if(oConvertUtils.isNotEmpty(type)){
            pageList = sysFilesOperateService.getFileListByType(page, sysFiles, keyword, userId, type);
        }else{
            pageList = sysFilesOperateService.getFileList(page, sysFiles, keyword, userId, searchType);
        }
        return Result.OK(pageList);
    }

    /**
     * 添加文件
     * @param file
     * @return
     */
    @AutoLog(value = "知识库-文档管理-添加")
    @ApiOperation(value = "知识库-文档管理-添加", notes = "知识库-文档管理-添加")
    @PostMapping(value="/addSysFile")
    public Result<SysFiles> addSysFile(@RequestBody SysFiles file){
        Result<SysFiles> result = new Result<>();
        // The row is saved before the log entry is built, because the log is keyed by
        // file.getId().
        sysFilesService.save(file);
        JSONObject params = new JSONObject();
        // The log payload is a small JSON object such as
        // {"type":"copy","izFolder":"1","fileName":"Reports"}, with izFolder "1" marking a folder.
        params.put("type", "copy");
        params.put("izFolder", file.getIzFolder());
        params.put("fileName", file.getFileName());
        /**写入文件动态表**/
        sysFilesService.addSysDataLog(file.getId(),params.toJSONString());
        result.setResult(file);
        result.setMessage("添加成功");
        return result;
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "知识库-文档管理-通过id删除")
    @ApiOperation(value = "知识库-文档管理-通过id删除", notes = "知识库-文档管理-通过id删除")
    @DeleteMapping(value = "/deleteFileById")
    public Result<?> deleteFileById(@RequestParam(name = "id", required = true) String id, @RequestParam(name="rootId") String rootId) {
        // Removal is done by updateDelFlag, given both the file id and the id of its top-level
        // folder.
        sysFilesService.updateDelFlag(id, rootId);
        return Result.OK("删除成功!");
    }

    /**
     * 上传文件
     * @param request
     * @param response
     * @return
     */
    @PostMapping(value="/uploadSysFile")
    public Result<SysFiles> uploadSysFile(HttpServletRequest request, HttpServletResponse response) {
        Result<SysFiles> result = new Result<>();
        // The service reads the upload from the request itself; a null return is the only failure
        // signal and is reported as an unsuccessful result with a message.
        SysFiles file = sysFilesService.addSysFile(request);
        if (null != file) {
            result.setResult(file);
            result.setSuccess(true);
        } else {
            result.setMessage("上传失败！");
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 根据parentId搜索目录， 当parentId没有值时, 根据文件名称搜索顶级目录
     * @param parentId 父ID
     * @param searchText 前端搜索框输入的值
     * @return
     */
    @GetMapping(value="/searchFolder")
    public Result<List<SysFiles>> searchFolder(@RequestParam(name="parentId", required=false)String parentId,
                                               @RequestParam(name="searchText", required=false)String searchText) {
        // The Shiro principal is read up front but used only in the top-level branch; a
        // child-folder search does not depend on who is logged in.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        List<SysFiles> list;
        LambdaQueryWrapper<SysFiles> query = new LambdaQueryWrapper<>();
        // With a parentId the query returns only live child folders of that parent, with a LIKE
        // match on name when searchText is given; without one, the authority service searches
        // top-level folders visible to the current user.
        if(oConvertUtils.isNotEmpty(parentId)){
            query.eq(SysFiles::getIzFolder, "1");
            if(oConvertUtils.isNotEmpty(searchText)){
                query.like(SysFiles::getFileName, searchText);
            }
            query.eq(SysFiles::getParentId, parentId);
            query.eq(SysFiles::getDelFlag, String.valueOf(CommonConstant.DEL_FLAG_0));
            list = sysFilesService.list(query);
        }else{
            list = sysFilesAuthService.searchFolder(searchText, sysUser.getId());
        }
        return Result.ok(list);
    }

    /**
     * 生成我的文件夹
     * @param sysFiles
     * @return
     */
    @PutMapping(value="/generateMyFile")
    public Result<SysFiles> generateMyFile(@RequestBody SysFiles sysFiles) {
        // The service builds and returns the folder; the body is only its input.
        SysFiles file = sysFilesService.generateMyFile(sysFiles);
        return Result.ok(file);
    }

    /**
     * 新建文件夹
     * @param sysFiles
     * @return
     */
    @PutMapping(value="/createAFolder")
    public Result<SysFiles> createFolder(@RequestBody SysFiles sysFiles) {
        // The folder row is saved first so that its id exists when the authority rows for the
        // users in userData are created against it.
        sysFilesService.save(sysFiles);
        String userData = sysFiles.getUserData();
        sysFilesAuthService.addAuthUser(userData, sysFiles.getId());
        return Result.ok(sysFiles);
    }

    /**
     * 获取根目录列表
     * @param userId
     * @param tenantId
     * @return
     */
    @GetMapping(value="/getIzRootFolderList")
    public Result<List<SysFilesAuthVo>> getIzRootFolderList(@RequestParam(name="userId")String userId, @RequestParam(name="tenantId")String tenantId) {
        // Both userId and tenantId are required and are passed as given, with no check against the
        // logged-in user.
        List<SysFilesAuthVo> list = sysFilesAuthService.getIzRootFolderList(userId, tenantId);
        return Result.ok(list);
    }

    /**
     * 复制到
     * @param sysFilesVo
     * @return
     */
    @PostMapping(value="/copyFiles")
    public Result<String> copyFiles(@RequestBody SysFilesVo sysFilesVo) {
        // Copy logic and validation are handled by the service; the endpoint always answers with
        // the same success text once the call returns.
        sysFilesService.copyFiles(sysFilesVo);
        return Result.ok("复制成功");
    }

    /**
     * 移动到
     * @param sysFilesVo
     * @return
     */
    @PostMapping(value="/moveFiles")
    public Result<String> moveFiles(@RequestBody SysFilesVo sysFilesVo) {
        sysFilesService.moveFiles(sysFilesVo);
        return Result.ok("移动成功");
    }

    /**
     * 获取共享目录中文件夹所授权的用户信息
     * @param fileId
     * @return
     */
    @GetMapping(value="/getShareFolder")
    public Result<Map<String, Object>> getShareFolder(@RequestParam(name="fileId")String fileId) {
        // Combines the folder row and its shared users into one map under the keys sysFile and
        // authVoList; sysFile is null when no row has that id.
        Map<String, Object> map = new HashMap();
        SysFiles sysFile = sysFilesService.getById(fileId);
        List<SysFilesAuthVo> authVoList = sysFilesAuthService.getShareUser(fileId);
        map.put("sysFile", sysFile);
        map.put("authVoList", authVoList);
        return Result.ok(map);
    }

    /**
     * 移交文件夹
     * @param sysFilesVo
     * @return
     */
    @PostMapping(value="/entrustedFolder")
    public Result<String> entrustedFolder(@RequestBody SysFilesVo sysFilesVo) {
        sysFilesAuthService.entrustedFolder(sysFilesVo);
        return Result.ok("变更成功");
    }

    /**
     * 变更权限
     * @param sysFilesVo
     * @return
     */
    @PostMapping(value="/changeAuth")
    public Result<String> changeAuth(@RequestBody SysFilesVo sysFilesVo) {
        // The caller must be logged in and hold owner or admin on the same fileId before anyone's
        // authority can be changed.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if(null == sysUser) {
            return Result.error("您没有权限！");
        }
        LambdaQueryWrapper<SysFilesAuth> callerQuery = new LambdaQueryWrapper<>();
        callerQuery.eq(SysFilesAuth::getFileId, sysFilesVo.getFileId());
        callerQuery.eq(SysFilesAuth::getUserId, sysUser.getId());
        SysFilesAuth callerAuth = sysFilesAuthService.getOne(callerQuery);
        if(null == callerAuth || !("owner".equals(callerAuth.getAuthority()) || "admin".equals(callerAuth.getAuthority()))) {
            return Result.error("您没有权限！");
        }
        // The same file and target user condition serves both to read the old authority and as the
        // filter for the update.
        LambdaQueryWrapper<SysFilesAuth> query = new LambdaQueryWrapper<>();
        query.eq(SysFilesAuth::getFileId, sysFilesVo.getFileId());
        query.eq(SysFilesAuth::getUserId, sysFilesVo.getUserId());
        SysFilesAuth authOne = sysFilesAuthService.getOne(query);

        // Only authority is set on this entity, so the update changes that column on the matched
        // row and leaves the rest as it was.
        SysFilesAuth sysFilesAuth = new SysFilesAuth();
        sysFilesAuth.setAuthority(sysFilesVo.getAuthority());
        sysFilesAuthService.update(sysFilesAuth, query);
        //添加到文件动态表
        sysFilesAuthService.insertFileDataLog(sysFilesVo, authOne.getAuthority());
        return Result.ok("变更权限成功");
    }

    /**
     * 移除数据
     * @param sysFilesVo
     * @return
     */
    @DeleteMapping(value="/deleteAuth")
    public Result<String> deleteAuth(@RequestBody SysFilesVo sysFilesVo, HttpServletRequest req) {
        // Identifies one authority row by file and user, the same pair that remove uses below.
        LambdaQueryWrapper<SysFilesAuth> query = new LambdaQueryWrapper<>();
        query.eq(SysFilesAuth::getFileId, sysFilesVo.getFileId());
        query.eq(SysFilesAuth::getUserId, sysFilesVo.getUserId());

        SysFilesAuth sysFilesAuth = sysFilesAuthService.getOne(query);
        // An owner row is never removed here; the request gets a generic failure instead.
        if("owner".equals(sysFilesAuth.getAuthority())) {
            return Result.error("操作失败, 请稍后重试");
        }
        sysFilesAuthService.remove(query);
        // moveType comes from the query string, not the JSON body; only "remove" sends the removal
        // notice, and it is sent after the row is gone.
        String moveType = req.getParameter("moveType");
        if(oConvertUtils.isNotEmpty(moveType) && "remove".equals(moveType)) {
            sysFilesAuthService.sendMsgRemoveContent(sysFilesVo.getFileId(), sysFilesVo.getUserId());
        }
        return Result.ok("移除成功");
    }

    /**
     * 取消共享文件夹
     * @param sysFilesVo
     * @return
     */
    @DeleteMapping(value="/deleteShareFolder")
    public Result<String> deleteShareFolder(@RequestBody SysFilesVo sysFilesVo) {
        // Cancelling the share is handled by the file service, using the file and user data in the
        // body.
        sysFilesService.deleteShareFolder(sysFilesVo);
        return Result.ok("删除共享文件夹成功");
    }

    /**
     * 获取该文件夹的权限
     * @param fileId
     * @param userId
     * @return
     */
    @GetMapping(value="/getAuth")
    public Result<String> getAuth(@RequestParam(name="fileId")String fileId, @RequestParam(name="userId")String userId) {
        // Only the authority column is selected; no row for this file and user pair is reported as
        // no permission.
        LambdaQueryWrapper<SysFilesAuth> query = new LambdaQueryWrapper<>();
        query.select(SysFilesAuth::getAuthority);
        query.eq(SysFilesAuth::getFileId, fileId);
        query.eq(SysFilesAuth::getUserId, userId);
        SysFilesAuth sysFilesAuth = sysFilesAuthService.getOne(query);
        if(null == sysFilesAuth) {
            return Result.error("您没有权限！");
        }
        return Result.ok(sysFilesAuth.getAuthority());
    }

    /**
     * 添加授权人
     * @param sysFiles
     * @return
     */
    @PostMapping(value="/addAuthUser")
    public Result<String> addAuthUser(@RequestBody SysFiles sysFiles) {
        // userData is passed to the authority service with the folder id, the same call
        // createFolder makes after saving.
        sysFilesAuthService.addAuthUser(sysFiles.getUserData(), sysFiles.getId());
        return Result.ok("邀请用户成功");
    }

    /**
     * 彻底删除
     * @param sysFilesVo
     * @return
     */
    @DeleteMapping(value="/removeCompletely")
    public Result<String> removeCompletely(@RequestBody SysFilesVo sysFilesVo) {
        // Final deletion is left to the service, unlike the soft delete done through
        // updateDelFlag.
        sysFilesService.removeCompletely(sysFilesVo);
        return Result.ok("彻底删除文件成功");
    }

    /**
     * 获取文件的详细信息
     * @param fileId
     * @return
     */
    @GetMapping(value = "/getFileDetail")
    public Result<SysFilesVo> getFileDetail(@RequestParam(name="fileId")String fileId) {
        // A null detail from the authority service becomes an error result rather than an empty
        // success.
        SysFilesVo sysFilesVo = sysFilesAuthService.getFileDetail(fileId);
        if(null == sysFilesVo) {
            return Result.error("未找到该文件信息");
        }
        return Result.ok(sysFilesVo);
    }

    /**
     * 编辑文件/文件夹中的文件
     * @param sysFilesVo
     * @return
     */
    @PutMapping(value = "/editSysFile")
    public Result<SysFilesVo> editSysFile(@RequestBody SysFilesVo sysFilesVo) {
        // Also used, once per file, by batchReductionFile to restore files.
        sysFilesService.editSysFile(sysFilesVo);
        return Result.ok("操作成功");
    }

    /**
     * 查询该文件的操作日志
     * @param fileId
     * @return
     */
    @GetMapping(value = "/getDetailLog")
    public Result<List<SysFileLogVo>> getDetailLog(@RequestParam(name="fileId")String fileId) {
        // Returns the file's activity entries, such as those addSysFile and changeAuth write.
        List<SysFileLogVo> list = sysFilesAuthService.getDetailLog(fileId);
        return Result.ok(list);
    }

    /**
     * 文件/文件夹操作
     * @param sysFilesOperate
     * @return
     */
    @PutMapping(value = "/fileOperate")
    public Result<String> fileOperate(@RequestBody SysFilesOperate sysFilesOperate) {
        // The operate service records or applies the operation from the body; the endpoint always
        // answers with the same text.
        sysFilesOperateService.fileOperate(sysFilesOperate);
        return Result.ok("操作成功");
    }

    @PutMapping(value = "/updateDownNum")
    public Result<String> updateDownNum(@RequestBody SysFilesOperate sysFilesOperate) {
        // Updates the download count for the file in the body through the operate service.
        sysFilesOperateService.updateDownNum(sysFilesOperate);
        return Result.ok("操作成功");
    }

    /**
     * 下载单个文件和多文件
     * @param fileIds
     * @param zipName
     * @param request
     * @param response
     */
    @GetMapping(value = "/downLoadFiles")
    public void downLoadFiles(@RequestParam(name="fileIds")String fileIds, @RequestParam("zipName")String zipName, HttpServletRequest request, HttpServletResponse response) {
        // The service writes the download, one file or a zip named zipName, directly to the
        // response, so this method returns nothing.
        sysFilesService.downLoadFiles(fileIds, zipName, request, response);
    }

    /**
     * 批量删除多个文件
     *
     * @param ids
     * @return
     */
    @DeleteMapping(value = "/batchDeleteFile")
    public Result<?> batchDeleteFile(@RequestParam(name = "ids") String ids, @RequestParam(name="rootId")String rootId) {
        // Each id is soft deleted in its own updateDelFlag call, and all of them use the same
        // rootId.
        String[] idNums = ids.split(",");
        for(String str: idNums) {
            sysFilesService.updateDelFlag(str, rootId);
        }
        return Result.OK("删除成功!");
    }

    /**
     * 批量还原文件
     * @param sysFilesVo
     * @return
     */
    @PutMapping(value = "/batchReductionFile")
    public Result<?> batchReductionFile(@RequestBody SysFilesVo sysFilesVo) {

        // fileId holds a comma-separated list; each id is loaded and its id, name and folder flag
        // are copied onto the one shared vo before editSysFile runs.
        String[] fileIds = sysFilesVo.getFileId().split(",");

        for(String str:fileIds){

            SysFiles sysFiles = this.sysFilesService.getById(str);

            // Only these three fields are replaced each time, so every other field from the
            // request body is sent unchanged for every file.
            sysFilesVo.setFileId(sysFiles.getId());
            sysFilesVo.setFileName(sysFiles.getFileName());
            sysFilesVo.setIzFolder(sysFiles.getIzFolder());

            sysFilesService.editSysFile(sysFilesVo);
        }
        return Result.OK("批量还原成功!");
    }

    /**
     * 根据上级id获取所有的父级name
     * @param parentId
     * @return
     */
    @GetMapping(value = "/getPNameByPId")
    public Result<List<SysFilesVo>> getPNameByPId(@RequestParam(name="parentId")String parentId) {
        // The service fills the list it is given with the parent names, going up from parentId,
        // and that list is the response.
        List<SysFilesVo> lists = new ArrayList<>();
        sysFilesService.getPNameByPId(parentId,lists);
        return Result.ok(lists);
    }

    @GetMapping(value = "/getRecycleBinList")
    public Result<List<SysFiles>> getRecycleBinList(@RequestParam(name="parentId")String parentId,@RequestParam(name="keyword")String keyword ,@RequestParam(name="userId")String userId ,@RequestParam(name="searchType")String searchType) {
        // Arguments are passed as parentId, keyword, searchType, userId, which is not the order
        // the request parameters are declared in.
        return Result.ok(sysFilesOperateService.getRecycleBinList(parentId,keyword,searchType,userId));
    }

    /**
     * 查询分享的文件
     * @param id 文件ID
     * @return
     */
    @GetMapping(value = "/shareFile")
    public Result<SysFiles> shareFile(@RequestParam("id")String id, HttpServletRequest req) throws IOException {
        // A sharePerms that is empty or "1" means the file is not shared, and the request is
        // refused.
        SysFiles sysFiles = sysFilesService.getById(id);
        if(oConvertUtils.isEmpty(sysFiles.getSharePerms()) || "1".equals(sysFiles.getSharePerms())) {
            return Result.error("文件取消分享");
        }
        // A folder is returned as stored; a file gets a URL worked out from the request, which is
        // set on the returned object and not saved.
        if("1".equals(sysFiles.getIzFolder())) {
            return Result.ok(sysFiles);
        }else {
            String url = sysFilesService.getFileUrl(sysFiles, req);
            sysFiles.setUrl(url);
            return Result.ok(sysFiles);
        }
    }

    /**
     * 转换为我的文件
     * @param sysFilesVo
     * @return
     */
    @PostMapping(value = "/addMyFiles")
    public Result<String> addMyFiles(@RequestBody SysFilesVo sysFilesVo) {
        sysFilesService.addMyFiles(sysFilesVo);
        return Result.ok("加入知识库成功，请在我的文件中查看");
    }

    /**
     * 获取顶级目录的租户ID并设置到文件上
     * @param userId 用户ID
     * @param fileId 文件ID
     * @param rootId 顶级目录ID
     * @return
     */
    @GetMapping(value = "getTenantId")
    public Result<SysFiles> getTenantId(@RequestParam(name = "userId")String userId, @RequestParam(name = "fileId") String fileId, @RequestParam(name = "rootId") String rootId) {
        // Looks up the top-level folder for this user and root; its tenantId is copied onto the
        // loaded file in memory only, not written back.
        SysFiles file = sysFilesAuthService.getTenantId(userId, rootId);
        if(null == file){
            return null;
        }
        SysFiles sysFiles = sysFilesService.getById(fileId);
        sysFiles.setTenantId(file.getTenantId());
        return Result.ok(sysFiles);
    }

    /**
     * 加载共享文件夹下面的文件
     * @param shareId 分享ID
     * @param parentId 父目录ID
     * @return
     */
    @GetMapping(value = "/getShareFileList")
    public Result<IPage<SysFiles>> getShareFileList(@RequestParam(name = "shareId") String shareId, @RequestParam(name = "parentId") String parentId,
          @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
          @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize) {


        // The share must still be valid and parentId must be the shared item or lie below it, so a
        // valid shareId cannot be used to list folders outside the share.
        boolean shareValid = sysFilesService.validateShareFile(shareId);

        if(!shareValid || !isWithinShare(shareId, parentId)) {
            return Result.error("文件取消分享");
        }
        Page<SysFiles> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<SysFiles> queryWrapper = new LambdaQueryWrapper<>();
        // Lists only live direct children of parentId, folders first, because izFolder "1" sorts
        // above "0" in descending order, then newest first.
        queryWrapper.eq(SysFiles::getParentId, parentId);
        queryWrapper.eq(SysFiles::getDelFlag, String.valueOf(CommonConstant.DEL_FLAG_0));
        queryWrapper.orderByDesc(SysFiles::getIzFolder).orderByDesc(SysFiles::getCreateTime);
        // Only the columns a share viewer needs are selected, so other SysFiles fields come back
        // null.
        queryWrapper.select(SysFiles::getId, SysFiles::getParentId, SysFiles::getFileName, SysFiles::getFileType, SysFiles::getIzFolder, SysFiles::getUrl);

        return Result.ok(sysFilesService.page(page, queryWrapper));
    }

    /**
     * 下載共享文件
     * @param zipName 压缩包名称
     * @param shareId 分享ID
     * @param fileId 文件ID
     * @param req
     * @param response
     */
    @GetMapping(value = "/downLoadShareFiles")
    public void downLoadShareFiles(@RequestParam("zipName")String zipName,@RequestParam(name = "shareId")String shareId, @RequestParam(name = "fileId")String fileId,  HttpServletRequest req, HttpServletResponse response) throws IOException {
        // Every comma-separated fileId must lie within the share; one id outside it fails the
        // whole download.
        boolean shareValid = sysFilesService.validateShareFile(shareId);
        // An empty fileId skips the per-id check, so only share validity decides before the
        // download call.
        if(shareValid && oConvertUtils.isNotEmpty(fileId)) {
            for(String id : fileId.split(",")) {
                if(!isWithinShare(shareId, id)) {
                    shareValid = false;
                    break;
                }
            }
        }
        if(!shareValid) {
        	// A refused download gets a plain UTF-8 text message in the body instead of file
        	// content.
        	response.setHeader("content-type", "text/html;charset=utf-8");
            response.getWriter().write("文件取消分享，禁止下载！");
            return;
        }
        sysFilesService.downLoadFiles(fileId,zipName,req,response);
    }

    /**
     * 判断文件是否为分享的文件本身或位于分享目录之下
     * @param shareId 分享ID
     * @param fileId 文件ID
     * @return
     */
    private boolean isWithinShare(String shareId, String fileId) {
        // Climbs parentId links from fileId and returns true on reaching shareId; for C under B
        // under A with share A, it loads C and then B and finds A, so two lookups. It returns
        // false when a row is missing, a parent is empty, or an id repeats, and the visited set is
        // what stops a looping chain.
        Set<String> visited = new HashSet<>();
        String currentId = fileId;
        while(oConvertUtils.isNotEmpty(currentId) && visited.add(currentId)) {
            if(currentId.equals(shareId)) {
                return true;
            }
            SysFiles current = sysFilesService.getById(currentId);
            if(null == current) {
                return false;
            }
            currentId = current.getParentId();
        }
        return false;
    }

    @GetMapping(value = "/getUserFileSize")
    public Result<?> getUserFileSize(@RequestParam(name = "username") String username){
        // Reports storage usage for the given username, as worked out by the file service.
        return Result.ok(sysFilesService.getUserFileSize(username));
    }

    @PutMapping(value = "/updateReadCount")
    public Result<String> updateReadCount(@RequestParam(name = "id") String id) {
        // Increments the file's read count through the service and answers with a fixed message.
        sysFilesService.updateReadCount(id);
        return Result.ok("更新阅读数量成功");
    }

}

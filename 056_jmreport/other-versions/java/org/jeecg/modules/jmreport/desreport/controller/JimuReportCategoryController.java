/*
 * REST endpoints under /jmreport/category manage report folders. They list the folder tree, add
 * and edit folders, delete and restore them logically or delete them completely, page the recycle
 * bin, move reports and folders, sort folders and count a folder's reports. Each handler passes
 * its input to IJimuReportCategoryService and wraps the outcome in a Result. Handlers that change
 * data require the admin or lowdeveloper role plus a jmreport:category permission. Only
 * listCategories reads configuration: it uses saasMode to limit the tree to the caller's own
 * folders or to the caller's tenant, with both values taken from JmReportTokenClient.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.expetion.JimuDbConnectException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportCategory;
import org.jeecg.modules.jmreport.desreport.model.JmMoVeFilesVo;
import org.jeecg.modules.jmreport.desreport.model.TreeModel;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportCategoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 积木报表目录信息表
 *
 */
@RestController("jimuReportCategoryController")
@RequestMapping("/jmreport/category")
public class JimuReportCategoryController {

    /**
     * Only listCategories logs, and only when the tree query fails.
     */
    private static final Logger logger = LoggerFactory.getLogger(JimuReportCategoryController.class);

    @Autowired
    private IJimuReportCategoryService categoryService;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    /**
     * Only listCategories reads saasMode from this config; the other handlers do not read it.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 查询树节点
     */
    @GetMapping(value = "/list")
    public Result<List<TreeModel>> listCategories(JimuReportCategory category, HttpServletRequest req) {
        Result<List<TreeModel>> result = new Result<List<TreeModel>>();
        // Two separate checks, but saasMode holds one string, so at most one filter applies.
        // "created" filters by creator, using the username the token client reads from the
        // request, with a fallback text passed to OkConvertUtils.getString.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            String username = OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号");
            category.setCreateBy(username);
        }
        // "tenant" filters by tenant id instead, and this id is read without the request.
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            category.setTenantId(tenantId);
        }
        try {
            // category is bound from request parameters, so these two setters override any delFlag
            // or sourceType the caller sent.
            category.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
            category.setSourceType("report");
            List<TreeModel> list = categoryService.queryList(category);
            result.setSuccess(true);
            result.setResult(list);
        } catch(Exception e) {
            // Every failure is logged. Only one whose direct cause is an SQLException is rethrown.
            // Any other failure returns a result that never had setSuccess(true) or a list set.
            logger.error(e.getMessage(), e);
            if(e.getCause() instanceof SQLException) {
                throw new JimuDbConnectException("数据库连接异常,详情请查看日志.");
            }
        }
        return result;
    }

    /**
     * 添加子节点
     */
    @PostMapping(value = "/add")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:category:add")
    public Result<JimuReportCategory> addCategory(@RequestBody JimuReportCategory category, HttpServletRequest req)
    {
        Result<JimuReportCategory> result = new Result<JimuReportCategory>();
        // Only the update time is stamped here. Creator and tenant fields stay as the request body
        // sent them.
        category.setUpdateTime(new Date());
        // The "0" fallback goes only into the sort lookup. The saved category keeps whatever
        // parentId the caller sent.
        String parentId = OkConvertUtils.getString(category.getParentId(), "0");
        // The sort number is taken from the service for this parent, with an empty second
        // argument, before save runs.
        Integer sort = categoryService.getMinSortByParentId(parentId,"");
        category.setSortNo(sort);
        categoryService.save(category);
        result.setSuccess(true);
        result.success("添加子节点成功！");
        result.setResult(category);
        return result;
    }

    /**
     * 编辑
     */
    @PostMapping(value = "/edit")
    @RequiresRoles(value = {"admin","lowdeveloper"},logical = Logical.OR)
    @RequiresPermissions("jmreport:category:edit")
    public Result<JimuReportCategory> editCategory(@RequestBody JimuReportCategory category)
    {
        Result<JimuReportCategory> result = new Result<JimuReportCategory>();
        // The stored row is loaded first, so its current parentId can be passed to updateById next
        // to the incoming category.
        JimuReportCategory reportCategory = categoryService.getById(category.getId());
        if(reportCategory == null)
        {
            // Even on this path the submitted category is still set as the result below.
            result.error500("未找到对应数据，更新失败");
        }
        else
        {
            category.setUpdateTime(new Date());
            categoryService.updateById(category, reportCategory.getParentId());
            result.success("修改成功!");
        }
        // The edited category as received is returned, not a row reread after the update.
        result.setResult(category);
        return result;
    }

    /**
     * 逻辑删除Category
     */
    @DeleteMapping(value = "/deleteById")
    @RequiresRoles(value = {"admin","lowdeveloper"},logical = Logical.OR)
    @RequiresPermissions("jmreport:category:delete")
    public Result<JimuReportCategory> deleteCategoryById(@RequestParam(name="id") String id) {
        Result<JimuReportCategory> result = new Result<JimuReportCategory>();
        // This is a logical delete: only the delete flag changes, and the entity the service
        // returns is handed back.
        JimuReportCategory jimuReportCategory = categoryService.updateDelFlag(CommonConstant.DEL_FLAG_DELETED,id);
        result.setSuccess(true);
        result.setMessage("删除成功！");
        result.setResult(jimuReportCategory);
        return result;
    }

    /**
     * 逻辑还原Category
     */
    @PostMapping(value = "/reductionById")
    @RequiresRoles(value = {"admin","lowdeveloper"},logical = Logical.OR)
    @RequiresPermissions("jmreport:category:reduction")
    public Result<JimuReportCategory> reductionCategoryById(@RequestBody JimuReportCategory category) {
        Result<JimuReportCategory> result = new Result<JimuReportCategory>();
        // Unlike deleteById, which takes a query parameter, restore reads the id from the request
        // body.
        JimuReportCategory jimuReportCategory = categoryService.updateDelFlag(CommonConstant.DEL_FLAG_NORMAL,category.getId());
        result.setSuccess(true);
        result.setMessage("还原成功！");
        result.setResult(jimuReportCategory);
        return result;
    }

    /**
     * 通过id查询
     *
     * @param id 主键id
     * @return Result<?>
     */
    @GetMapping(value = "/getById")
    public Result<JimuReportCategory> getCategoryById(@RequestParam("id") String id) {
        JimuReportCategory reportCategory = categoryService.getById(id);
        // A missing id still goes through Result.OK, with a null payload.
        return Result.OK(reportCategory);
    }

    /**
     * 彻底删除Category
     */
    @DeleteMapping(value = "/completelyDeleteById")
    @RequiresRoles(value = {"admin","lowdeveloper"},logical = Logical.OR)
    @RequiresPermissions("jmreport:category:completelyDelete")
    public Result<String> completelyDeleteCategoryById(@RequestParam(name="id") String id) {
        Result<String> result = new Result<String>();
        // Success is set with no check of the outcome, so a failure shows up only as an exception
        // from the service.
        categoryService.completelyDeleteById(id);
        result.setSuccess(true);
        result.setMessage("彻底删除成功！");
        return result;
    }

    /**
     * 查询回收站数据
     *
     * @param name 报表名称
     * @param pageNo 页码默认第一页
     * @param pageSize 每页大小
     * @return Result<?>
     */
    @GetMapping(value = "/queryRecycleBin")
    public Result<?> queryRecycleBin(@RequestParam(name = "reportType", required = false) String reportType, @RequestParam(name = "name", required = false) String name, @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo, @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize, HttpServletRequest request) {
        // The whole request goes to the service together with the paging values, which default to
        // page 1 and size 10.
        return categoryService.queryRecycleBin(reportType, name, request, pageNo, pageSize);
    }


    /**
     * This uses the same batchMove permission as batchMoveFilesAndFolder, but takes a single
     * report body.
     */
    @PostMapping(value = "/updateJmTypeByCategoryId")
    @RequiresRoles(value = {"admin","lowdeveloper"},logical = Logical.OR)
    @RequiresPermissions("jmreport:category:batchMove")
    public Result<String> updateJmTypeByCategoryId(@RequestBody JimuReport report) {
        Result<String> result = new Result<String>();
        categoryService.updateJmTypeByCategoryId(report);
        result.setSuccess(true);
        result.setMessage("变更文件夹成功");
        return result;
    }


    /**
     * 批量移动文件和文件夹
     * @param filesVo
     * @return
     */
    @RequiresRoles(value = {"admin","lowdeveloper"},logical = Logical.OR)
    @RequiresPermissions("jmreport:category:batchMove")
    @PostMapping("/batchMoveFilesAndFolder")
    public Result<String> batchMoveFilesAndFolder(@RequestBody JmMoVeFilesVo filesVo){
        Result<String> result = new Result<String>();
        categoryService.batchMoveFilesAndFolder(filesVo);
        result.setSuccess(true);
        result.setMessage("批量移动文件夹成功！");
        return result;
    }

    /**
     * 文件夹排序
     * @param jsonObject
     * @return
     */
    @RequiresRoles(value = {"admin","lowdeveloper"},logical = Logical.OR)
    @RequiresPermissions("jmreport:category:folderSort")
    @PostMapping(value = "/folder/sort")
    public Result<String> sortFolders(@RequestBody JSONObject jsonObject)  {
        Result<String> result = new Result<String>();
        // The JSON body is passed through as it came, and success carries an empty message.
        categoryService.folderSort(jsonObject);
        result.setSuccess(true);
        result.setMessage("");
        return result;
    }


    /**
     * 查询当前文件夹下的报表的数量
     *
     * @param categoryId
     * @return Result<?>
     */
    @GetMapping(value = "/query/report/count")
    public Result<Long> queryReportCount(@RequestParam(name = "categoryId") String categoryId, HttpServletRequest request) {
        // The request parameter is not used here; the count depends only on categoryId.
        Long reportCount = categoryService.queryReportCount(categoryId);
        return Result.OK(reportCount);
    }
}

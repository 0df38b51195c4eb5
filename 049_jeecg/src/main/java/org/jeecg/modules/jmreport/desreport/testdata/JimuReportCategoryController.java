/*
 * REST endpoints under /jmreport/category manage the folder tree that report designs are filed in:
 * listing, create, edit, logical delete and restore, permanent delete, a paged recycle bin,
 * moving, sorting and counting reports. Each endpoint hands its work to the category service and
 * wraps the outcome in a Result. Every endpoint that changes data requires the admin or
 * lowdeveloper role, with either one enough. Listing is narrowed by creator or by tenant according
 * to the configured SaaS mode.
 */
package org.jeecg.modules.jmreport.desreport.testdata;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController("jimuReportCategoryController")
@RequestMapping("/jmreport/category")
public class JimuReportCategoryController {

    @Autowired
    private IJimuReportCategoryService categoryService;

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /***
     * 获取全部的分类列表
     */
    @GetMapping("/list")
    public Result<List<TreeModel>> list(JimuReportCategory jimuReport, HttpServletRequest req) {
        // Success stays unset unless the query completes, so a failure that is not database
        // related returns a Result with no data and no success flag.
        Result<List<TreeModel>> result = new Result<>();
        //按用户过滤
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            // In created mode, only folders made by the requesting user are listed; a placeholder
            // text is passed as the default for when no username is found.
            jimuReport.setCreateBy(OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号"));
        }
        //按租户过滤
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // In tenant mode, the filter is the current tenant ID, with a placeholder default. The
            // mode is a single string, so at most one of the two filters applies.
            jimuReport.setTenantId(OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID"));
        }
        try {
            // These are fixed after the SaaS filters, so the tree only ever holds folders that are
            // not deleted and have source type report.
            jimuReport.setDelFlag(DelFlagConstant.NOT_DELETED);
            jimuReport.setSourceType("report");
            List<TreeModel> list = categoryService.queryList(jimuReport);
            result.setSuccess(true);
            result.setResult(list);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Only a failure whose direct cause is an SQLException is rethrown, as a
            // database-connection error; any other exception is logged and swallowed.
            if (e.getCause() instanceof SQLException) {
                throw new JimuDbConnectException("数据库连接异常,详情请查看日志.");
            }
        }
        return result;
    }


    /**
     * 新增
     *
     * @param jimuReportCategory
     * @param req
     */
    @PostMapping("/add")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<JimuReportCategory> add(@RequestBody JimuReportCategory jimuReportCategory, HttpServletRequest req) {
        Result<JimuReportCategory> result = new Result<>();
        jimuReportCategory.setUpdateTime(new Date());
        // A missing parent ID defaults to "0", which files the new folder at the top level.
        String parentId = OkConvertUtils.getString(jimuReportCategory.getParentId(), "0");
        // The sort number is computed by the service from the folders under the same parent, so a
        // new folder is placed among its siblings without the client sending an order.
        jimuReportCategory.setSortNo(categoryService.getMinSortByParentId(parentId, ""));
        categoryService.save(jimuReportCategory);
        result.setSuccess(true);
        result.success("添加子节点成功！");
        result.setResult(jimuReportCategory);
        return result;
    }

    /**
     * 编辑
     *
     * @param jimuReportCategory
     */
    @PostMapping("/edit")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<JimuReportCategory> edit(@RequestBody JimuReportCategory jimuReportCategory) {
        Result<JimuReportCategory> result = new Result<>();
        // The stored row is read first to confirm the folder exists and to pass its current parent
        // to the update, so the service gets both the old parent and the one requested.
        JimuReportCategory categoryEntity = categoryService.getById(jimuReportCategory.getId());
        if (categoryEntity == null) {
            result.error500("未找到对应数据，更新失败");
        } else {
            jimuReportCategory.setUpdateTime(new Date());
            categoryService.updateById(jimuReportCategory, categoryEntity.getParentId());

            result.success("修改成功!");
        }
        // The request body is echoed back even when the update failed.
        result.setResult(jimuReportCategory);
        return result;
    }

    /***
     * 逻辑删除
     * @param id
     * @return
     */
    @DeleteMapping("/deleteById")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<JimuReportCategory> deleteById(@RequestParam(name = "id") String id) {
        Result<JimuReportCategory> result = new Result<>();
        // This is a soft delete: the row stays with the deleted flag so it can appear in the
        // recycle bin and be restored; the updated entity is returned.
        JimuReportCategory jimuReportCategory = categoryService.updateDelFlag(DelFlagConstant.DELETED, id);
        result.setSuccess(true);
        result.setMessage("删除成功！");
        result.setResult(jimuReportCategory);
        return result;
    }

    /***
     * 还原
     * @param jimuReportCategory
     * @return
     */
    @PostMapping("/reductionById")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<JimuReportCategory> reductionById(@RequestBody JimuReportCategory jimuReportCategory) {
        Result<JimuReportCategory> result = new Result<>();
        // Setting the flag back to not deleted is the reverse of deleteById; only the ID is read
        // from the body.
        JimuReportCategory updateDeli = categoryService.updateDelFlag(DelFlagConstant.NOT_DELETED, jimuReportCategory.getId());
        result.setSuccess(true);
        result.setMessage("还原成功！");
        result.setResult(updateDeli);
        return result;
    }

    /***
     * ID获取分类
     * @param id
     * @return
     */
    @GetMapping("/getById")
    public Result<JimuReportCategory> getById(@RequestParam("id") String id) {
        return Result.OK(categoryService.getById(id));
    }

    /***
     * 彻底删除
     * @param id
     * @return
     */
    @DeleteMapping("/completelyDeleteById")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<String> completelyDeleteById(@RequestParam(name = "id") String id) {
        Result<String> result = new Result<>();
        // Unlike deleteById, this removes the folder for good, and nothing is returned for it.
        categoryService.completelyDeleteById(id);
        result.setSuccess(true);
        result.setMessage("彻底删除成功！");
        return result;
    }

    /**
     * 我的回收站 （分页列表查询）
     *
     * @param reportType
     * @param name
     * @param req
     * @return
     */
    @GetMapping("/queryRecycleBin")
    public Result<?> queryRecycleBin(@RequestParam(name = "reportType", required = false) String reportType,
                                     @RequestParam(name = "name", required = false) String name,
                                     @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                     @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                     HttpServletRequest req) {
        // Both filters are optional and paging defaults to page 1 with 10 rows. The request is
        // passed through to the service.
        return categoryService.queryRecycleBin(reportType, name, req, pageNo, pageSize);
    }

    /***
     * 变更文件夹
     * @param jimuReport
     * @return
     */
    @PostMapping("/updateJmTypeByCategoryId")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    public Result<String> updateJmTypeByCategoryId(@RequestBody JimuReport jimuReport) {
        Result<String> result = new Result<>();
        // The body is a report rather than a category; the service uses it to move that report
        // into another folder.
        categoryService.updateJmTypeByCategoryId(jimuReport);
        result.setSuccess(true);
        result.setMessage("变更文件夹成功");
        return result;
    }

    /**
     * 批量移动文件和文件夹
     * @param jmMoVeFilesVo
     * @return
     */
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @PostMapping("/batchMoveFilesAndFolder")
    public Result<String> batchMoveFilesAndFolder(@RequestBody JmMoVeFilesVo jmMoVeFilesVo){
        Result<String> result = new Result<>();
        // The body lists the files and folders to move, and the service does the move in one call.
        categoryService.batchMoveFilesAndFolder(jmMoVeFilesVo);
        result.setSuccess(true);
        result.setMessage("批量移动文件夹成功！");
        return result;
    }

    /**
     * 文件夹排序
     * @param jsonObject
     * @return
     */
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @PostMapping("/folder/sort")
    public Result<String> folderSort(@RequestBody JSONObject jsonObject){
        Result<String> result = new Result<>();
        // The raw JSON body goes to the service unchanged, so its shape is defined entirely by
        // folderSort.
        categoryService.folderSort(jsonObject);
        result.setSuccess(true);
        result.setMessage("");
        return result;
    }


    /**
     * 拖拽文件夹前获取文件夹下报表数量
     * @param categoryId
     * @return
     */
    @GetMapping("/query/report/count")
    public Result<Long> queryReportCount(@RequestParam(name = "categoryId") String categoryId, HttpServletRequest request){
        // Called before a folder is dragged, so the client can see how many reports the folder
        // holds before it moves.
        return Result.OK(categoryService.queryReportCount(categoryId));
    }
}

/*
 * REST endpoints under /drag/category that manage a tree of dashboard categories, with all storage
 * done by categoryService. Delete and restore are soft: both call updateDelFlag with a flag
 * constant and never remove a row. Listing forces the normal flag and the source type "drag" onto
 * the query, so only live drag categories are returned. Every handler wraps its outcome in a
 * Result envelope.
 */
package org.jeecg.modules.drag.controller;

import io.swagger.annotations.Api;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.constant.DragConstants;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.entity.JimuDragCategory;
import org.jeecg.modules.drag.service.IJimuDragCategoryService;
import org.jeecg.modules.drag.vo.TreeModel;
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
 * @Description: 仪表盘分类目录接口控制器
 *
 */
@Api(tags = "目录")
@RestController("jimuDragCategoryController")
@RequestMapping("/drag/category")
public class DragCategoryController {

    private static final Logger logger = LoggerFactory.getLogger(DragCategoryController.class);

    @Autowired
    private IJimuDragCategoryService categoryService;


    /**
     * 获取树列表
     */
    @GetMapping(value = "/list")
    public Result<List<TreeModel>> listCategories(JimuDragCategory category, HttpServletRequest request) {
        Result<List<TreeModel>> result = new Result<>();
        // These setters overwrite any delFlag or sourceType the client sent as query parameters.
        // Callers therefore cannot list deleted categories, or categories of another source type,
        // through this endpoint.
        category.setDelFlag(DragConstants.DEL_FLAG_NORMAL);
        category.setSourceType("drag");
        // The service turns the filtered rows into TreeModel nodes, and it decides the shape of
        // the tree.
        List<TreeModel> list = categoryService.queryList(category);
        result.setSuccess(true);
        result.setResult(list);
        return result;
    }

    /**
     * 添加子节点
     */
    @PostMapping(value = "/add")
    public Result<JimuDragCategory> addCategory(@RequestBody JimuDragCategory category, HttpServletRequest request) {
        Result<JimuDragCategory> result = new Result<>();
        // The entity passed to save is the same object returned below, so the response shows
        // whatever fields the service set while saving.
        categoryService.save(category);
        result.setSuccess(true);
        result.success("添加子节点成功！");
        result.setResult(category);
        return result;
    }

    /**
     * 修改目录
     */
    @PostMapping(value = "/edit")
    public Result<JimuDragCategory> editCategory(@RequestBody JimuDragCategory category) {
        Result<JimuDragCategory> result = new Result<>();
        // The stored row is looked up first, so an unknown id produces an error500 result instead
        // of an update that matches nothing.
        JimuDragCategory jimuDragCategory = categoryService.getById(category.getId());
        if(jimuDragCategory==null) {
            result.error500("未找到对应数据，更新失败");
        }else {
            category.setId(jimuDragCategory.getId());
            // The update time is always set on the server and overrides any value the client sent.
            category.setUpdateTime(new Date());
            categoryService.updateById(category);
            result.success("修改成功!");
        }
        // The submitted category is returned in both branches, including the not-found case.
        result.setResult(category);
        return result;
    }

    /**
     * 删除目录
     */
    @DeleteMapping(value = "/deleteById")
    public Result<JimuDragCategory> deleteCategory(@RequestParam(name = "id") String id) {
        Result<JimuDragCategory> result = new Result<>();
        // This is a soft delete. The row stays in storage and can be brought back through
        // reductionById, and the result holds whatever updateDelFlag returns.
        JimuDragCategory jimuDragCategory = categoryService.updateDelFlag(DragConstants.DEL_FLAG_DELETED, id);
        result.setSuccess(true);
        result.setMessage("删除成功！");
        result.setResult(jimuDragCategory);
        return result;
    }

    /**
     * 还原目录
     */
    @PostMapping(value = "/reductionById")
    public Result<JimuDragCategory> restoreCategory(@RequestBody JimuDragCategory category) {
        Result<JimuDragCategory> result = new Result<>();
        // Unlike deleteById, which takes the id as a query parameter, restore reads the id from
        // the JSON body.
        JimuDragCategory jimuDragCategory = categoryService.updateDelFlag(DragConstants.DEL_FLAG_NORMAL, category.getId());
        result.setSuccess(true);
        result.setMessage("还原成功！");
        result.setResult(jimuDragCategory);
        return result;
    }

    /**
     * 根据id获取到目录信息
     */
    @GetMapping(value = "/getById")
    public Result<JimuDragCategory> getCategoryById(@RequestParam(value = "id") String id){
        // Unlike editCategory, there is no existence check here; whatever getById returns is
        // wrapped as a successful result.
        return Result.OK(this.categoryService.getById(id));
    }

}

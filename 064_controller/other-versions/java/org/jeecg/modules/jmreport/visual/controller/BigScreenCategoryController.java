/*
 * Serves the category records of the big screen module under /bigscreen/category, with listing,
 * create, edit, delete by one or many ids, lookup by id, and Excel export and import. Most
 * handlers first ask the lazily injected AuthChecker about the request and stop with a no-auth
 * result when it refuses. Write handlers read the caller's username from the request token through
 * TokenUtils and JwtUtil and stamp it, with the current time, onto the audit fields before handing
 * the entity to the injected service. Export and import run through the generic JeecgController
 * base class.
 */
package org.jeecg.modules.jmreport.visual.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.modules.jmreport.visual.entity.BigScreenCategory;
import org.jeecg.modules.jmreport.visual.service.IBigScreenCategoryService;
import org.jeecg.modules.jmreport.visual.util.AuthChecker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 大屏分类
 */
@Api(tags="大屏分类")
@RestController
@RequestMapping("/bigscreen/category")
@Slf4j
public class BigScreenCategoryController extends JeecgController<BigScreenCategory, IBigScreenCategoryService> {
    /**
     * Service used directly by every handler here except export and import, which go through the
     * base class.
     */
    @Autowired
    private IBigScreenCategoryService bigScreenCategoryService;
    /**
     * Injected as a lazy proxy, so the real AuthChecker bean is resolved on its first call rather
     * than when this controller is built.
     */
    @Autowired
    @Lazy
    private AuthChecker authChecker;
    /**
     * 列表查询
     * @param bigScreenCategory
     * @return
     */
    @AutoLog(value = "大屏分类列表查询")
    @ApiOperation(value="大屏分类列表查询", notes="大屏分类列表查询")
    @GetMapping(value = "/list")
    public Result<?> listCategories(BigScreenCategory bigScreenCategory, HttpServletRequest request) {

        //校验访问权限
        if (!authChecker.checkPermission(request)) {
            return Result.noauth("没有权限");
        }

        // Builds the filter from the fields bound into the example entity plus the raw request
        // parameter map.
        QueryWrapper<BigScreenCategory> queryWrapper = QueryGenerator.initQueryWrapper(bigScreenCategory, request.getParameterMap());

        // The username comes from the JWT carried by the request and is used below to decide the
        // template filter.
        String token = TokenUtils.getTokenByRequest(request);
        String username = JwtUtil.getUsername(token);

        // A non-blank flag parameter hides the category whose key is "模板库" from everyone but the
        // user named admin. For example, flag=1 from user bob adds category_key <> '模板库', while
        // flag=1 from admin, or no flag, lists every matching category.
        if (StringUtils.isNotBlank(request.getParameter("flag")) && !username.equals("admin")) {
            queryWrapper.ne("category_key", "模板库");
        }

        // Returns the whole matching list, not a page.
        return Result.ok(bigScreenCategoryService.list(queryWrapper));
    }

    /**
     * 添加
     * @param bigScreenCategory
     * @return
     */
    @AutoLog(value = "大屏分类-添加")
    @ApiOperation(value="大屏分类-添加", notes="大屏分类-添加")
    @PostMapping(value = "/save")
    public Result<?> saveCategory(@RequestBody BigScreenCategory bigScreenCategory,HttpServletRequest request) {
        //校验访问权限
        if (!authChecker.checkPermission(request)) {

            return Result.noauth("没有权限");
        }


        String token = TokenUtils.getTokenByRequest(request);
        String username = JwtUtil.getUsername(token);
        // One Date instance is shared, so a new row's create and update times are identical.
        Date date = new Date();

        bigScreenCategory.setCreateBy(username);
        bigScreenCategory.setUpdateBy(username);
        bigScreenCategory.setCreateTime(date);
        bigScreenCategory.setUpdateTime(date);
        // New rows start with delete flag "0", whatever the request body sent.
        bigScreenCategory.setDelFlag("0");

        bigScreenCategoryService.save(bigScreenCategory);
        return Result.ok("添加成功！");
    }

    /**
     *  编辑
     * @param bigScreenCategory
     * @return
     */
    @AutoLog(value = "大屏分类-编辑")
    @ApiOperation(value="大屏分类-编辑", notes="大屏分类-编辑")
    @PostMapping(value = "/update")
    public Result<?> updateCategory(@RequestBody BigScreenCategory bigScreenCategory, HttpServletRequest request) {
        //校验访问权限
        if (!authChecker.checkPermission(request)) {
            return Result.noauth("没有权限");
        }

        String token = TokenUtils.getTokenByRequest(request);
        String username = JwtUtil.getUsername(token);
        Date date = new Date();

        // Only the update audit fields are stamped; create fields go through exactly as the body
        // sent them.
        bigScreenCategory.setUpdateBy(username);
        bigScreenCategory.setUpdateTime(date);

        bigScreenCategoryService.updateById(bigScreenCategory);

        return Result.ok("编辑成功!");
    }

    /**
     *   通过id删除
     * @param ids
     * @return
     */
    @AutoLog(value = "大屏分类-通过id删除")
    @ApiOperation(value="大屏分类-通过id删除", notes="大屏分类-通过id删除")
    @DeleteMapping(value = "/remove")
    public Result<?> removeCategory(@RequestParam(name="ids",required=true) String ids, HttpServletRequest request) {
        //校验访问权限
        if (!authChecker.checkPermission(request)) {
            return Result.noauth("没有权限");
        }

        // The whole ids parameter is passed as a single key, unlike deleteBatch which splits it.
        this.bigScreenCategoryService.removeById(ids);
        return Result.ok("删除成功!");
    }

    /**
     * 批量删除
     * @param ids
     * @return
     */
    @AutoLog(value = "大屏分类-批量删除")
    @ApiOperation(value="大屏分类-批量删除", notes="大屏分类-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> removeCategoryBatch(@RequestParam(name="ids",required=true) String ids) {
        //校验访问权限
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        if (!authChecker.checkPermission(request)) {
            return Result.noauth("没有权限");
        }

        // Splits on commas, so "a,b,c" removes three rows; trailing empty parts such as in "a,b,"
        // are dropped by String.split.
        this.bigScreenCategoryService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.ok("批量删除成功！");
    }
    
	/**
	 * 通过id查询
	 * @param id
	 * @param request
	 * @return
	 */
	@AutoLog(value = "大屏分类-通过id查询")
	@ApiOperation(value="大屏分类-通过id查询", notes="大屏分类-通过id查询")
	@GetMapping(value = "/detail")
	public Result<?> getCategoryDetail(@RequestParam(name = "id", required = true) String id, HttpServletRequest request) {
        // The service gives null for an unknown id, which is then returned inside a success
        // result.
        BigScreenCategory bigscreen = bigScreenCategoryService.getById(id);
		return Result.ok(bigscreen);
	}


    /**
     * 导出excel文件
     * @param request
     * @param bigScreenCategory
     * @return
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportCategoryXls(HttpServletRequest request, BigScreenCategory bigScreenCategory) {
        // Delegates to the base class export with "大屏分类" as the sheet title.
        return super.exportXls(request, bigScreenCategory, BigScreenCategory.class, "大屏分类");
    }

    /**
     * 通过excel导入数据
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importCategoryExcel(HttpServletRequest request, HttpServletResponse response) {
        if (!authChecker.checkPermission(request)) {
            return Result.noauth("没有权限");
        }
        // The upload is parsed and saved by the base class only after the permission check passes.
        return super.importExcel(request, response, BigScreenCategory.class);
    }

}

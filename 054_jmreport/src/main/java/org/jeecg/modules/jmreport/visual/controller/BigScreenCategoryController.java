/*
 * Exposes REST endpoints to list, add, edit, delete, batch delete, look up, export and import
 * big-screen categories. Most of the work is handed to the category service and the inherited
 * JeecgController helpers. Most handlers first call CommonUtil.verifyToken on the request and
 * return a no-auth result, before any data access, when the check fails. Add and edit take the
 * user name from the request token to stamp the audit fields.
 */
package org.jeecg.modules.jmreport.visual.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.modules.jmreport.visual.entity.BigScreenCategory;
import org.jeecg.modules.jmreport.visual.service.IBigScreenCategoryService;
import org.jeecg.modules.jmreport.visual.util.CommonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 大屏分类
 */
@Api(tags = "大屏分类")
@RestController("jmreportBigScreenCategoryController")
@RequestMapping("/category")
public class BigScreenCategoryController extends JeecgController<BigScreenCategory, IBigScreenCategoryService> {
    private static final Logger log = LoggerFactory.getLogger(BigScreenCategoryController.class);

    @Autowired
    private IBigScreenCategoryService bigScreenCategoryService;

    @Autowired@Lazy
    private CommonUtil util;
    /**
     * 列表查询
     * @param bigScreenCategory
     * @param req
     * @return
     */
    @AutoLog(value = "大屏分类列表查询")
    @ApiOperation(value="大屏分类列表查询", notes="大屏分类列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(BigScreenCategory bigScreenCategory, HttpServletRequest req) {
        boolean verifyToken = util.verifyToken(req);
        if(!verifyToken){
            return Result.noauth("没有权限");
        }
        // QueryGenerator builds the filter from the bound entity fields and the raw request
        // parameters. The full matching list is returned, without paging.
        QueryWrapper<BigScreenCategory> queryWrapper = QueryGenerator.initQueryWrapper(bigScreenCategory, req.getParameterMap());
        List<BigScreenCategory> list = bigScreenCategoryService.list(queryWrapper);
        return Result.ok(list);
    }

    /**
     * 添加
     * @param bigScreenCategory
     * @return
     */
    @AutoLog(value = "大屏分类-添加")
    @ApiOperation(value="大屏分类-添加", notes="大屏分类-添加")
    @PostMapping(value = "/save")
    public Result<?> add(@RequestBody BigScreenCategory bigScreenCategory, HttpServletRequest req) {
        boolean verifyToken = util.verifyToken(req);
        if(!verifyToken){
            return Result.noauth("没有权限");
        }
        // The user name comes from the JWT in the request and fills both creator and updater. A
        // single Date instance keeps the create and update times equal.
        String token = TokenUtils.getTokenByRequest(req);
        String userName = JwtUtil.getUsername(token);
        Date now = new Date();
        bigScreenCategory.setCreateBy(userName);
        bigScreenCategory.setUpdateBy(userName);
        bigScreenCategory.setCreateTime(now);
        bigScreenCategory.setUpdateTime(now);
        // New categories start with delete flag "0".
        bigScreenCategory.setDelFlag("0");
        bigScreenCategoryService.save(bigScreenCategory);
        return Result.ok("添加成功！");
    }
    
    /**
     * 编辑
     * @param bigScreenCategory
     * @return
     */
    @AutoLog(value = "大屏分类-编辑")
    @ApiOperation(value="大屏分类-编辑", notes="大屏分类-编辑")
    @PostMapping(value = "/update")
    public Result<?> edit(@RequestBody BigScreenCategory bigScreenCategory, HttpServletRequest req) {
        boolean verifyToken = util.verifyToken(req);
        if(!verifyToken){
            return Result.noauth("没有权限");
        }
        // Only the updater and update time are stamped here; updateById then writes the body's
        // fields to the row with that id.
        String token = TokenUtils.getTokenByRequest(req);
        String userName = JwtUtil.getUsername(token);
        bigScreenCategory.setUpdateBy(userName);
        bigScreenCategory.setUpdateTime(new Date());
        bigScreenCategoryService.updateById(bigScreenCategory);
        return Result.ok("编辑成功!");
    }
    
    /**
     * 通过id删除
     * @param id
     * @return
     */
    @AutoLog(value = "大屏分类-通过id删除")
    @ApiOperation(value="大屏分类-通过id删除", notes="大屏分类-通过id删除")
    @PostMapping(value = "/remove")
    public Result<?> delete(@RequestParam(name="ids",required=true) String id, HttpServletRequest req) {
        // The request parameter is named ids, but it is passed whole as one id to removeById.
        boolean verifyToken = util.verifyToken(req);
        if(!verifyToken){
            return Result.noauth("没有权限");
        }
        bigScreenCategoryService.removeById(id);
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
    public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids, HttpServletRequest req) {
        boolean verifyToken = util.verifyToken(req);
        if(!verifyToken){
            return Result.noauth("没有权限");
        }
    	// Ids arrive as one comma-separated string, so "a,b,c" becomes three ids. No trimming is
    	// done, so "a, b" yields " b".
    	bigScreenCategoryService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.ok("批量删除成功！");
    }
    
    /**
     * 通过id查询
     * @param id
     * @return
     */
    @AutoLog(value = "大屏分类-通过id查询")
    @ApiOperation(value="大屏分类-通过id查询", notes="大屏分类-通过id查询")
    @GetMapping(value = "/detail")
    public Result<?> queryById(@RequestParam(name="id",required=true) String id, HttpServletRequest req) {
    	// Returns the entity found by id, which is null when no row matches.
    	BigScreenCategory bigScreenCategory = bigScreenCategoryService.getById(id);
        return Result.ok(bigScreenCategory);
    }

    /**
    * 导出excel
    *
    * @param request
    * @param bigScreenCategory
    */
    @RequestMapping("/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BigScreenCategory bigScreenCategory) {
        // Hands off to the base controller, passing the entity class and the category label as its
        // title argument.
        return super.exportXls(request, bigScreenCategory, BigScreenCategory.class, "大屏分类");
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        boolean verifyToken = util.verifyToken(request);
        if(!verifyToken){
            return Result.noauth("没有权限");
        }
        // Parsing and saving the uploaded file is done by the base controller's importExcel for
        // the BigScreenCategory class.
        return super.importExcel(request, response, BigScreenCategory.class);
    }

}

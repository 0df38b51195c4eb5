/*
 * Exposes REST endpoints under /lehuo/match/rule for LehuoMatchRule records: a filtered paged
 * list, create, update, single and bulk delete, lookup by id, and Excel export and import. Each
 * CRUD handler passes its work to ILehuoMatchRuleService, a MyBatis-Plus service, and wraps the
 * outcome in Result. The export and import endpoints pass through to the JeecgController base
 * class along with the entity class. The controller keeps no state between calls apart from the
 * injected service.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoMatchRule;
import org.jeecg.modules.lehuo.service.ILehuoMatchRuleService;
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
 * @Description: 赛制
 */
@Api(tags="赛制")
@RestController
@RequestMapping("/lehuo/match/rule")
public class LehuoMatchRuleController extends JeecgController <LehuoMatchRule, ILehuoMatchRuleService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchRuleController.class);
	/**
	 * Injected service that every CRUD handler below calls directly.
	 */
	@Autowired
	private ILehuoMatchRuleService lehuoMatchRuleService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchRule
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "赛制-分页列表查询")
	@ApiOperation(value="赛制-分页列表查询", notes="赛制-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchRule lehuoMatchRule,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="100") Integer pageSize,
								   HttpServletRequest req) {
		// The filter is built from the request-bound entity together with the raw request
		// parameter map; paging is handled separately by the Page below.
		QueryWrapper<LehuoMatchRule> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchRule, req.getParameterMap());
		// Page numbers start at 1, so a request with no paging parameters asks for up to 100 rules
		// from the first page.
		Page<LehuoMatchRule> page = new Page<LehuoMatchRule>(pageNo, pageSize);
		// page runs the filtered query for the requested page and returns the matching records
		// inside the page object.
		IPage<LehuoMatchRule> pageList = lehuoMatchRuleService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param lehuoMatchRule
	 * @return
	 */
	@AutoLog(value = "赛制-添加")
	@ApiOperation(value="赛制-添加", notes="赛制-添加")
    @PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchRule lehuoMatchRule) {
		// The body is saved as received: nothing is validated or defaulted here, and the response
		// carries only a message, not the new record.
		lehuoMatchRuleService.save(lehuoMatchRule);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoMatchRule
	 * @return
	 */
	@AutoLog(value = "赛制-编辑")
	@ApiOperation(value="赛制-编辑", notes="赛制-编辑")
    @PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchRule lehuoMatchRule) {
		// The row to change is chosen by the id inside the body, and the response does not report
		// whether any row matched.
		lehuoMatchRuleService.updateById(lehuoMatchRule);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "赛制-通过id删除")
	@ApiOperation(value="赛制-通过id删除", notes="赛制-通过id删除")
    @DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Success is reported whatever removeById returns, including when no row has this id.
		lehuoMatchRuleService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "赛制-批量删除")
	@ApiOperation(value="赛制-批量删除", notes="赛制-批量删除")
    @DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splitting "a,b" yields the ids a and b. Trailing commas add nothing because String.split
		// drops trailing empty strings, but "a,,b" passes an empty id along.
		lehuoMatchRuleService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "赛制-通过id查询")
	@ApiOperation(value="赛制-通过id查询", notes="赛制-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoMatchRule lehuoMatchRule = lehuoMatchRuleService.getById(id);
		// getById yields null when no row has the id, and that becomes an error result instead of
		// an empty success.
		if(lehuoMatchRule==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchRule);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoMatchRule
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoMatchRule lehuoMatchRule) {
        // Delegates to the base export, passing the bound entity, the entity class and a title
        // string.
        return super.exportXls(request, lehuoMatchRule, LehuoMatchRule.class, "赛制");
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
        // Delegates handling of the upload to the base import, which is given the entity class to
        // map rows into.
        return super.importExcel(request, response, LehuoMatchRule.class);
    }

}

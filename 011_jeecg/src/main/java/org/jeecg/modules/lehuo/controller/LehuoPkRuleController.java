/*
 * Manages LehuoPkRule records under /lehuo/pk/rule with paged listing, create, update, single and
 * batch delete, lookup by id, and Excel export and import through JeecgController. The list
 * endpoint accepts an extra comma-separated ids parameter that limits results to those ids, and it
 * always sorts by temp_id and then seq. Create sets the delete flag to CommonConstant.NO before
 * saving. Every other handler passes its input directly to ILehuoPkRuleService and wraps the
 * outcome in Result.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.LehuoPkRule;
import org.jeecg.modules.lehuo.service.ILehuoPkRuleService;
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
 * @Description: lehuo_pk_rule
 */
@Slf4j
@Api(tags="lehuo_pk_rule")
@RestController
@RequestMapping("/lehuo/pk/rule")
public class LehuoPkRuleController extends JeecgController<LehuoPkRule, ILehuoPkRuleService> {
	/**
	 * Performs all persistence for this controller. It is the same service type that parameterises
	 * the base class.
	 */
	@Autowired
	private ILehuoPkRuleService lehuoPkRuleService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoPkRule
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "lehuo_pk_rule-分页列表查询")
	@ApiOperation(value="lehuo_pk_rule-分页列表查询", notes="lehuo_pk_rule-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoPkRule lehuoPkRule,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions built from the entity and request parameters come first. The ids restriction
		// and ordering below are added on top of them.
		QueryWrapper<LehuoPkRule> queryWrapper = QueryGenerator.initQueryWrapper(lehuoPkRule, req.getParameterMap());
		// Read separately so callers can ask for specific rules by id, independent of the
		// generated filters.
		String ids = req.getParameter("ids");
		if (StringUtils.isNotEmpty(ids)){
			// For example, "r1,r2" becomes ["r1","r2"]. Items are not trimmed, so "r1, r2"
			// produces " r2".
			List<String> listRuleId = Arrays.asList(ids.split(","));
			if (ObjectUtil.isNotEmpty(listRuleId) && listRuleId.size() > 0) {
				// Adds an id IN (...) condition, so only the listed rules can appear, and ids that
				// do not exist are simply absent from the result.
				queryWrapper.in("id", listRuleId);
			}
		}
		// Ordering by temp_id and then seq groups rules by temp_id and keeps seq order inside each
		// group. Both sorts apply whether or not ids was given.
		queryWrapper.orderByAsc("temp_id");
		queryWrapper.orderByAsc("seq");
		Page<LehuoPkRule> page = new Page<LehuoPkRule>(pageNo, pageSize);
		// Turns off MyBatis-Plus count-query rewriting, so the total reflects the full filtered
		// query.
		page.setOptimizeCountSql(false);
		IPage<LehuoPkRule> pageList = lehuoPkRuleService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param lehuoPkRule
	 * @return
	 */
	@AutoLog(value = "lehuo_pk_rule-添加")
	@ApiOperation(value="lehuo_pk_rule-添加", notes="lehuo_pk_rule-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoPkRule lehuoPkRule) {
		// The delete flag is forced to CommonConstant.NO, overriding any value sent in the body,
		// so every new rule starts with that flag.
		lehuoPkRule.setDelFlag(CommonConstant.NO);
		// Uses the generic save, unlike the other two controllers, which call a service-specific
		// add.
		lehuoPkRuleService.save(lehuoPkRule);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param lehuoPkRule
	 * @return
	 */
	@AutoLog(value = "lehuo_pk_rule-编辑")
	@ApiOperation(value="lehuo_pk_rule-编辑", notes="lehuo_pk_rule-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoPkRule lehuoPkRule) {
		// Whatever the body carries is passed to updateById, including its delete flag, and the
		// boolean result is ignored.
		lehuoPkRuleService.updateById(lehuoPkRule);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_pk_rule-通过id删除")
	@ApiOperation(value="lehuo_pk_rule-通过id删除", notes="lehuo_pk_rule-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The success message is returned whether or not a row was removed.
		lehuoPkRuleService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "lehuo_pk_rule-批量删除")
	@ApiOperation(value="lehuo_pk_rule-批量删除", notes="lehuo_pk_rule-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splitting "a,b" produces two ids, and the removal result is not checked.
		this.lehuoPkRuleService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "lehuo_pk_rule-通过id查询")
	@ApiOperation(value="lehuo_pk_rule-通过id查询", notes="lehuo_pk_rule-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		LehuoPkRule lehuoPkRule = lehuoPkRuleService.getById(id);
		// A missing rule yields an error result instead of an OK with an empty body.
		if (lehuoPkRule == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoPkRule);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoPkRule
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoPkRule lehuoPkRule) {
        // The export goes through the base class with the same entity and request filtering,
        // titled lehuo_pk_rule. The id and ordering logic used by the list endpoint is not applied
        // here.
        return super.exportXls(request, lehuoPkRule, LehuoPkRule.class, "lehuo_pk_rule");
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
        // The base class reads the uploaded file into LehuoPkRule rows and saves them.
        return super.importExcel(request, response, LehuoPkRule.class);
    }

}

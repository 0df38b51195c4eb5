/*
 * REST endpoints for app templates, delegating storage to ILowAppTemplateService and Excel export
 * and import to the JeecgController base class. Both list endpoints build filters with
 * QueryGenerator from the bound template fields and the raw parameter map. They then add an
 * optional keyword search across title, sub-title and tag. The "my" list and the status counts are
 * scoped to the username read from the request token. Add and edit both save through saveTemplate;
 * only add resets the delete flag first.
 */
package org.jeecg.modules.appTemplate.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.modules.appTemplate.entity.LowAppTemplate;
import org.jeecg.modules.appTemplate.service.ILowAppTemplateService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
 * @Description: low_app_template
 */
@Api(tags="low_app_template")
@RestController
@RequestMapping("/appTemplate/lowAppTemplate")
public class LowAppTemplateController extends JeecgController<LowAppTemplate, ILowAppTemplateService> {
	private static final Logger log = LoggerFactory.getLogger(LowAppTemplateController.class);
	/**
	 * The injected service is also the base class's generic service type, which the inherited
	 * export and import helpers rely on.
	 */
	@Autowired
	private ILowAppTemplateService lowAppTemplateService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lowAppTemplate
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="low_app_template-分页列表查询", notes="low_app_template-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<LowAppTemplate>> queryPageList(LowAppTemplate lowAppTemplate,
													   @RequestParam(name="keyword",required=false) String keyword,
													   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
													   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
													   HttpServletRequest req) {
		// Field and parameter filters are built first; the keyword group below is appended to
		// them.
		QueryWrapper<LowAppTemplate> queryWrapper = QueryGenerator.initQueryWrapper(lowAppTemplate, req.getParameterMap());
		// Defaults give page 1 of 10 rows when the client sends no paging parameters.
		Page<LowAppTemplate> page = new Page<LowAppTemplate>(pageNo, pageSize);
		//关键字查询
		if(StringUtils.isNotBlank(keyword)){
			// Wrapping the ORs in and(...) keeps them in one parenthesised group, so they narrow
			// the other filters instead of widening them.
			queryWrapper.and(wrapper->{
				// For keyword "crm" a row matches if title, sub_title or tag contains "crm"; like
				// adds wildcards on both sides.
				wrapper.like("title",keyword).or().like("sub_title",keyword).or().like("tag",keyword);
			});
		}
		// Runs the combined filters with paging and returns rows plus totals.
		IPage<LowAppTemplate> pageList = lowAppTemplateService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 *
	 * @param lowAppTemplate
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="low_app_template-分页列表查询", notes="low_app_template-分页列表查询")
	@GetMapping(value = "/queryMyList")
	public Result<IPage<LowAppTemplate>> queryMyList(LowAppTemplate lowAppTemplate,
													 @RequestParam(name="keyword",required=false) String keyword,
													 @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
													 @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
													 HttpServletRequest req) {
		// The owner comes from the request token, not from the client's query parameters.
		String username = JwtUtil.getUserNameByToken(req);
		// This must happen before the wrapper is built from the entity; otherwise the owner would
		// not be part of the filter. It also replaces any createBy the client sent.
		lowAppTemplate.setCreateBy(username);
		// Built after createBy is set, so the owner restriction comes from the entity itself
		// alongside the other filters.
		QueryWrapper<LowAppTemplate> queryWrapper = QueryGenerator.initQueryWrapper(lowAppTemplate, req.getParameterMap());
		Page<LowAppTemplate> page = new Page<LowAppTemplate>(pageNo, pageSize);
		//关键字查询
		if(StringUtils.isNotBlank(keyword)){
			// Same keyword grouping as the public list: the OR group is ANDed onto the owner
			// filter, so a keyword never pulls in other users' templates.
			queryWrapper.and(wrapper->{
				wrapper.like("title",keyword).or().like("sub_title",keyword).or().like("tag",keyword);
			});
		}
		// Pages through only the caller's templates that pass the filters.
		IPage<LowAppTemplate> pageList = lowAppTemplateService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 查询我的模板审核统计信息
	 * @param req
	 * @return
	 */
	@GetMapping(value = "/getStatusCount")
	public Result<Map<String,Integer>> getStatusCount(HttpServletRequest req){
		// Counts are always for the token's user; the request carries no user parameter.
		String username = JwtUtil.getUserNameByToken(req);
		// The service returns a map from a status label to its count for this user.
		Map<String, Integer> countMap = lowAppTemplateService.getStatusCount(username);
		return Result.OK(countMap);
	}
	
	/**
	 * 添加
	 *
	 * @param lowAppTemplate
	 * @return
	 */
	@AutoLog(value = "low_app_template-添加")
	@ApiOperation(value="low_app_template-添加", notes="low_app_template-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody LowAppTemplate lowAppTemplate) {
		// New templates start with the not-deleted flag whatever the body sent; edit leaves this
		// field as sent.
		lowAppTemplate.setDelFlag(CommonConstant.DEL_FLAG_0);
		// Add and edit share this service method, so how the template is stored, including any
		// review status, is decided there.
		lowAppTemplateService.saveTemplate(lowAppTemplate);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param lowAppTemplate
	 * @return
	 */
	@AutoLog(value = "low_app_template-编辑")
	@ApiOperation(value="low_app_template-编辑", notes="low_app_template-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody LowAppTemplate lowAppTemplate) {
		// The body goes to the same save path as add, without the delete-flag reset.
		lowAppTemplateService.saveTemplate(lowAppTemplate);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "low_app_template-通过id删除")
	@ApiOperation(value="low_app_template-通过id删除", notes="low_app_template-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// Removal is left entirely to removeById; no ownership check is made here.
		lowAppTemplateService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "low_app_template-批量删除")
	@ApiOperation(value="low_app_template-批量删除", notes="low_app_template-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits a comma list such as "t1,t2" into two ids; trailing empty pieces are dropped by
		// String.split.
		this.lowAppTemplateService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="low_app_template-通过id查询", notes="low_app_template-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<LowAppTemplate> queryById(@RequestParam(name="id",required=true) String id) {
		// A missing template gives an error result instead of an OK with a null body.
		LowAppTemplate lowAppTemplate = lowAppTemplateService.getById(id);
		if(lowAppTemplate==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lowAppTemplate);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param lowAppTemplate
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, LowAppTemplate lowAppTemplate) {
      // The base class exports the template rows that match the request, using this title.
      return super.exportXls(request, lowAppTemplate, LowAppTemplate.class, "low_app_template");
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
      // The base class reads the uploaded spreadsheet and stores its rows as templates.
      return super.importExcel(request, response, LowAppTemplate.class);
  }

	/**
	 * 通过lowAppId查询app信息
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="通过lowAppId查询app信息", notes="通过lowAppId查询app信息")
	@GetMapping(value = "/queryAppDetail")
	public Result<List<Map<String, Object>>> queryAppDetail(@RequestParam(name="id",required=true) String id) {
		// The id is passed through unchanged, and the service's list of column maps is returned as
		// is.
		List<Map<String,Object>> list =  lowAppTemplateService.queryAppDetail(id);
		return Result.OK(list);
	}
}

/*
 * REST controller for application templates that offers paged listing with an optional keyword
 * search, a listing limited to the caller, per-user status counts, add, edit, delete, Excel import
 * and export, and a lookup of the apps a template holds. Most handlers turn request parameters
 * into a MyBatis-Plus query wrapper or take the body entity, call the injected template service
 * and wrap the result in Result. Add and edit share saveTemplate and both return the entity's id,
 * read after that call. The caller's username always comes from the request token through JwtUtil.
 */
package org.jeecg.modules.online.lowextend.appTemplate.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.modules.online.lowextend.appTemplate.entity.LowAppTemplate;
import org.jeecg.modules.online.lowextend.appTemplate.service.ILowAppTemplateService;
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
 * <p>
 * 低代码应用模版 前端控制器
 * </p>
 *
 */
@Slf4j
@Tag(name="low_app_template")
@RestController("lowAppTemplateController")
@RequestMapping("/low/lowapp/template")
public class LowAppTemplateController extends JeecgController<LowAppTemplate, ILowAppTemplateService> {

	/**
	 * Injected by Spring; it is the only service the handlers call, apart from export and import,
	 * which go through the base class.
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
	@Operation(summary="low_app_template-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<LowAppTemplate>> list(LowAppTemplate lowAppTemplate,
											  @RequestParam(name="keyword",required=false) String keyword,
											  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
											  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
											  HttpServletRequest req) {
		// Builds filter conditions from the fields bound onto the entity together with the full
		// request parameter map.
		QueryWrapper<LowAppTemplate> queryWrapper = QueryGenerator.initQueryWrapper(lowAppTemplate, req.getParameterMap());
		Page<LowAppTemplate> page = new Page<LowAppTemplate>(pageNo, pageSize);
		// A blank or missing keyword adds nothing. Otherwise one parenthesized group (title LIKE
		// OR sub_title LIKE OR tag LIKE) is ANDed onto the other filters, so the ORs cannot widen
		// them. For example, keyword "crm" matches a row whose tag contains "crm" even when its
		// title does not, but only among the rows that already pass the other filters.
		if (StringUtils.isNotBlank(keyword)) {
			// 标题，副标题，标签
			queryWrapper.and(wrapper ->
					wrapper.like("title", keyword)
							.or()
							.like("sub_title", keyword)
							.or()
							.like("tag", keyword)
			);
		}
		// The service runs the paged select; without paging parameters the request gets page 1
		// with 10 rows.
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
	@Operation(summary="low_app_template-分页列表查询")
	@GetMapping(value = "/queryMyList")
	public Result<IPage<LowAppTemplate>> queryMyList(LowAppTemplate lowAppTemplate,
											  @RequestParam(name="keyword",required=false) String keyword,
											  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
											  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
											  HttpServletRequest req) {
		// The token's username is put on the query entity before initQueryWrapper reads the
		// entity; setting it after that call would not reach the query.
		lowAppTemplate.setCreateBy(JwtUtil.getUserNameByToken(req));
		QueryWrapper<LowAppTemplate> queryWrapper = QueryGenerator.initQueryWrapper(lowAppTemplate, req.getParameterMap());
		Page<LowAppTemplate> page = new Page<LowAppTemplate>(pageNo, pageSize);
		// The keyword group is the same as in list and is ANDed with the conditions for the
		// current user.
		if (StringUtils.isNotBlank(keyword)) {
			// 标题，副标题，标签
			queryWrapper.and(wrapper ->
					wrapper.like("title", keyword)
							.or()
							.like("sub_title", keyword)
							.or()
							.like("tag", keyword)
			);
		}
		IPage<LowAppTemplate> pageList = lowAppTemplateService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 查询模版库账号各状态数量
	 */
	@GetMapping(value = "/getStatusCount")
	public Result<Map<String, Integer>> getStatusCount(HttpServletRequest request) {
		// The service computes the counts only for the username in the token; the endpoint takes
		// no other filter.
		String username = JwtUtil.getUserNameByToken(request);
		return Result.OK(lowAppTemplateService.getStatusCount(username));
	}

	/**
	 *   添加
	 *
	 * @param lowAppTemplate
	 * @return
	 */
	@AutoLog(value = "low_app_template-添加")
	@Operation(summary="low_app_template-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody LowAppTemplate lowAppTemplate) {
		// Forces the not-deleted flag before saving, whatever the client sent.
		lowAppTemplate.setDelFlag(CommonConstant.DEL_FLAG_0);
		lowAppTemplateService.saveTemplate(lowAppTemplate);
		// The id is read after saveTemplate returns, so the response carries whatever id the
		// entity holds once the save is done.
		return Result.OK("添加成功！", lowAppTemplate.getId());
	}

	/**
	 *  编辑
	 *
	 * @param lowAppTemplate
	 * @return
	 */
	@AutoLog(value = "low_app_template-编辑")
	@Operation(summary="low_app_template-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody LowAppTemplate lowAppTemplate) {
		// Unlike add, the delete flag is not reset here; the same saveTemplate call is used.
		lowAppTemplateService.saveTemplate(lowAppTemplate);
		return Result.OK("编辑成功!", lowAppTemplate.getId());
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "low_app_template-通过id删除")
	@Operation(summary="low_app_template-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> deleteById(@RequestParam(name="id",required=true) String id) {
		// The removal's boolean result is ignored, so an unknown id still gets the success
		// message.
		lowAppTemplateService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "low_app_template-批量删除")
	@Operation(summary="low_app_template-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits on commas with no trimming, so "x, y" removes "x" and tries " y" with its leading
		// space.
		this.lowAppTemplateService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@Operation(summary="low_app_template-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<LowAppTemplate> queryById(@RequestParam(name="id",required=true) String id) {
		LowAppTemplate lowAppTemplate = lowAppTemplateService.getById(id);
		// A missing template becomes an error Result rather than an empty success.
		if (lowAppTemplate == null) {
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
    public ModelAndView exportTemplateXls(HttpServletRequest request, LowAppTemplate lowAppTemplate) {
        // Delegates to the base-class export with the request, the bound entity, the entity class
        // and a title string.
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
    public Result<?> importTemplateExcel(HttpServletRequest request, HttpServletResponse response) {
        // The whole import is carried out by the base class for the LowAppTemplate type.
        return super.importExcel(request, response, LowAppTemplate.class);
    }

	/**
	 * 查询模版中的app列表
	 * @param id
	 * @return
	 */
	@Operation(summary = "通过lowAppId查询app信息")
	@GetMapping(value = "/queryAppDetail")
	public Result<List<Map<String, Object>>> queryAppDetail(@RequestParam(name = "id", required = true) String id) {
		// Unlike queryById, this makes no null or empty check; the service's list of maps goes
		// straight into the success Result.
		return Result.OK(lowAppTemplateService.queryAppDetail(id));
	}

}

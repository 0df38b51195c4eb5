/*
 * Exposes REST endpoints under /desform/wordtemplate for storing and looking up Word templates
 * that belong to designer forms, plus generating a template URL for one form record. Single-record
 * and list reads go straight to the injected service, while add, edit and URL generation go to
 * service methods that hold their own logic. Excel export and import are handed to the inherited
 * base-controller methods, typed with the template entity. Every handler wraps its outcome in a
 * Result, and validation failures come back as Result.error rather than exceptions.
 */
package org.jeecg.modules.online.desform.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignFormWordTemplate;
import org.jeecg.modules.online.desform.service.IDesignFormWordTemplateService;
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
 * @Description: 表单设计器word模板
 */
@Tag(name = "表单设计器word模板")
@RestController
@RequestMapping("/desform/wordtemplate")
@Slf4j
public class WordTemplateController extends JeecgController<DesignFormWordTemplate, IDesignFormWordTemplateService> {
	/**
	 * Injected service behind every handler except the Excel export and import, which go through
	 * the inherited base-controller methods.
	 */
	@Autowired
	private IDesignFormWordTemplateService designFormWordTemplateService;

	/**
	 * 分页列表查询
	 *
	 * @param designFormWordTemplate
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@Operation(summary = "表单设计器word模板-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<DesignFormWordTemplate>> queryPageList(DesignFormWordTemplate designFormWordTemplate,
															   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
															   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
															   HttpServletRequest req) {
		// Builds the filter from the fields bound onto the entity and the full request parameter
		// map, so any query parameter can narrow the list.
		QueryWrapper<DesignFormWordTemplate> queryWrapper = QueryGenerator.initQueryWrapper(designFormWordTemplate, req.getParameterMap());
		// MyBatis-Plus pages are 1-based: pageNo=2 with the default pageSize=10 asks for rows 11
		// to 20.
		Page<DesignFormWordTemplate> page = new Page<DesignFormWordTemplate>(pageNo, pageSize);
		IPage<DesignFormWordTemplate> pageList = designFormWordTemplateService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 查询Word模板
	 *
	 * @param desformCode
	 * @return
	 */
	@GetMapping(value = "/queryByCode")
	public Result<DesignFormWordTemplate> queryByCode(@RequestParam(name = "desformCode") String desformCode) {
		// Rejects a blank code before touching the service, returning an error Result instead of
		// querying with nothing.
		if (oConvertUtils.isEmpty(desformCode)) {
			return Result.error("表单编码不能为空");
		}
		// A code with no template still yields Result.OK, carrying whatever the service returns,
		// possibly null, unlike queryById, which turns a miss into an error.
		DesignFormWordTemplate designFormWordTemplate = designFormWordTemplateService.queryByDesformCode(desformCode);
		return Result.OK(designFormWordTemplate);
	}

	/**
	 * 添加
	 *
	 * @param designFormWordTemplate
	 * @return
	 */
	@AutoLog(value = "表单设计器word模板-添加")
	@Operation(summary = "表单设计器word模板-添加")
	@PostMapping(value = "/add")
	public Result<String> addTemplate(@RequestBody DesignFormWordTemplate designFormWordTemplate) {
		// The success message does not depend on a return value, so the client sees success unless
		// the service throws.
		designFormWordTemplateService.saveWordTemplate(designFormWordTemplate);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param designFormWordTemplate
	 * @return
	 */
	@AutoLog(value = "表单设计器word模板-编辑")
	@Operation(summary = "表单设计器word模板-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
	public Result<String> editTemplate(@RequestBody DesignFormWordTemplate designFormWordTemplate) {
		// Like add, reports success unless the service throws.
		designFormWordTemplateService.updateWordTemplateById(designFormWordTemplate);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "表单设计器word模板-通过id删除")
	@Operation(summary = "表单设计器word模板-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> deleteById(@RequestParam(name = "id", required = true) String id) {
		// Reports success whether or not a row with this id existed.
		designFormWordTemplateService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "表单设计器word模板-批量删除")
	@Operation(summary = "表单设计器word模板-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// Comma-separated ids are split as-is: "1,2,3" becomes ["1","2","3"]; String.split drops
		// trailing empty pieces, so "1,2," also yields two ids.
		this.designFormWordTemplateService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@Operation(summary = "表单设计器word模板-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<DesignFormWordTemplate> queryById(@RequestParam(name = "id", required = true) String id) {
		// Unlike queryByCode, a missing row is turned into an error Result here.
		DesignFormWordTemplate designFormWordTemplate = designFormWordTemplateService.getById(id);
		if (designFormWordTemplate == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(designFormWordTemplate);
	}


	/**
	 * 根据表单id或者code查询当前模板数据
	*
	* @param desformId
	* @param desformCode
	* @return
	*/
	@GetMapping(value = "/queryTempWordByDesformIdOrCode")
	public Result<List<DesignFormWordTemplate>> queryTempWordByIdOrCode(
			@RequestParam(name = "desformId", required = false) String desformId,
			@RequestParam(name = "desformCode", required = false) String desformCode) {
		// At least one identifier must be non-empty, or the query would have no condition and
		// match every template.
		if(oConvertUtils.isEmpty(desformId)  && oConvertUtils.isEmpty(desformCode)){
			return Result.error("表单id或者表单code不能为空");
		}
		LambdaQueryWrapper<DesignFormWordTemplate> query = new LambdaQueryWrapper<>();
		//根据表单id或者code查询
		if (oConvertUtils.isNotEmpty(desformId)) {
			query.eq(DesignFormWordTemplate::getDesformId, desformId);
		} else {
			query.eq(DesignFormWordTemplate::getDesformCode, desformCode);
		}
		// Returns every template for the form, not just one, which is why the result type is a
		// list.
		List<DesignFormWordTemplate> list = designFormWordTemplateService.list(query);
		// An empty match is reported as an error, so callers never receive an OK with an empty
		// list.
		if(null == list || list.size() == 0){
			return Result.error("当前未找到此表单的Word模板");
		}
		return Result.ok(list);
	}


	/**
	 * Returns the path built by the service for one form record and template, with the process
	 * instance id optional.
	 */
	@GetMapping(value = "/genWordTemplateUrl")
	public Result<String> genWordTemplateUrl(
			@RequestParam(name = "desformCode") String desformCode,
			@RequestParam(name = "desformDataId") String desformDataId,
			@RequestParam(name = "id") String id,
			@RequestParam(name = "procInstId", required = false) String procInstId) {

		// The service receives the three required parameters, a fixed empty string in the fourth
		// position, and procInstId, which may be null.
		String path = designFormWordTemplateService.genWordTemplateUrl(desformCode, desformDataId, id, "", procInstId);
		return Result.ok(path);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 */
	@RequestMapping("/exportXls")
	public ModelAndView exportWordTemplateXls(HttpServletRequest request, DesignFormWordTemplate designFormWordTemplate) {
		// The base-class export uses the bound entity as its filter and names the workbook with
		// the given title.
		return super.exportXls(request, designFormWordTemplate, DesignFormWordTemplate.class, "表单设计器word模板");
	}

	/**
	 * 通过excel导入数据
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/importExcel", method = RequestMethod.POST)
	public Result<?> importWordTemplateExcel(HttpServletRequest request, HttpServletResponse response) {
		// Parses the uploaded workbook into template entities through the inherited import logic.
		return super.importExcel(request, response, DesignFormWordTemplate.class);
	}

}

/*
 * Exposes REST endpoints for ExtActProcessNodePermission records, each delegating persistence to
 * the injected service and wrapping the outcome in a Result. Paged listing and Excel export build
 * query conditions with QueryGenerator from request data, while Excel import parses an uploaded
 * sheet and saves each row. The batch endpoint lets one request carry both upserts and deletions,
 * split by the delete flag. Single add and edit clear an online-form cache entry before running,
 * and add and batch save turn a unique-key violation into a readable duplicate-rule message.
 */
package org.jeecg.modules.extbpm.process.file;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodePermission;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodePermissionService;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 流程节点权限
 */
@Slf4j
@RestController("extActProcessNodePermissionController")
@RequestMapping("/act/process/extActProcessNodePermission")
public class ExtActProcessNodePermissionController {

	/**
	 * Shared by every endpoint; all reads and writes in this controller go through this service.
	 */
	@Autowired
	private IExtActProcessNodePermissionService extActProcessNodePermissionService;

	/**
	 * 分页列表查询
	 * @param extActProcessNodePermission
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@GetMapping("/list")
	public Result<IPage<ExtActProcessNodePermission>> list(
			ExtActProcessNodePermission extActProcessNodePermission,
			@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
			@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize, HttpServletRequest req) {

		Result<IPage<ExtActProcessNodePermission>> result = new Result<>();
		// Conditions come from both the bound entity fields and the raw request parameter map, so
		// a filter can arrive either way.
		QueryWrapper<ExtActProcessNodePermission> queryWrapper = QueryGenerator.initQueryWrapper(extActProcessNodePermission, req.getParameterMap());
		// pageNo and pageSize default to 1 and 10 when absent, which gives the first ten rows.
		Page<ExtActProcessNodePermission> page = new Page<>(pageNo, pageSize);
		IPage<ExtActProcessNodePermission> pageList = extActProcessNodePermissionService.page(page, queryWrapper);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	/**
	 * 批量保存/更新流程权限列表
	 * @param extActProcessNodePermissionList
	 * @return
	 */
	@PostMapping("/saveOrUpdateBatch")
	public Result<ExtActProcessNodePermission> saveOrUpdateBatch(@RequestBody List<ExtActProcessNodePermission> extActProcessNodePermissionList) {
		Result<ExtActProcessNodePermission> result = new Result<>();
		try {
			// Rows whose delFlag is anything but 1, including null, are upserted; for example,
			// flags 0, null and 1 send the first two rows here and the third to deletion below.
			// Calling Integer.valueOf(1).equals keeps a null flag from throwing.
			List<ExtActProcessNodePermission> saveOrUpdateList = extActProcessNodePermissionList.stream().filter(s -> !Integer.valueOf(1).equals(s.getDelFlag())).collect(Collectors.toList());
			//保存/更新流程权限列表
			if (saveOrUpdateList != null && saveOrUpdateList.size() > 0) {
				extActProcessNodePermissionService.saveOrUpdateBatch(saveOrUpdateList);
				log.info(" 需删除的权限规则 saveOrUpdateList ： " + saveOrUpdateList);
			}
			//删除批量
			List<String> delList = extActProcessNodePermissionList.stream()
					.filter(s -> Integer.valueOf(1).equals(s.getDelFlag()))
					.map(ExtActProcessNodePermission::getId)
					.collect(Collectors.toList());
			log.info(" 需删除的权限规则 delList ： " + delList);
			// Only ids of flagged rows are removed. Both partitions come from the same input list
			// with opposite filters, so a row is never both saved and deleted.
			extActProcessNodePermissionService.removeByIds(delList);
			result.success("批量保存成功！");
		} catch (Exception e) {
			String message = e.getMessage();
			log.error(message, e);
			// The message is lower-cased before searching, so the constraint name is found in
			// whatever case the database reports it. Any other failure falls through to the
			// generic error.
			if (message.toLowerCase().indexOf("uk_eapna_pid_nodecode_rulecode") != -1) {
				result.error500("规则编码已存在，不允许重复添加！");
				return result;
			}
			result.error500("批量保存失败");
		}
		return result;
	}

	/**
	 * 添加
	 * @param extActProcessNodePermission
	 * @return
	 */
	@CacheEvict(value = {"sys:cache:online:form"}, key = "'flow*'", beforeInvocation = true)
	@PostMapping("/add")
	public Result<ExtActProcessNodePermission> add(@RequestBody ExtActProcessNodePermission extActProcessNodePermission) {
		// The CacheEvict above removes the literal key flow* from sys:cache:online:form before
		// this body runs because beforeInvocation is true, so the entry is dropped even when the
		// save throws.
		Result<ExtActProcessNodePermission> result = new Result<>();
		try {
			extActProcessNodePermissionService.save(extActProcessNodePermission);
			result.success("添加成功！");
		} catch (Exception e) {
			String message = e.getMessage();
			log.error(message, e);
			if (message.toLowerCase().indexOf("uk_eapna_pid_nodecode_rulecode") != -1) {
				result.error500("规则编码已存在，不允许重复添加！");
				return result;
			}
			result.error500("操作失败");
		}
		return result;
	}

	/**
	 * 编辑
	 * @param extActProcessNodePermission
	 * @return
	 */
	@CacheEvict(value = {"sys:cache:online:form"}, key = "'flow*'", beforeInvocation = true)
	@PutMapping("/edit")
	public Result<ExtActProcessNodePermission> edit(@RequestBody ExtActProcessNodePermission extActProcessNodePermission) {
		Result<ExtActProcessNodePermission> result = new Result<>();
		// Edit requires an existing row: the id is looked up first, and a missing id yields an
		// error instead of an update.
		ExtActProcessNodePermission extActProcessNodePermissionEntity = extActProcessNodePermissionService.getById(extActProcessNodePermission.getId());
		if (extActProcessNodePermissionEntity == null) {
			result.error500("未找到对应实体");
		} else {
			boolean ok = extActProcessNodePermissionService.updateById(extActProcessNodePermission);
			// Success is set only when updateById returns true; otherwise the result goes back as
			// constructed.
			if (ok) {
				result.success("修改成功!");
			}
		}
		return result;
	}

	/**
	 * 通过id删除
	 * @param id
	 * @return
	 */
	@DeleteMapping("/delete")
	public Result<ExtActProcessNodePermission> delete(@RequestParam(name = "id", required = true) String id) {
		Result<ExtActProcessNodePermission> result = new Result<>();
		// Same lookup-before-write rule as edit: an unknown id is reported rather than passed to
		// removeById.
		ExtActProcessNodePermission extActProcessNodePermission = extActProcessNodePermissionService.getById(id);
		if (extActProcessNodePermission == null) {
			result.error500("未找到对应实体");
		} else {
			boolean ok = extActProcessNodePermissionService.removeById(id);
			if (ok) {
				result.success("删除成功!");
			}
		}
		return result;
	}

	/**
	 * 批量删除
	 * @param ids
	 * @return
	 */
	@DeleteMapping("/deleteBatch")
	public Result<ExtActProcessNodePermission> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		Result<ExtActProcessNodePermission> result = new Result<>();
		if (ids == null || "".equals(ids.trim())) {
			result.error500("参数不识别！");
		} else {
			// String.split drops trailing empty strings, so "a,b," removes ids a and b. Blank or
			// whitespace-only input is rejected by the check above.
			this.extActProcessNodePermissionService.removeByIds(Arrays.asList(ids.split(",")));
			result.success("删除成功!");
		}
		return result;
	}

	/**
	 * 通过id查询
	 * @param id
	 * @return
	 */
	@GetMapping("/queryById")
	public Result<ExtActProcessNodePermission> queryById(@RequestParam(name = "id", required = true) String id) {
		Result<ExtActProcessNodePermission> result = new Result<>();
		ExtActProcessNodePermission extActProcessNodePermission = extActProcessNodePermissionService.getById(id);
		if (extActProcessNodePermission == null) {
			result.error500("未找到对应实体");
		} else {
			result.setResult(extActProcessNodePermission);
			result.setSuccess(true);
		}
		return result;
	}

	/**
	 * 导出excel
	 * @param request
	 * @param response
	 */
	@RequestMapping("/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, HttpServletResponse response) {
		// Step.1 组装查询条件
		QueryWrapper<ExtActProcessNodePermission> queryWrapper = null;
		try {
			String paramsStr = request.getParameter("paramsStr");
			if (oConvertUtils.isNotEmpty(paramsStr)) {
				// The parameter is URL-decoded as UTF-8 and parsed as JSON into an entity. That
				// entity then seeds the conditions together with the request parameters.
				String deString = URLDecoder.decode(paramsStr, "UTF-8");
				ExtActProcessNodePermission extActProcessNodePermission = JSON.parseObject(deString, ExtActProcessNodePermission.class);
				queryWrapper = QueryGenerator.initQueryWrapper(extActProcessNodePermission, request.getParameterMap());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//Step.2 AutoPoi 导出Excel
		ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
		// When paramsStr is absent, the wrapper is still null here, so no conditions are built for
		// this list call.
		List<ExtActProcessNodePermission> pageList = extActProcessNodePermissionService.list(queryWrapper);
		//导出文件名称
		mv.addObject("fileName", "流程节点权限列表");
		mv.addObject("entity", ExtActProcessNodePermission.class);
		// The JeecgEntityExcelView reads fileName, entity, params and data from this model to
		// render the sheet.
		mv.addObject("params", new ExportParams("流程节点权限列表数据", "导出人:Admin", "导出信息"));
		mv.addObject("data", pageList);
		return mv;
	}

	/**
	 * 导入
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/importExcel", method = RequestMethod.POST)
	public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
		for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
			// 获取上传文件对象
			MultipartFile file = entity.getValue();
			ImportParams params = new ImportParams();
			// The sheet is read as two title rows and one header row before the data rows begin.
			params.setTitleRows(2);
			params.setHeadRows(1);
			params.setNeedSave(true);
			try {
				List<ExtActProcessNodePermission> listExtActProcessNodePermissions = ExcelImportUtil.importExcel(file.getInputStream(), ExtActProcessNodePermission.class, params);
				for (ExtActProcessNodePermission extActProcessNodePermissionExcel : listExtActProcessNodePermissions) {
					extActProcessNodePermissionService.save(extActProcessNodePermissionExcel);
				}
				// Both this return and the one in the catch leave the loop, so only the first file
				// in the map is imported. A request with no files reaches the final error instead.
				return Result.ok("文件导入成功！数据行数:" + listExtActProcessNodePermissions.size());
			} catch (Exception e) {
				log.error(e.getMessage(),e);
				return Result.error("文件导入失败:"+e.getMessage());
			} finally {
				try {
					// Runs on both the success and failure paths, closing the uploaded file's
					// input stream.
					file.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return Result.error("文件导入失败！");
	}

}

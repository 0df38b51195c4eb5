/*
 * Provides REST CRUD endpoints for ExtActTaskCc records, each delegating to the injected service
 * and reporting through a Result. Paged listing filters by the bound entity and can add one sort
 * column taken from request parameters. Edit and single delete look the row up first and report a
 * missing id as an error.
 */
package org.jeecg.modules.extbpm.process.file;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import javax.servlet.http.HttpServletRequest;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskCc;
import org.jeecg.modules.extbpm.process.service.IExtActTaskCcService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 流程抄送
 */
@Slf4j
@RestController("extActTaskCcController")
@RequestMapping("/act/process/extActTaskCc")
public class ExtActTaskCcController {
	@Autowired
	private IExtActTaskCcService extActTaskCcService;

	/**
	 * 分页列表查询
	 * @param extActTaskCc
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@GetMapping("/list")
	public Result<IPage<ExtActTaskCc>> list(
			ExtActTaskCc extActTaskCc,
			@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
			@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize, HttpServletRequest req) {
		Result<IPage<ExtActTaskCc>> result = new Result<>();
		// The bound entity is the wrapper's condition source, so its populated fields filter the
		// page.
		QueryWrapper<ExtActTaskCc> queryWrapper = new QueryWrapper<ExtActTaskCc>(extActTaskCc);
		Page<ExtActTaskCc> page = new Page<ExtActTaskCc>(pageNo, pageSize);
		// 排序逻辑 处理
		String column = req.getParameter("column");
		String order = req.getParameter("order");
		// A sort is added only when both column and order are non-empty; otherwise the page
		// carries no ORDER BY.
		if (oConvertUtils.isNotEmpty(column) && oConvertUtils.isNotEmpty(order)) {
			// Only the exact string asc sorts ascending; any other non-empty value, such as ASC or
			// desc, sorts descending.
			if ("asc".equals(order)) {
				// The column name goes through SqlInjectionUtil.getSqlInjectSortField before it
				// reaches the ORDER BY, on both branches.
				queryWrapper.orderByAsc(SqlInjectionUtil.getSqlInjectSortField(column));
			} else {
				queryWrapper.orderByDesc(SqlInjectionUtil.getSqlInjectSortField(column));
			}
		}
		IPage<ExtActTaskCc> pageList = extActTaskCcService.page(page, queryWrapper);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	/**
	 * 添加
	 * @param extActTaskCc
	 * @return
	 */
	@PostMapping("/add")
	public Result<ExtActTaskCc> add(@RequestBody ExtActTaskCc extActTaskCc) {
		Result<ExtActTaskCc> result = new Result<ExtActTaskCc>();
		try {
			// Any failure during save is logged and turned into a generic error result.
			extActTaskCcService.save(extActTaskCc);
			result.success("添加成功！");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result.error500("操作失败");
		}
		return result;
	}

	/**
	 * 编辑
	 * @param extActTaskCc
	 * @return
	 */
	@PutMapping("/edit")
	public Result<ExtActTaskCc> edit(@RequestBody ExtActTaskCc extActTaskCc) {
		Result<ExtActTaskCc> result = new Result<ExtActTaskCc>();
		// Edit updates only an id that already exists; an unknown id yields an error instead.
		ExtActTaskCc extActTaskCcEntity = extActTaskCcService.getById(extActTaskCc.getId());
		if (extActTaskCcEntity == null) {
			result.error500("未找到对应实体");
		} else {
			boolean ok = extActTaskCcService.updateById(extActTaskCc);
			// Success is set only when updateById returns true.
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
	public Result<ExtActTaskCc> delete(@RequestParam(name = "id", required = true) String id) {
		Result<ExtActTaskCc> result = new Result<ExtActTaskCc>();
		ExtActTaskCc extActTaskCc = extActTaskCcService.getById(id);
		if (extActTaskCc == null) {
			result.error500("未找到对应实体");
		} else {
			boolean ok = extActTaskCcService.removeById(id);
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
	public Result<ExtActTaskCc> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		Result<ExtActTaskCc> result = new Result<ExtActTaskCc>();
		if (ids == null || "".equals(ids.trim())) {
			result.error500("参数不识别！");
		} else {
			// Ids are split on commas exactly as given; trailing empty parts are dropped, so
			// "a,b," deletes a and b.
			this.extActTaskCcService.removeByIds(Arrays.asList(ids.split(",")));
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
	public Result<ExtActTaskCc> queryById(@RequestParam(name = "id", required = true) String id) {
		Result<ExtActTaskCc> result = new Result<ExtActTaskCc>();
		ExtActTaskCc extActTaskCc = extActTaskCcService.getById(id);
		if (extActTaskCc == null) {
			result.error500("未找到对应实体");
		} else {
			result.setResult(extActTaskCc);
			result.setSuccess(true);
		}
		return result;
	}

}

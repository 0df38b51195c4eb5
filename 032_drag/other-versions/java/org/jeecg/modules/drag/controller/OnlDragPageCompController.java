/*
 * Exposes HTTP endpoints under /drag/page/comp for adding, editing, deleting, reading, copying and
 * generating page components, each handing the work to the injected IOnlDragPageCompService and
 * wrapping the outcome in a Result. The two delete endpoints look the record up first and call the
 * service only when it exists, but they report success either way.
 */
package org.jeecg.modules.drag.controller;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.entity.OnlDragComp;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.service.IOnlDragPageCompService;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController("onlDragPageCompController")
@RequestMapping("/drag/page/comp")
@RequiredArgsConstructor
public class OnlDragPageCompController {
	/**
	 * Final, so Lombok's generated constructor injects it, and every endpoint here depends on it
	 * alone.
	 */
	private final IOnlDragPageCompService onlPageCompService;

	@PostMapping(value = "/add")
	public Result<OnlDragPageComp> addPageComp(@RequestBody OnlDragPageComp onlDragPageComp) {
		Result<OnlDragPageComp> result = new Result<OnlDragPageComp>();
		try {
			// Any exception from the service becomes a generic 500 result, and the exception
			// itself is not logged here.
			this.onlPageCompService.addOnlPageComp(onlDragPageComp);
			result.setResult(onlDragPageComp);
			result.success("添加成功！");
		} catch (Exception e) {
			result.error500("操作失败");
		}
		return result;
	}

	@PostMapping(value = "/edit")
	public Result<OnlDragComp> editPageComp(@RequestBody OnlDragPageComp onlDragPageComp) {
		// This result never gets an entity attached, so it carries only a message on both
		// branches.
		Result<OnlDragComp> result = new Result<OnlDragComp>();
		// The existence check guards the update, so an unknown id yields a 500 result instead of
		// an update call.
		OnlDragPageComp onlDragPageCompEntity = this.onlPageCompService.getById(onlDragPageComp.getId());
		if (onlDragPageCompEntity == null) {
			result.error500("未找到对应实体");
		} else {
			this.onlPageCompService.updateById(onlDragPageComp);
			result.success("修改成功!");
		}
		return result;
	}

	/** 通过id删除 */
	@RequestMapping(value = "/delete", method = RequestMethod.DELETE)
	public Result<?> deletePageComp(@RequestParam(name="id",required=true) String id) {
		// The loaded entity, not the id, is passed to deleteOnlPageComp; an unknown id is not
		// treated as an error.
		OnlDragPageComp dragPageComp = onlPageCompService.getById(id);
		if (dragPageComp != null) {
			onlPageCompService.deleteOnlPageComp(dragPageComp);
		}
		return Result.OK("删除组件成功");
	}

	/**
	 * 通过id删除图表
	 */
	@RequestMapping(value = "/deleteById", method = RequestMethod.DELETE)
	public Result<?> deleteChartById(@RequestParam(name="id",required=true) String id) {
		// Unlike /delete, only the id is passed, to deleteById; a missing record still returns the
		// success message.
		OnlDragPageComp dragPageComp = onlPageCompService.getById(id);
		if (dragPageComp != null) {
			this.onlPageCompService.deleteById(id);
		}
		return Result.OK("删除图表成功");
	}
	/**
	 * 查询组件
	 */
	@GetMapping("/queryById")
	public Result<?> queryPageCompById(@RequestParam(name="id",required=true) String id){
		// A null lookup comes back as an OK result with an empty payload rather than an error.
		OnlDragPageComp onlDragPageComp = onlPageCompService.getById(id);
		return Result.OK(onlDragPageComp);
	}

	/**
	 * 复制组件
	 */
	@GetMapping("/copyById")
	public Result<?> copyPageCompById(@RequestParam(name="id",required=true) String id){
		// The service's return value is what comes back to the client, not the source component.
		OnlDragPageComp onlDragPageComp = onlPageCompService.copyById(id);
		return Result.OK(onlDragPageComp);
	}

	/**
	 * 生成图表
	 */
	@GetMapping("/createDefChart")
	public Result<?> createDefChart(@RequestParam(name="name",required=true) String name, @RequestParam(name="code",required=true) String code, HttpServletRequest request) {
		List<String> ids = onlPageCompService.createDefChart(name, code);
		return Result.OK(ids);
	}
}

/*
 * Exposes REST endpoints under /drag/onlDragShare for share-link settings attached to a drag page.
 * Records are created and removed by their own id, but they are edited and looked up by page id
 * through the service's page-id methods. add and edit echo the submitted object back, and only the
 * lookup carries a role check, which any one of admin, lowdeveloper or dbadeveloper satisfies
 * because of Logical.OR.
 */
package org.jeecg.modules.drag.controller;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.entity.OnlDragShare;
import org.jeecg.modules.drag.service.IOnlDragShareService;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 拖拽配置共享链接接口控制器
 */
@Slf4j
@RestController(value = "onlDragShareController")
@RequestMapping("/drag/onlDragShare")
public class OnlDragShareController {

	/**
	 * The service is field-injected and handles saving, page-id updates and lookups.
	 */
	@Autowired
	private IOnlDragShareService onlDragShareService;

	/**
	 * 添加
	 */
	@PostMapping(value = "/add")
	public Result<Object> add(@RequestBody OnlDragShare onlDragShare) {
		// The reply is the same object that was handed to save, so whatever save set on it is
		// included.
		onlDragShareService.save(onlDragShare);
		return Result.ok(onlDragShare);
	}


	/**
	 *  按页面id编辑
	 */
	@RequestMapping(value = "/edit", method = { RequestMethod.PUT, RequestMethod.POST })
	public Result<Object> edit(@RequestBody OnlDragShare onlDragShare) {
		// The page id inside the body picks the row to update, and the reply is the request body
		// rather than the stored row.
		onlDragShareService.updateByPageId(onlDragShare);
		return Result.ok(onlDragShare);
	}

	/**
	 *   通过id删除
	 */
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
		// This uses the share record's own id, unlike edit and getByPageId, which use the page id.
		onlDragShareService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 通过页面id查询
	 */
	@RequiresRoles(value = {"admin","lowdeveloper","dbadeveloper"}, logical = Logical.OR)
	@GetMapping(value = "/getByPageId")
	public Result<OnlDragShare> getByPageId(@RequestParam(name = "id", required = true) String id) {
		// The parameter is named id, but it is handed to getByPageId, so it must hold a page id.
		OnlDragShare onlDragShare = onlDragShareService.getByPageId(id);
		return Result.OK(onlDragShare);
	}
}

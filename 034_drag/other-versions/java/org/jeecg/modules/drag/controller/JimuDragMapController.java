/*
 * Serves a paged GET list of JimuDragMap records under /drag/jimuDragMap. Request parameters bind
 * onto a JimuDragMap filter, its label and name pass through AiUtil.formatQueryValue, and the
 * filter with the page number and size goes to IJimuDragMapService.pageList, whose page is wrapped
 * in a Result.
 */
package org.jeecg.modules.drag.controller;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.JimuDragMap;
import org.jeecg.modules.drag.service.IJimuDragMapService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.ValueUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("jimuDragMapController")
@RequestMapping("/drag/jimuDragMap")
@Slf4j
public class JimuDragMapController {
	
	@Autowired
	private IJimuDragMapService jimuDragMapService;
	
	
	@GetMapping(value = "/list")
	public Result<DragPage<JimuDragMap>> list(JimuDragMap jimuDragMap,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
									HttpServletRequest req) {
		 Result<DragPage<JimuDragMap>>  result = new Result<>();


		//处理查询条件
		if(ValueUtil.isNotEmpty((Object) jimuDragMap.getLabel())){
			String label = jimuDragMap.getLabel();
			jimuDragMap.setLabel(AiUtil.formatQueryValue(label));
		}
		if(ValueUtil.isNotEmpty((Object) jimuDragMap.getName())){
			String name = jimuDragMap.getName();
			jimuDragMap.setName(AiUtil.formatQueryValue(name));
		}

		// pageNo and pageSize fall back to 1 and 10 when the request omits them.
		DragPage<JimuDragMap> pageList = jimuDragMapService.pageList(jimuDragMap, pageNo, pageSize);
		result.setResult(pageList);
		return result;
	}

	
}

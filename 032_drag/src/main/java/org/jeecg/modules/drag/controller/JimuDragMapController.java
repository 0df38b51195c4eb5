/*
 * Serves a paged list of map records under /drag/jimuDragMap. Non-empty label and name filters are
 * rewritten into LIKE patterns by DragChartDataUtil.buildLikePattern before the entity goes to
 * IJimuDragMapService.pageList. pageNo and pageSize default to 1 and 10 when absent.
 */
package org.jeecg.modules.drag.controller;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.JimuDragMap;
import org.jeecg.modules.drag.service.IJimuDragMapService;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("jimuDragMapController")
@RequestMapping("/drag/jimuDragMap")
public class JimuDragMapController {
    private static final Logger log = LoggerFactory.getLogger(JimuDragMapController.class);

    @Autowired
    private IJimuDragMapService jimuDragMapService;

    /**
     * 分页列表查询
     */
    @GetMapping(value = "/list")
    public Result<DragPage<JimuDragMap>> list(JimuDragMap jimuDragMap,
                                              @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                              @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                              HttpServletRequest req) {
        Result<DragPage<JimuDragMap>> result = new Result<>();
        // Each filter is converted only when it is non-empty, so blank fields reach the service
        // unchanged. The bound entity itself is modified, so the service sees the pattern rather
        // than the raw text.
        if (DragCommonUtil.isNotEmpty((Object) jimuDragMap.getLabel())) {
            String label = jimuDragMap.getLabel();
            jimuDragMap.setLabel(DragChartDataUtil.buildLikePattern(label));
        }
        if (DragCommonUtil.isNotEmpty((Object) jimuDragMap.getName())) {
            String name = jimuDragMap.getName();
            jimuDragMap.setName(DragChartDataUtil.buildLikePattern(name));
        }
        // 执行查询
        DragPage<JimuDragMap> pageList = jimuDragMapService.pageList(jimuDragMap, pageNo, pageSize);
        result.setResult(pageList);
        return result;
    }
}

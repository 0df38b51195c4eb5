/*
 * Serves a dye-loss report through two GET endpoints under /scas/dyeLoss. Both fetch rows through
 * the injected service's select(): one returns them in the response body, and the other passes
 * them to the base class's static export helper.
 */
package org.jeecg.modules.scas.controller;

import io.swagger.annotations.Api;

import java.util.List;

import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.scas.entity.DyeLoss;
import org.jeecg.modules.scas.service.IDyeLossService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 染损报表
 */
@Api(tags="染损报表")
@RestController
@RequestMapping("/scas/dyeLoss")
public class DyeLossController extends JeecgController<DyeLoss, IDyeLossService> {
    @Autowired
    private IDyeLossService dyeLossService;

    @AutoLog(value = "染损报表查询")
    @RequestMapping(value = "/list2", method = RequestMethod.GET)
    public List<DyeLoss> list2() {
        // The endpoint takes no parameters, so every call returns whatever select() yields,
        // without filtering or paging.
        return dyeLossService.select();
    }

    /**
     * excel导出
     */
    @AutoLog(value = "染损报表导出")
    @RequestMapping(value = "/excel", method = RequestMethod.GET)
    public ModelAndView excel() {
        // This calls the same select() as list2, so an export holds the rows list2 would return at
        // that moment.
        return JeecgController.export("染损报表测试", DyeLoss.class, dyeLossService.select());
    }
}

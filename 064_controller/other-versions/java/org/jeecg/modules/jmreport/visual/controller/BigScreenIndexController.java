/*
 * Serves the big-screen index page at /bigscreen and forwards every /build and /view sub-path to
 * that same page.
 */
package org.jeecg.modules.jmreport.visual.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/bigscreen")
public class BigScreenIndexController {

    @RequestMapping({"", "/"})
    public String index() {
        return "/bigscreen/index.html";
    }

    /**
     * The forward: prefix forwards on the server, so the browser keeps the requested sub-path URL.
     */
    @RequestMapping({"/build/**", "/view/**"})
    public String forwardToIndex() {
        return "forward://bigscreen/index.html";
    }
}

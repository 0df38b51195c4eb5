/*
 * Exposes GET /report/heartBeat/noToken/check, which just returns Result.ok() so callers can check
 * that the service answers.
 */
package com.selbelor.modules.data.controller;

import com.selbelor.common.api.vo.Result;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/report/heartBeat")
public class ReportHeartBeatController {

    @GetMapping(value = "/noToken/check")
    public Result<?> check(){
        return Result.ok();
    }
}

/*
 * REST endpoint under /sys/zgdb/proc whose single POST /submit takes a JSON body and hands it to
 * IZgdbProcApi. It returns that API's Result unchanged.
 */
package org.jeecg.modules.zfjd.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.bpm.api.IZgdbProcApi;
import org.jeecg.common.bpm.vo.ZgdbProcResult;
import org.jeecg.common.bpm.vo.ZgdbProcVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags="整改督办流程")
@RestController
@RequestMapping("/sys/zgdb/proc")
public class ZgdbProcController {

  @Autowired
  private IZgdbProcApi zgdbProcApi;

  @ApiOperation(value="提交")
  @PostMapping(value = "/submit")
  public Result<ZgdbProcResult> submit(@RequestBody ZgdbProcVo zgdbProc) {
    // No checks or mapping happen in this layer; the request object is passed straight through.
    return zgdbProcApi.submit(zgdbProc);
  }
}

package org.jeecg.common.bpm.api;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.bpm.vo.ZgdbProcResult;
import org.jeecg.common.bpm.vo.ZgdbProcVo;

/**
 * Submitting a rectification case: stores it and starts its process.
 */
public interface IZgdbProcApi {

    Result<ZgdbProcResult> submit(ZgdbProcVo zgdbProc);
}

package com.gshx.zf.xkzd.fegin;

import java.util.List;

import org.jeecg.common.api.vo.Result;

/**
 * Stand-in for the Feign client of the outside supervision service (xkzd), another program that
 * is not part of this code base; only the member 007's process listener calls. The bean that
 * answers it is {@link org.jeecg.stubs.xkzd.XkzdServerStandIn}.
 */
public interface XkzdFeignService {

    /** The users of a role who may review the request {@code id}. */
    Result<List<String>> checkControl(String id, String roleCode);
}

package org.jeecg.stubs.xkzd;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import com.gshx.zf.xkzd.fegin.XkzdFeignService;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the outside supervision service (xkzd), another program that 007's request process
 * listener asks which users of a role may review a request. Its control records are not part of this
 * code base: this bean filters nobody out and answers the role's users as this server keeps them.
 */
@Slf4j
@Component
public class XkzdServerStandIn implements XkzdFeignService {

    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Override
    public Result<List<String>> checkControl(String id, String roleCode) {
        log.info("xkzd stand-in: reviewers of request {} in role {}", id, roleCode);
        return Result.ok(sysBaseAPI.getUserNamesByRoleCode(roleCode));
    }
}

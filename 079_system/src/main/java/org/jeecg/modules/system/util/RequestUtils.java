package org.jeecg.modules.system.util;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.util.IpUtils;
import org.jeecg.modules.system.entity.SysDepart;
import org.jeecg.modules.system.entity.SysZbgl;
import org.jeecg.modules.system.service.ISysDepartService;
import org.jeecg.modules.system.service.ISysZbglService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** What the current request tells of the device that sends it. */
@Component
public class RequestUtils {

    @Autowired
    private HttpServletRequest request;

    @Autowired
    private ISysZbglService sbglService;

    @Autowired
    private ISysDepartService sysDepartService;

    /** The site of the device registered with the caller's address, or null. */
    public SysDepart getCurrentCs() {
        SysZbgl sbgl = sbglService.queryByIp(IpUtils.getIpAddr(request));
        return sbgl == null ? null : sysDepartService.getById(sbgl.getDepartId());
    }
}

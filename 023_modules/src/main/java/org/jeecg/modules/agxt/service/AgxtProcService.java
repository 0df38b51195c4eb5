package org.jeecg.modules.agxt.service;

import org.jeecg.common.bpm.vo.AgxtProcUpdateVo;
import org.jeecg.common.system.vo.LoginUser;

/**
 * Declares changing an approval record's status, with an optional message, and deleting a record
 * with its linked data by process id.
 */
public interface AgxtProcService {

    /**
     * 更改流程状态，并按需发送消息
     * @param user
     * @param agxtProcUpdateVo
     */
    void updateStatus(LoginUser user, AgxtProcUpdateVo agxtProcUpdateVo);

    /**
     * 根据流程ID清除申请表及其关联数据
     */
    void deleteProc(String id);
}

package org.jeecg.modules.ddzh.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.common.bpm.vo.AgxtProcUpdateVo;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.ddzh.entity.DdglDdlc;

/**
 * <p>
 * 单据流程服务类
 * </p>
 */
public interface DdglDdlcService extends IService<DdglDdlc> {

    /**
     * 更新单据状态
     */
    void updateStatus(LoginUser loginUser, AgxtProcUpdateVo agxtProcUpdateVo);

    /**
     * 根据实例id删除
     * @param procId procId
     */
    void deleteProc(String procId);

}

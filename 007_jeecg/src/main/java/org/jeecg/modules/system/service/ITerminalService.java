package org.jeecg.modules.system.service;

import com.baomidou.mybatisplus.extension.service.IService;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.system.entity.TerminalLogin;
import org.jeecg.modules.system.vo.BindingUserVo;
import org.jeecg.modules.system.vo.TerminalLogReq;
import org.jeecg.modules.system.vo.TerminalLogVo;

/** Binds users to terminal log-ins (face, fingerprint, IC card). */
public interface ITerminalService extends IService<TerminalLogin> {

    /** What the user is bound to. */
    BindingUserVo findUser(String username);

    /** Binds (or with bindingId rebinds) a log-in; a face binding carries the photo as the part "file". */
    Result<TerminalLogVo> bindingUser(TerminalLogReq params, HttpServletRequest request);

    /** The id of the stored face that the photo (part "file") matches. */
    Result<String> faceValueComparison(HttpServletRequest request);

    /** Removes the binding of that feature id. */
    void unbindingUser(String id);

    String findFaceValueByid(String id);
}

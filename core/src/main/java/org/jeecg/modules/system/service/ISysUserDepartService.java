package org.jeecg.modules.system.service;

import java.util.List;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.modules.system.entity.SysUserDepart;

public interface ISysUserDepartService extends IService<SysUserDepart> {

    /** Saves the link of a user to a department. */
    void saveUserDepart(SysUserDepart userDepart);

    /** The ids of the user's departments. */
    List<String> getUserDepart(String userId);
}

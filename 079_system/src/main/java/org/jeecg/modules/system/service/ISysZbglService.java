package org.jeecg.modules.system.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.system.entity.SysZbgl;
import org.jeecg.modules.system.model.SysDepartTreeModel;
import org.jeecg.modules.system.vo.SysZbglVO;

/** Equipment of the sites (sys_zbgl). */
public interface ISysZbglService extends IService<SysZbgl> {

    IPage<SysZbgl> sbglPage(SysZbglVO query);

    /** The device of that name, with its linked sub-devices. */
    SysZbgl sbglDetail(String sbmc);

    List<SysZbgl> queryByDepartId(String departId, String sblb);

    SysZbgl queryByIp(String ip);

    List<SysZbgl> queryBySubDevicesIds(List<String> subDevicesIds);

    /** The departments of the site of that code as a tree, its access-control terminals as leaves. */
    List<SysDepartTreeModel> queryZnmjzk(String departCode);
}

package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusDivisionLabour;
import org.jeecg.modules.standingBook.entity.ProjectAccountMain;

/**
 * @Description: 部门分工
 */
public interface IBusDivisionLabourService extends IService<BusDivisionLabour> {
    //排除已经在部门分工明细中负责
    List<BusDivisionLabour> queryUserByOrgCode(String id) throws Exception;

    //查询部门分工
    List<BusDivisionLabour> queryByProjectId(String projectId);

    //根据项目id查询表格数据
    List<BusDivisionLabour> queryGridByProjectId(String projectId);

    // 批量更新立项信息中部门分工
    void updateProjectAccountMain(ProjectAccountMain projectAccountMain);
}

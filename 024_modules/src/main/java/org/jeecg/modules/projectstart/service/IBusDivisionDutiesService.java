package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusDivisionDuties;
import org.jeecg.modules.projectstart.entity.BusDivisionDutiesList;

/**
 * @Description: 部门职责
 */
public interface IBusDivisionDutiesService extends IService<BusDivisionDuties> {
    //查询部门职责
    BusDivisionDutiesList getByPage(BusDivisionDuties busDivisionDuties, Integer pageNum, Integer pageSize, String projectId);

    //查询部门职责集合
    List<BusDivisionDuties> queryByProjectId(String orgCode);

    //根据项目id查询表格数据
    List<BusDivisionDuties> queryGridByProjectId(String projectId);
}

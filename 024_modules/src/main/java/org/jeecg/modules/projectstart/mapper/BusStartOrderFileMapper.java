package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusStartOrderFile;

/**
 * @Description: 开工令文件表
 */
public interface BusStartOrderFileMapper extends BaseMapper<BusStartOrderFile> {

    /**
     * 根据父id删除
     * @param id
     */
    void deleteByPid(@Param("startOrderId") String id);

    /**
     * 根据父id查询
     * @param id
     * @return
     */
    List<BusStartOrderFile> queryByProjectId(@Param("startOrderId") String id);

}

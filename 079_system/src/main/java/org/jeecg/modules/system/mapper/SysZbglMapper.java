package org.jeecg.modules.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.system.entity.SysZbgl;
import org.jeecg.modules.system.vo.SysZbglVO;

public interface SysZbglMapper extends BaseMapper<SysZbgl> {

    /** A page of equipment with the code and name of its site. */
    IPage<SysZbgl> sbglPage(Page<SysZbgl> page, @Param("q") SysZbglVO query);
}

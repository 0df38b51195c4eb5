/*
 * Declares MyBatis-Plus mapper queries for big screens beyond the base CRUD: a filtered list, and
 * the same filter paged by the given IPage. The @Param name lets mapping statements refer to the
 * filter as bigScreen.
 */
package org.jeecg.modules.jmreport.bigscreen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.jmreport.bigscreen.entity.BigScreen;

public interface BigScreenMapper extends BaseMapper<BigScreen> {

    /**
     * 无分页查询列表
     * @param bigScreen
     *
     * @return
     */
    List<BigScreen> queryList(@Param("bigScreen") BigScreen bigScreen);

    /**
     * 分页查询列表
     * @param bigScreen
     * @param page
     * @return
     */
    IPage<BigScreen> queryListByPage(IPage<BigScreen> page, @Param("bigScreen") BigScreen bigScreen);
}

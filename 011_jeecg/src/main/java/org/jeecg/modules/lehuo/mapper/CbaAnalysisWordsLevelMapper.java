/*
 * MyBatis-Plus mapper for CbaAnalysisWordsLevel rows, with the inherited BaseMapper CRUD methods
 * plus one update taking an id and a status string.
 */
package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.lehuo.entity.CbaAnalysisWordsLevel;

/**
 * @Description: 剖析文字摘要分层表
 */
public interface CbaAnalysisWordsLevelMapper extends BaseMapper<CbaAnalysisWordsLevel> {
    public void  updateTreeNodeStatus(@Param("id") String id, @Param("status") String status);


}

package org.jeecg.modules.seal.mapper;

import org.apache.ibatis.annotations.Mapper;

/**
 * @Description   印章查询管理
 *
 **/
@Mapper
public interface SignatureSealMapper {
}

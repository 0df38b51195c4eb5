package org.jeecg.modules.seal.mapper;

import org.apache.ibatis.annotations.Mapper;

/**
 * @Description 首页查询
 **/
@Mapper
public interface SignatureHomeMapper {
}

package org.jeecg.modules.seal.mapper;

import org.apache.ibatis.annotations.Mapper;

/**
 * @Description 用印管理
 **/
@Mapper
public interface SignatureSignMapper {
}

/*
 * Inherits MyBatis-Plus BaseMapper CRUD for SignatureHelloEntity, declaring no queries of its own.
 */
package org.jeecg.modules.seal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.seal.entity.SignatureHelloEntity;

public interface SignatureHelloMapper extends BaseMapper<SignatureHelloEntity> {
}

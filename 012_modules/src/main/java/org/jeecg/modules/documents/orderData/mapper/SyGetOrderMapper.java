/*
 * MyBatis-Plus mapper for SyOrderDataVO, adding a list query whose argument is bound under the
 * name sy.
 */
package org.jeecg.modules.documents.orderData.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.documents.orderData.entity.SyOrderDataVO;

public interface SyGetOrderMapper extends BaseMapper<SyOrderDataVO> {

    List<SyOrderDataVO> queryList(@Param("sy") SyOrderDataVO sy);
}

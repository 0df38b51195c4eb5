/*
 * A service for court records that adds a check for name uniqueness on top of the MyBatis-Plus
 * CRUD methods. It serves both creating a court (no excludeId) and editing one (the id of the
 * edited record).
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.lehuo.entity.CbaCourt;
import org.jeecg.modules.lehuo.mapper.CbaCourtMapper;
import org.jeecg.modules.lehuo.service.ICbaCourtService;
import org.springframework.stereotype.Service;

@Service
public class CbaCourtServiceImpl extends ServiceImpl<CbaCourtMapper, CbaCourt> implements ICbaCourtService {

    /** Whether another court record (not excludeId) has this name. */
    @Override
    public Boolean checkExist(String name, String excludeId) {
        LambdaQueryWrapper<CbaCourt> wrapper = new LambdaQueryWrapper<CbaCourt>().eq(CbaCourt::getName, name);
        // Without an excludeId every record with the name is counted, so an edit must pass its own
        // id or it will find itself.
        if (StringUtils.isNotEmpty(excludeId)) {
            wrapper.ne(CbaCourt::getId, excludeId);
        }
        return count(wrapper) > 0;
    }
}

/*
 * Finds a match type by its numeric code, in addition to the inherited MyBatis-Plus CRUD methods.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMatchType;
import org.jeecg.modules.lehuo.mapper.LehuoMatchTypeMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchTypeService;
import org.springframework.stereotype.Service;

@Service
public class LehuoMatchTypeServiceImpl extends ServiceImpl<LehuoMatchTypeMapper, LehuoMatchType> implements ILehuoMatchTypeService {

    /**
     * The code is compared with the type column; the first row found is returned, or null when no
     * row has that code.
     */
    @Override
    public LehuoMatchType getByCode(Integer code) {
        LambdaQueryWrapper<LehuoMatchType> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchType::getType, code);
        List<LehuoMatchType> list = list(wrapper);
        if(ObjectUtil.isNotEmpty(list)&&list.size()>0){
            return list.get(0);
        }else{
            return null;
        }
    }
}

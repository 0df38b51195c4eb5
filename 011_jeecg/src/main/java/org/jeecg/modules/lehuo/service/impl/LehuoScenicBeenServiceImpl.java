/*
 * Records that a user has checked in at a scenic spot, with at most one record per user and spot,
 * and keeps the spot's check-in count in step. add and del look up the existing record first. A
 * repeated add returns the stored record without counting again, and a del with no record changes
 * nothing.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoScenic;
import org.jeecg.modules.lehuo.entity.LehuoScenicBeen;
import org.jeecg.modules.lehuo.mapper.LehuoScenicBeenMapper;
import org.jeecg.modules.lehuo.service.ILehuoScenicBeenService;
import org.jeecg.modules.lehuo.service.ILehuoScenicService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 景区打卡
 */
@Service
public class LehuoScenicBeenServiceImpl extends ServiceImpl<LehuoScenicBeenMapper, LehuoScenicBeen> implements ILehuoScenicBeenService {
    @Lazy
    @Autowired
    ILehuoScenicService lehuoScenicService;

    @Override
    public LehuoScenicBeen get(String userId,String scenicId) {
        LambdaQueryWrapper<LehuoScenicBeen> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoScenicBeen::getUserId, userId);
        wrapper.eq(LehuoScenicBeen::getScenicId, scenicId);
        // getOne expects at most one matching row; by default, MyBatis-Plus raises an exception
        // when more than one row matches.
        return this.getOne(wrapper);
    }

    @Transactional
    @Override
    public LehuoScenicBeen add(String userId,String scenicId) {
        LehuoScenicBeen old = this.get(userId,scenicId);
        if (ObjectUtil.isNotEmpty(old)) {
            return old;
        }
        LehuoScenicBeen info = new LehuoScenicBeen();
        info.setScenicId(scenicId);
        info.setUserId(userId);
        this.save(info);

        //更新景区打卡数
        LehuoScenic scenic = lehuoScenicService.get(scenicId);
        if (ObjectUtil.isNotEmpty(scenic)) {
            Integer count = scenic.getBeenCount();
            // The count is raised only when the spot exists; for example, a beenCount of 4 becomes
            // 5 and is written back with updateById.
            scenic.setBeenCount(++count);
            lehuoScenicService.updateById(scenic);
        }
        return info;
    }

    @Transactional
    @Override
    public void del(String userId,String scenicId) {
        LehuoScenicBeen old = this.get(userId,scenicId);
        if (ObjectUtil.isNotEmpty(old)) {
            //更新景区打卡数
            LehuoScenic scenic = lehuoScenicService.get(scenicId);
            if (ObjectUtil.isNotEmpty(scenic)) {
                Integer count = scenic.getBeenCount();
                count--;
                // The decrement is clamped so the count never drops below zero: a stored 0 stays 0
                // rather than becoming -1.
                if (count < 0) {
                    count = 0;
                }
                scenic.setBeenCount(count);
                lehuoScenicService.updateById(scenic);
            }
            this.removeById(old.getId());
        }
    }
}

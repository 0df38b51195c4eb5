/*
 * Stores and reads a user's Hobby rows, one per user and code, through MyBatis-Plus. listByCodes
 * fetches the user's rows for several codes and attaches to each the LehuoUserLevel whose type
 * equals the row's code and whose level equals the row's level. getByCode reads a single row, and
 * add inserts a new row with starting values.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.entity.LehuoUserHobby;
import org.jeecg.modules.lehuo.entity.LehuoUserLevel;
import org.jeecg.modules.lehuo.mapper.LehuoUserHobbyMapper;
import org.jeecg.modules.lehuo.service.ILehuoUserHobbyService;
import org.jeecg.modules.lehuo.service.ILehuoUserLevelService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 用户Hobby值
 */
@Service
public class LehuoUserHobbyServiceImpl extends ServiceImpl<LehuoUserHobbyMapper, LehuoUserHobby> implements ILehuoUserHobbyService {


    @Autowired
    private ILehuoUserLevelService levelService;

    @Override
    public List<LehuoUserHobby> listByCodes(String userId, List<Integer> listType) {
        LambdaQueryWrapper<LehuoUserHobby> wrapperUserHobby = new LambdaQueryWrapper<>();
        wrapperUserHobby.in(LehuoUserHobby::getCode, listType);
        wrapperUserHobby.eq(LehuoUserHobby::getUserId, userId);
        List<LehuoUserHobby> listHobby = this.list(wrapperUserHobby);

        // An empty result skips the level lookups and is returned as it is.
        if (ObjectUtil.isNotEmpty(listHobby) && listHobby.size() > 0) {
            // 为每个爱好补充对应的等级信息
            for (LehuoUserHobby userHobby : listHobby) {
                // Each hobby costs one more query, so three rows mean three lookups against the
                // level table.
                LambdaQueryWrapper<LehuoUserLevel> wrapperLevel = new LambdaQueryWrapper<>();
                wrapperLevel.eq(LehuoUserLevel::getType, userHobby.getCode());
                wrapperLevel.eq(LehuoUserLevel::getLevel, userHobby.getLevel());
                // getOne expects at most one level row for each type and level pair, and
                // MyBatis-Plus throws if several match.
                LehuoUserLevel level = levelService.getOne(wrapperLevel);
                // A hobby with no matching level keeps its userLevel unset.
                if (ObjectUtil.isNotEmpty(level)) {
                    userHobby.setUserLevel(level);
                }
            }
        }

        return listHobby;
    }

    @Override
    public LehuoUserHobby getByCode(String userId, Integer code) {
        LambdaQueryWrapper<LehuoUserHobby> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoUserHobby::getUserId, userId);
        wrapper.eq(LehuoUserHobby::getCode, code);
        // Returns null when the user has no row for this code.
        return this.getOne(wrapper);
    }

    @Override
    public void add(String userId, Integer code) {

        // Each call inserts a new row, and nothing here looks for an existing row with the same
        // user and code first.
        LehuoUserHobby userHobby = new LehuoUserHobby();
        userHobby.setUserId(userId);
        userHobby.setCode(code);
        // 默认排序
        userHobby.setSort(999);
        // A new hobby starts with zero moments at the first level.
        userHobby.setMomentCount(0);
        userHobby.setLevel(CommonConstant.USER_LEVEL_1);
        this.save(userHobby);
    }

}

/*
 * Saves a new record after filling in defaults for its flags and sequence.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.entity.LehuoPkLas;
import org.jeecg.modules.lehuo.mapper.LehuoPkLasMapper;
import org.jeecg.modules.lehuo.service.ILehuoPkLasService;
import org.springframework.stereotype.Service;

/**
 * @Description: lehuo_pk_las
 */
@Service
public class LehuoPkLasServiceImpl extends ServiceImpl<LehuoPkLasMapper, LehuoPkLas> implements ILehuoPkLasService {

    @Override
    public void add(LehuoPkLas las) {
        // The delete flag is always reset to NO. The five score and double-kill flags keep any
        // value the caller set and default to NO only when null, and seq defaults to 0 in the same
        // way.
        las.setDelFlag(CommonConstant.NO);
        if (las.getScorePlusFlag() == null) las.setScorePlusFlag(CommonConstant.NO);
        if (las.getScoreBestFlag() == null) las.setScoreBestFlag(CommonConstant.NO);
        if (las.getScoreWorstFlag() == null) las.setScoreWorstFlag(CommonConstant.NO);
        if (las.getScoreMultiFlag() == null) las.setScoreMultiFlag(CommonConstant.NO);
        if (las.getDoubleKillFlag() == null) las.setDoubleKillFlag(CommonConstant.NO);
        if (las.getSeq() == null) las.setSeq(0);
        save(las);
    }
}

/*
 * Loads the extra PK settings of a match. Each row is given the template, rule and las records
 * that its ids point to, each fetched by id from its own service, so callers get the settings
 * together with their details.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMatchPk;
import org.jeecg.modules.lehuo.entity.LehuoPkLas;
import org.jeecg.modules.lehuo.entity.LehuoPkRule;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.mapper.LehuoMatchPkMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchPkService;
import org.jeecg.modules.lehuo.service.ILehuoPkLasService;
import org.jeecg.modules.lehuo.service.ILehuoPkRuleService;
import org.jeecg.modules.lehuo.service.ILehuoPkTempService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 多加PK
 */
@Service
public class LehuoMatchPkServiceImpl extends ServiceImpl<LehuoMatchPkMapper, LehuoMatchPk> implements ILehuoMatchPkService {

    @Autowired
    private ILehuoPkTempService lehuoPkTempService;

    @Autowired
    private ILehuoPkRuleService lehuoPkRuleService;

    @Autowired
    private ILehuoPkLasService lehuoPkLasService;
    /**
     * Runs one query for the rows and then three lookups per row, so n rows cost 3n more queries.
     * A field stays null when its id finds no record. If there are no rows, the empty list is
     * returned without further lookups.
     */
    @Override
    public List<LehuoMatchPk> listByMatchId(String matchId) {
        LambdaQueryWrapper<LehuoMatchPk> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoMatchPk::getMatchId, matchId);
        List<LehuoMatchPk> list = this.list(wrapper);
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            list.forEach(record -> {
                LehuoPkTemp temp = lehuoPkTempService.getById(record.getTempId());
                LehuoPkRule rule = lehuoPkRuleService.getById(record.getRuleId());
                LehuoPkLas las = lehuoPkLasService.getById(record.getLasId());
                record.setTemp(temp);
                record.setRule(rule);
                record.setLas(las);
            });
        }
        return list;
    }
}

/*
 * Deletes and reads the kick rows of a PK, returned in ascending seq. The comma-list variant
 * resolves a result only when the list holds exactly one id.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Arrays;
import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;
import org.jeecg.modules.lehuo.mapper.LehuoGamePkKickMapper;
import org.jeecg.modules.lehuo.service.ILehuoGamePkKickService;
import org.springframework.stereotype.Service;

/**
 * @Description: 乐活比赛 对抗踢边
 */
@Service
public class LehuoGamePkKickServiceImpl extends ServiceImpl<LehuoGamePkKickMapper, LehuoGamePkKick> implements ILehuoGamePkKickService {

    @Override
    public void deleteByPkId(String pkId) {
        LambdaQueryWrapper<LehuoGamePkKick> wrapper = new LambdaQueryWrapper<>();
        // Removes every kick row of the PK; nothing happens when none match.
        wrapper.eq(LehuoGamePkKick::getPkId, pkId);
        remove(wrapper);
    }

    /**
     * 根据对抗id获取踢边，并排序
     *
     * @param pkId
     * @return
     */
    @Override
    public List<LehuoGamePkKick> getKicksOrderBySeq(String pkId) {
        LambdaQueryWrapper<LehuoGamePkKick> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoGamePkKick::getPkId, pkId);
        wrapper.orderByAsc(LehuoGamePkKick::getSeq);
        return list(wrapper);
    }

    /**
     * 根据逗号分隔的对抗id获取踢边，并排序，仅单个id时返回结果
     *
     * @param pkIds
     * @return
     */
    @Override
    public List<LehuoGamePkKick> getKicksForPksOrderBySeq(String pkIds) {
        // Null or empty input returns null rather than an empty list.
        if (StringUtils.isEmpty(pkIds)) {
            return null;
        }
        // String.split drops trailing empty pieces, so "a," becomes [a] and is treated as one id,
        // while "," becomes an empty array and returns null below.
        List<String> listPkId = Arrays.asList(pkIds.split(","));
        if (ObjectUtil.isEmpty(listPkId) || listPkId.size() == 0) {
            return null;
        } else {
            // Exactly one id delegates to getKicksOrderBySeq; two or more ids, such as "a,b", fall
            // through and return null.
            if(listPkId.size()==1){
                return getKicksOrderBySeq(listPkId.get(0));
            }
        }
        return null;
    }

}

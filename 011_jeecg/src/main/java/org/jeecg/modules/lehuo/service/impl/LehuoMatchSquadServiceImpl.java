/*
 * Loads the squads of a match in ascending seq order and fills each squad with its members. Each
 * member carries its system user, its squad's seq and a color derived from that seq. The
 * squad-member service is called once per squad and the system API once per member. The same color
 * rule is also used by the squad-member and match-user services.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoMatchSquad;
import org.jeecg.modules.lehuo.entity.LehuoMatchSquadUser;
import org.jeecg.modules.lehuo.mapper.LehuoMatchSquadMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadService;
import org.jeecg.modules.lehuo.service.ILehuoMatchSquadUserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class LehuoMatchSquadServiceImpl extends ServiceImpl<LehuoMatchSquadMapper, LehuoMatchSquad> implements ILehuoMatchSquadService {

    @Autowired
    ISysBaseAPI sysBaseAPI;

    @Autowired
    @Lazy
    ILehuoMatchSquadUserService lehuoMatchSquadUserService;

    @Override
    public List<LehuoMatchSquad> listByMatchId(String matchId) {
        //按sequence顺序查询，1：第一组，以此类推
        LambdaQueryWrapper<LehuoMatchSquad> wrapperSquad = new LambdaQueryWrapper<>();
        wrapperSquad.eq(LehuoMatchSquad::getMatchId, matchId);
        wrapperSquad.orderByAsc(LehuoMatchSquad::getSeq);
        List<LehuoMatchSquad> listSquad = list(wrapperSquad);
        // When the match has no squads, the empty result is returned untouched and no member
        // lookups happen.
        if(ObjectUtil.isNotEmpty(listSquad)&&listSquad.size()>0){
            for(LehuoMatchSquad lehuoMatchSquad:listSquad){
                List<LehuoMatchSquadUser> listUser = lehuoMatchSquadUserService.listBySquadId(lehuoMatchSquad.getId());
                if(ObjectUtil.isNotEmpty(listUser)&&listUser.size()>0){
                    for(LehuoMatchSquadUser lehuoMatchSquadUser: listUser){
                        LoginUser user = sysBaseAPI.getUserById(lehuoMatchSquadUser.getUserId());
                        lehuoMatchSquadUser.setUser(user);
                        // Example: a member of the squad with seq 2 gets color blue and squadSeq
                        // 2, while a member of a squad with seq 3 gets an empty color.
                        lehuoMatchSquadUser.setColor(getColorBySeq(lehuoMatchSquad.getSeq()));
                        lehuoMatchSquadUser.setSquadSeq(lehuoMatchSquad.getSeq());
                    }
                }

                lehuoMatchSquad.setUsers(listUser);
            }
        }
        return listSquad;
    }

    @Override
    public String getColorBySeq(Integer seq) {
        // seq must not be null, since equals is called on it; only 1 and 2 map to a color, and
        // every other value yields an empty string.
        if(seq.equals(1)){
            return "red";
        }else if(seq.equals(2)){
            return "blue";
        }else{
            return "";
        }
    }
}

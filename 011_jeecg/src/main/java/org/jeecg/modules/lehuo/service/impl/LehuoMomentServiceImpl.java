/*
 * Manages posts (moments) for the current login user and keeps per-user hobby counters and
 * anonymous nickname records in step with them. add and edit stamp the owner and defaults, and
 * raise the user's moment count for the post's type through the user-hobby service. add also
 * converts area names to codes. delete lowers the count again and removes a tourist record once
 * its last post goes. Favorites go through the system API, and the post's favorite counter changes
 * only when that call reports success. generateMoreInfoForList decorates an already loaded list
 * for display, and the transactional methods keep counter updates and the post write in one
 * transaction.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysAreaModel;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.modules.lehuo.entity.LehuoMoment;
import org.jeecg.modules.lehuo.entity.LehuoTourist;
import org.jeecg.modules.lehuo.entity.LehuoUserHobby;
import org.jeecg.modules.lehuo.mapper.LehuoMomentMapper;
import org.jeecg.modules.lehuo.service.ILehuoHobbysService;
import org.jeecg.modules.lehuo.service.ILehuoMomentService;
import org.jeecg.modules.lehuo.service.ILehuoTouristService;
import org.jeecg.modules.lehuo.service.ILehuoUserHobbyService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: lehuo_moment
 */
@Service
public class LehuoMomentServiceImpl extends ServiceImpl<LehuoMomentMapper, LehuoMoment> implements ILehuoMomentService {

    /**
     * Used only for the custom listObjectData query; the inherited methods go through the base
     * mapper.
     */
    @Autowired
    LehuoMomentMapper sysMomentMapper;

    @Autowired
    ISysBaseAPI sysBaseAPI;

    @Autowired
    ILehuoHobbysService hobbyService;

    @Autowired
    ILehuoUserHobbyService userHobbyService;

    @Autowired
    ILehuoTouristService touristService;
    
	@Autowired
	RedisUtil redisUtil;

    /**
     * Fills transient display fields in place. Each post's tourist is fetched with one IN query
     * over all tourist ids, and its type name and group name are looked up from the lehuo_hobbys
     * table by code. Posts with an empty tourist id are left unchanged, and an id with no matching
     * row sets the tourist to null.
     */
    @Override
    public void generateMoreInfoForList(List<LehuoMoment> moments) {
        if (ObjectUtil.isEmpty(moments)) return;
        //附加匿名用户信息
        List<String> listTouristId = moments.stream().map(LehuoMoment::getTouristId).collect(Collectors.toList());
        if (ObjectUtil.isNotEmpty(listTouristId) && listTouristId.size() > 0) {
            LambdaQueryWrapper<LehuoTourist> wrapperTourist = new LambdaQueryWrapper<>();
            wrapperTourist.in(LehuoTourist::getId, listTouristId);
            List<LehuoTourist> listTourist = touristService.list(wrapperTourist);
            if (ObjectUtil.isNotEmpty(listTourist) && listTourist.size() > 0) {
                Map<String, LehuoTourist> mapTourist = listTourist.stream()
                        .collect(Collectors.toMap(LehuoTourist::getId, tourist -> tourist));
                for (LehuoMoment moment : moments) {
                    if (StringUtils.isNotEmpty(moment.getTouristId()))
                        moment.setTourist(mapTourist.get(moment.getTouristId()));
                }
            }
        }
        //附加类型信息
        for (LehuoMoment moment : moments) {
            if (moment.getType() != null) {
                // String concatenation turns the numeric type into text for the code column match.
                // Two lookups are made per post, one for each displayed column.
                moment.setTypeName(sysBaseAPI.translateDictFromTable("lehuo_hobbys", "name", "code", "" + moment.getType()));
                moment.setGroupName(sysBaseAPI.translateDictFromTable("lehuo_hobbys", "group_name", "code", "" + moment.getType()));
            }
        }
    }

    @Override
    @Transactional
    public void add(LehuoMoment moment) {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // Server-side fields override whatever the caller sent: the post is marked not deleted and
        // not pinned, its send time is now, and its owner is the login user.
        moment.setDelFlag(CommonConstant.NO);
        moment.setSendTime(DateUtil.date());
        moment.setTopFlag(CommonConstant.NO);
        moment.setUserId(loginUser.getId());
        
        //省市区名称转换为区域编码
        if(StringUtils.isNotEmpty(moment.getProvince())) {
        	// The province is resolved with no parent. Its code, when found, becomes the parent
        	// for the city lookup, and the city code becomes the parent for the district, so this
        	// order must be kept. If a level is not found, its name stays as given and is passed
        	// on as the parent.
        	SysAreaModel areaModel = sysBaseAPI.getAreaByName(null, moment.getProvince());
        	if(ObjectUtil.isNotEmpty(areaModel)) {
        		moment.setProvince(areaModel.getCode());
        	}
        }
        if(StringUtils.isNotEmpty(moment.getCity())) {
        	SysAreaModel areaModel = sysBaseAPI.getAreaByName(moment.getProvince(), moment.getCity());
        	if(ObjectUtil.isNotEmpty(areaModel)) {
        		moment.setCity(areaModel.getCode());
        	}
        }
        if(StringUtils.isNotEmpty(moment.getDistrict())) {
        	SysAreaModel areaModel = sysBaseAPI.getAreaByName(moment.getCity(), moment.getDistrict());
        	if(ObjectUtil.isNotEmpty(areaModel)) {
        		moment.setDistrict(areaModel.getCode());
        	}
        }
        //增加用户对应兴趣爱好的发布动态数量
        if (moment.getType() != null) {
            // A missing or id-less hobby record is created through add; otherwise its moment count
            // goes up by one. Inside the transaction, this counter change is rolled back if the
            // later save fails with a runtime exception.
            LehuoUserHobby userHobby = userHobbyService.getByCode(loginUser.getId(), moment.getType());
            if (ObjectUtil.isEmpty(userHobby) || StringUtils.isEmpty(userHobby.getId())) {
                userHobbyService.add(loginUser.getId(), moment.getType());
            } else {
                userHobby.setMomentCount(userHobby.getMomentCount() + 1);
                userHobbyService.updateById(userHobby);
    		}
    	}
        save(moment);
    }

    @Override
    @Transactional
    public void edit(LehuoMoment moment) {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // The stored row is read before updateById so the new type can be compared with the old
        // one.
        LehuoMoment old = getById(moment.getId());
        //处理昵称信息
        LehuoTourist tourist = moment.getTourist();
        // A nickname that has a name is saved as a new tourist owned by the login user when it has
        // no id, or updated when it has one. Either way, the post then takes the tourist's id.
        if (ObjectUtil.isNotEmpty(tourist) && StringUtils.isNotEmpty(tourist.getName())) {
            if (StringUtils.isEmpty(tourist.getId())) {
                tourist.setUserId(loginUser.getId());
                touristService.save(tourist);
            } else {
                touristService.updateById(tourist);
            }
            moment.setTouristId(tourist.getId());
        }
        //添加用户对应的兴趣爱好的动态统计数量
        if (old.getType() == null && moment.getType() != null) {
            LehuoUserHobby userHobby = userHobbyService.getByCode(loginUser.getId(), moment.getType());
            if (ObjectUtil.isEmpty(userHobby) || StringUtils.isEmpty(userHobby.getId())) {
                userHobbyService.add(loginUser.getId(), moment.getType());
            } else {
                userHobby.setMomentCount(userHobby.getMomentCount() + 1);
                userHobbyService.updateById(userHobby);
            }
        }
        updateById(moment);
    }

    @Override
	@Transactional
	public void addFavorite(String objectType, String objectId, String title, String image) {
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// The moment counter moves only when the system API reports that a favorite was added. A
		// null favorite count is treated as 0, so the first favorite stores 1.
		Boolean added = sysBaseAPI.addFavorite(loginUser.getId(), objectType, objectId, title, image);
		if (added) {
			LehuoMoment moment = getById(objectId);
			Integer favorite = moment.getFavorite() == null ? 0 : moment.getFavorite();
			moment.setFavorite(favorite + 1);
			updateById(moment);
		}
	}

    @Override
	@Transactional
	public void cancelFavorite(String id) {
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // As in addFavorite, the counter drops by one only when the delete reports success. The
        // same id is passed to the favorite delete and used to load the moment.
        Boolean deleted = sysBaseAPI.deleteFavorite(id, loginUser.getId());
        if (deleted) {
            LehuoMoment moment = getById(id);
            Integer favorite = moment.getFavorite() == null ? 0 : moment.getFavorite();
            moment.setFavorite(favorite - 1);
            updateById(moment);
        }
    }

    @Override
    public List<JSONObject> listObjectData(Map map) {
        // Passes the map unchanged to the mapper's custom query, which decides which keys it
        // reads.
        return sysMomentMapper.listObjectData(map);
    }

    @Override
    @Transactional
    public void delete(String id) {
        LehuoMoment moment = getById(id);
        //更新兴趣爱好
        if (moment.getType() != null) {
            LehuoUserHobby userHobby = userHobbyService.getByCode(moment.getUserId(), moment.getType());
            if (ObjectUtil.isNotEmpty(userHobby)) {
                userHobby.setMomentCount(userHobby.getMomentCount() - 1);
                userHobbyService.updateById(userHobby);
            }
        }
        //更新匿名用户
        if (StringUtils.isNotEmpty(moment.getTouristId())) {
            // This query runs before the post is removed, so a size of 1 means the post being
            // deleted is the only one using that tourist, and only then is the tourist removed.
            // When two posts share it, the tourist stays.
            LambdaQueryWrapper<LehuoMoment> wrapperMoment = new LambdaQueryWrapper<>();
            wrapperMoment.eq(LehuoMoment::getTouristId, moment.getTouristId());
            List<LehuoMoment> listMoment = this.list(wrapperMoment);
            if (ObjectUtil.isNotEmpty(listMoment) && listMoment.size() == 1) {
                touristService.removeById(listMoment.get(0).getTouristId());
            }
        }
        removeById(id);
    }
}

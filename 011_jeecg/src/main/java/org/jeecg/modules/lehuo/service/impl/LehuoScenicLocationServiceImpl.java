/*
 * Maintains the ordered locations of a scenic spot and their administrative area codes. add opens
 * a slot by shifting later locations and inserts a new location row. del removes one location and
 * renumbers the rest from zero. edit fills in province, city and district codes before updating.
 * Sort values of 99999 and above are left out of both the shifting and the renumbering.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.SysAreaModel;
import org.jeecg.modules.lehuo.entity.LehuoScenic;
import org.jeecg.modules.lehuo.entity.LehuoScenicLocation;
import org.jeecg.modules.lehuo.mapper.LehuoScenicLocationMapper;
import org.jeecg.modules.lehuo.mapper.LehuoScenicMapper;
import org.jeecg.modules.lehuo.service.ILehuoScenicLocationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 景区地点
 */
@Service
public class LehuoScenicLocationServiceImpl extends ServiceImpl<LehuoScenicLocationMapper, LehuoScenicLocation> implements ILehuoScenicLocationService {
    @Autowired
    ISysBaseAPI sysBaseAPI;
    @Autowired
    LehuoScenicMapper lehuoScenicMapper;

    @Transactional
    @Override
    public void add(LehuoScenicLocation location) {
        // The scenic is read only to copy its channel onto the new row.
        LehuoScenic scenic = lehuoScenicMapper.selectById(location.getScenicId());
        Integer sort = location.getSort();

        LambdaQueryWrapper<LehuoScenicLocation> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoScenicLocation::getScenicId, location.getScenicId());
        // Locations after the given sort and below 99999 move down one: a given sort of 2 with
        // sorts 0 to 4 turns 3 and 4 into 4 and 5, and the new row gets 3.
        wrapper.gt(LehuoScenicLocation::getSort, sort);
        wrapper.lt(LehuoScenicLocation::getSort, 99999);
        List<LehuoScenicLocation> list = this.list(wrapper);
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            for (LehuoScenicLocation item : list) {
                item.setSort(item.getSort() + 1);
            }
            this.updateBatchById(list);
        }
        // For 99999 nothing was shifted above, and the position comes from the row count of the
        // scenic instead: with 5 rows, sort becomes 3 and the new row gets 4.
        if (sort == 99999) {
            LambdaQueryWrapper<LehuoScenicLocation> wrapperScenicLocations = new LambdaQueryWrapper<>();
            wrapperScenicLocations.eq(LehuoScenicLocation::getScenicId, location.getScenicId());
            Integer count = Convert.toInt(this.count(wrapperScenicLocations));
            sort = count - 2;
        }

        // Only the scenic id, the scenic's channel and the computed sort are stored on the new
        // row; other fields of the argument are not copied.
        LehuoScenicLocation line = new LehuoScenicLocation();
        line.setScenicId(location.getScenicId());
        line.setChannel(scenic.getChannel());
        line.setSort(sort + 1);
        this.save(line);
    }

    @Transactional
    @Override
    public void edit(LehuoScenicLocation location) {
        // With a district code, the city and province codes are derived upward through each area's
        // parent, and an unknown code blanks the level above it.
        if (StringUtils.isNotEmpty(location.getDistrict())) {
            SysAreaModel areaDistrict = sysBaseAPI.getArea(location.getDistrict());
            if (ObjectUtil.isNotEmpty(areaDistrict)) {
                location.setCity(areaDistrict.getParent());
            } else {
                location.setCity("");
            }
            if (StringUtils.isNotEmpty(location.getCity())) {
                SysAreaModel areaCity = sysBaseAPI.getArea(location.getCity());
                if (ObjectUtil.isNotEmpty(areaCity)) {
                    location.setProvince(areaCity.getParent());
                } else {
                    location.setProvince("");
                }
            }
        } else {
            // Without a district code, codes are resolved from names top-down. Each lookup is
            // scoped by the parent code set just before it, so the province must be resolved
            // before the city and the city before the district.
            if (StringUtils.isNotEmpty(location.getProvinceName())) {
                SysAreaModel areaModel = sysBaseAPI.getAreaByName(null, location.getProvinceName());
                location.setProvince(areaModel.getCode());
            }
            if (StringUtils.isNotEmpty(location.getCityName())) {
                SysAreaModel areaModel = sysBaseAPI.getAreaByName(location.getProvince(), location.getCityName());
                location.setCity(areaModel.getCode());
            }
            if (StringUtils.isNotEmpty(location.getDistrictName())) {
                SysAreaModel areaModel = sysBaseAPI.getAreaByName(location.getCity(), location.getDistrictName());
                location.setDistrict(areaModel.getCode());
            }
        }

        this.updateById(location);
    }

    @Transactional
    @Override
    public void del(String id) {
        // The row is read before removal because its scenic id is needed to find the sibling
        // locations to renumber.
        LehuoScenicLocation location = this.getById(id);
        this.removeById(id);
        LambdaQueryWrapper<LehuoScenicLocation> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoScenicLocation::getScenicId, location.getScenicId());
        // Remaining locations with sorts from 0 up to but not including 99999 are renumbered 0, 1,
        // 2 in order, which closes the gap: sorts 0, 1 and 3 become 0, 1 and 2.
        wrapper.ge(LehuoScenicLocation::getSort, 0);
        wrapper.lt(LehuoScenicLocation::getSort, 99999);
        wrapper.orderByAsc(LehuoScenicLocation::getSort);
        List<LehuoScenicLocation> list = this.list(wrapper);
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            Integer sort = 0;
            for (LehuoScenicLocation item : list) {
                item.setSort(sort);
                sort++;
            }
            this.updateBatchById(list);
        }
    }
}

/*
 * Keeps the ordered guide entries of a scenic spot, with the sort value as each entry's position,
 * using the same ordering scheme as the content items. Listing returns entries by ascending sort
 * and attaches a location to each location-type entry. add inserts after a previous position and
 * renumbers the following entries consecutively. addByAdmin appends past the current maximum or
 * shifts entries at and after a requested sort by one.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.entity.LehuoScenicGuide;
import org.jeecg.modules.lehuo.entity.LehuoScenicLocation;
import org.jeecg.modules.lehuo.mapper.LehuoScenicGuideMapper;
import org.jeecg.modules.lehuo.service.ILehuoScenicGuideService;
import org.jeecg.modules.lehuo.service.ILehuoScenicLocationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 景区导览
 */
@Service
public class LehuoScenicGuideServiceImpl extends ServiceImpl<LehuoScenicGuideMapper, LehuoScenicGuide> implements ILehuoScenicGuideService {
    @Autowired
    ILehuoScenicLocationService locationService;

    @Override
    public List<LehuoScenicGuide> listByScenicId(String scenicId) {
        LambdaQueryWrapper<LehuoScenicGuide> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoScenicGuide::getScenicId, scenicId);
        wrapper.orderByAsc(LehuoScenicGuide::getSort);
        List<LehuoScenicGuide> list = this.list(wrapper);
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            for (LehuoScenicGuide guide : list) {
                // The media field of a location-type entry is used as a location id; one lookup
                // runs per such entry, and the location stays null when no row matches.
                if (CommonConstant.SCENIC_CONTENT_TYPE_LOCATION.equals(guide.getType())) {
                    LehuoScenicLocation location = locationService.getById(guide.getMedia());
                    guide.setLocation(location);
                }
            }
        }
        return list;
    }

    @Transactional
    @Override
    public void add(LehuoScenicGuide content) {
        Integer prevSort = content.getPrevSort();
        if (prevSort == null) {
            // Without a previous position the entry goes first: -1 + 1 gives sort 0.
            prevSort = -1;
        }
        Integer sort = prevSort + 1;
        content.setSort(sort);
        //查询该排序之后的所有内容
        LambdaQueryWrapper<LehuoScenicGuide> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoScenicGuide::getScenicId, content.getScenicId());
        // The query runs before the save, so the new entry is not among the results. Later entries
        // are renumbered consecutively after it: prevSort 0 with sorts 1 and 3 puts the new entry
        // at 1 and turns the others into 2 and 3.
        wrapper.gt(LehuoScenicGuide::getSort, prevSort);
        wrapper.orderByAsc(LehuoScenicGuide::getSort);
        List<LehuoScenicGuide> listNext = this.list(wrapper);
        if(ObjectUtil.isNotEmpty(listNext)) {
            for (LehuoScenicGuide lehuoScenicContent : listNext) {
                lehuoScenicContent.setSort(++sort);
            }
        }
        this.save(content);
        this.updateBatchById(listNext);
    }

    @Transactional
    @Override
    public void addByAdmin(LehuoScenicGuide content) {
        Integer sort = content.getSort();
        if (sort == null) {
            //查询当前数组中的排序
            LambdaQueryWrapper<LehuoScenicGuide> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(LehuoScenicGuide::getScenicId, content.getScenicId());
            wrapper.orderByDesc(LehuoScenicGuide::getSort);
            List<LehuoScenicGuide> list = this.list(wrapper);
            if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
                // The first row of the descending list carries the maximum sort, and the entry
                // takes one more; an empty list leaves sort null, and it is set to 0 further down.
                sort = list.get(0).getSort() + 1;
            }
            content.setSort(sort);
        } else {
            //查询该位置之后的所有内容
            LambdaQueryWrapper<LehuoScenicGuide> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(LehuoScenicGuide::getScenicId, content.getScenicId());
            wrapper.ge(LehuoScenicGuide::getSort, sort);
            wrapper.orderByAsc(LehuoScenicGuide::getSort);
            List<LehuoScenicGuide> list = this.list(wrapper);
            if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
                // Entries at or after the requested position each move down by one, keeping their
                // spacing: a request for 1 with sorts 1 and 2 makes them 2 and 3 and frees 1.
                for (LehuoScenicGuide lehuoScenicContent : list) {
                    lehuoScenicContent.setSort(lehuoScenicContent.getSort() + 1);
                }
                this.updateBatchById(list);
            }
        }

        if (content.getSort() == null) {
            content.setSort(0);
        }
        this.save(content);
    }
}

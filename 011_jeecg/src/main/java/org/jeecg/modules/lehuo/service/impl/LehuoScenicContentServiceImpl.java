/*
 * Keeps the ordered list of content items for a scenic spot, where each item's sort value is its
 * position. Reading returns items in ascending sort and attaches the referenced location to
 * location-type items. The two insert paths differ. add places an item right after a given
 * previous position and renumbers every later item consecutively. addByAdmin either appends after
 * the highest sort or opens a slot at a requested sort by moving later items down by one.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.entity.LehuoScenicContent;
import org.jeecg.modules.lehuo.entity.LehuoScenicLocation;
import org.jeecg.modules.lehuo.mapper.LehuoScenicContentMapper;
import org.jeecg.modules.lehuo.service.ILehuoScenicContentService;
import org.jeecg.modules.lehuo.service.ILehuoScenicLocationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 景区内容
 */
@Service
public class LehuoScenicContentServiceImpl extends ServiceImpl<LehuoScenicContentMapper, LehuoScenicContent> implements ILehuoScenicContentService {
    @Autowired
    ILehuoScenicLocationService locationService;

    @Override
    public List<LehuoScenicContent> listByScenicId(String scenicId) {
        LambdaQueryWrapper<LehuoScenicContent> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoScenicContent::getScenicId, scenicId);
        wrapper.orderByAsc(LehuoScenicContent::getSort);
        List<LehuoScenicContent> list = this.list(wrapper);
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            for (LehuoScenicContent content : list) {
                // For location-type items the media field holds a location id; each such item
                // costs one location lookup, and a missing location leaves the field null.
                if (CommonConstant.SCENIC_CONTENT_TYPE_LOCATION.equals(content.getType())) {
                    LehuoScenicLocation location = locationService.getById(content.getMedia());
                    content.setLocation(location);
                }
            }
        }
        return list;
    }

    @Transactional
    @Override
    public void add(LehuoScenicContent content) {
        Integer prevSort = content.getPrevSort();
        if (prevSort == null) {
            // A missing previous position is treated as -1, so the new item takes sort 0 at the
            // front.
            prevSort = -1;
        }
        Integer sort = prevSort + 1;
        content.setSort(sort);
        //查询该排序之后的所有内容
        LambdaQueryWrapper<LehuoScenicContent> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LehuoScenicContent::getScenicId, content.getScenicId());
        // The new item is not saved yet, so this query returns only existing items after the
        // insertion point. They are renumbered from sort+1 upward, which closes any gaps: prevSort
        // 1 with existing sorts 2 and 5 gives the new item 2 and the others 3 and 4.
        wrapper.gt(LehuoScenicContent::getSort, prevSort);
        wrapper.orderByAsc(LehuoScenicContent::getSort);
        List<LehuoScenicContent> listNext = this.list(wrapper);
        if(ObjectUtil.isNotEmpty(listNext)) {
            for (LehuoScenicContent lehuoScenicContent : listNext) {
                lehuoScenicContent.setSort(++sort);
            }
        }
        this.save(content);
        this.updateBatchById(listNext);
    }

    @Transactional
    @Override
    public void addByAdmin(LehuoScenicContent content) {
        Integer sort = content.getSort();
        if (sort == null) {
            //查询当前数组中的排序
            LambdaQueryWrapper<LehuoScenicContent> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(LehuoScenicContent::getScenicId, content.getScenicId());
            wrapper.orderByDesc(LehuoScenicContent::getSort);
            List<LehuoScenicContent> list = this.list(wrapper);
            if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
                // Descending order puts the highest sort first, so the item is appended after it;
                // a highest sort of 7 gives 8. With no rows, sort stays null and becomes 0 below.
                sort = list.get(0).getSort() + 1;
            }
            content.setSort(sort);
        } else {
            //查询该位置之后的所有内容
            LambdaQueryWrapper<LehuoScenicContent> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(LehuoScenicContent::getScenicId, content.getScenicId());
            wrapper.ge(LehuoScenicContent::getSort, sort);
            wrapper.orderByAsc(LehuoScenicContent::getSort);
            List<LehuoScenicContent> list = this.list(wrapper);
            if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
                for (LehuoScenicContent lehuoScenicContent : list) {
                    // Every item at or after the requested sort moves down one and existing gaps
                    // are kept: a requested 2 with sorts 2 and 4 gives 3 and 5, and the new item
                    // takes 2.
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

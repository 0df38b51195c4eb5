package org.jeecg.modules.lehuo.mapper;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoMoment;

public interface LehuoMomentMapper extends BaseMapper<LehuoMoment> {

    /** Moments as plain rows, filtered by the map's userId, type and teamId when present, newest first. */
    List<JSONObject> listObjectData(Map map);
}

/*
 * Service contract for LehuoMoment records, adding create, edit and delete, adding and cancelling
 * favorites, a parameterised query, and a void method that takes a list of moments.
 */
package org.jeecg.modules.lehuo.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.lehuo.entity.LehuoMoment;

/**
 * @Description: 动态
 */
public interface ILehuoMomentService extends IService<LehuoMoment> {
    void add(LehuoMoment moment);
    void edit(LehuoMoment moment);
    void addFavorite(String momentId, String userId, String favoriteId, String favoriteType);
    void cancelFavorite(String favoriteId);
    /**
     * The Map parameter is raw, so its key and value types are not checked at compile time, and
     * rows come back as fastjson JSONObject rather than LehuoMoment.
     */
    List<JSONObject> listObjectData(Map params);
    void delete(String id);

    void generateMoreInfoForList(List<LehuoMoment> list);
}

/*
 * Service contract for LehuoUserHobby records, queried by a user id together with Integer codes: a
 * list for several codes, a get for one, and an add.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoUserHobby;

/**
 * @Description: 用户爱好
 */
public interface ILehuoUserHobbyService extends IService<LehuoUserHobby> {
    List<LehuoUserHobby> listByCodes(String userId, List<Integer> codes);
    LehuoUserHobby getByCode(String userId, Integer code);
    void add(String userId, Integer code);
}

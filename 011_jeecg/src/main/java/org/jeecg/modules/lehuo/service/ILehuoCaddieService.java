package org.jeecg.modules.lehuo.service;

import java.util.List;

import org.jeecg.common.system.vo.LoginUser;

/**
 * Unlike the other services here, this interface extends no IService and works on LoginUser.
 */
public interface ILehuoCaddieService {
    /**
     * 用户注册
     * 1. 用户注册成功后，默认添加到虚拟果岭 id=00000000-0000-0000-0000-000000000001
     * 2. 在 caddie 表中，用户可以想到的 caddie 中添加一条数据
     * @param record
     */
    void register(LoginUser record);
    /**
     * 获取 caddie 池中的所有球童
     * @param loginUsers 当前球场的所有球童
     */
    List<LoginUser> listCaddie(List<String> loginUsers);
}

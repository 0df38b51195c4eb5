/*
 * MyBatis mapper that does not extend BaseMapper, so it offers only register and listCaddie.
 */
package org.jeecg.modules.lehuo.mapper;

import java.util.List;

import org.jeecg.common.system.vo.LoginUser;

public interface LehuoCaddieMapper {
    void register(LoginUser user);

    /**
     * 查询球僮
     * @param caddieIds 球僮id列表
     */
    List<LoginUser> listCaddie(List<String> caddieIds);
}

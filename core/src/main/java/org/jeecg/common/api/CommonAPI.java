package org.jeecg.common.api;

import java.util.List;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.SysUserCacheInfo;

/**
 * The part of the system API that shared code (forms, data rules) calls.
 */
public interface CommonAPI {

    /** The user data that #{sysUserCode}, #{sysOrgCode} etc. stand for. */
    SysUserCacheInfo getCacheUser(String username);

    /** The enabled items of a dictionary. */
    List<DictModel> queryEnableDictItemsByCode(String code);
}

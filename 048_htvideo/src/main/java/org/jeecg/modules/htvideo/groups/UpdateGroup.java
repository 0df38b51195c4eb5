package org.jeecg.modules.htvideo.groups;

/**
 * 修改操作检验分组
 */
public interface UpdateGroup {
}

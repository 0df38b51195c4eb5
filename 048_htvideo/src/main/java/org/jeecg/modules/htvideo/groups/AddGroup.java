package org.jeecg.modules.htvideo.groups;

/**
 * 添加操作检验分组
 */
public interface AddGroup {
}

package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoGameViewer;

/**
 * @Description: 游戏观众
 */
public interface LehuoGameViewerMapper extends BaseMapper<LehuoGameViewer> {

}

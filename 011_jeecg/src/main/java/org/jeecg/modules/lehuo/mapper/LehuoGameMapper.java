package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.vo.LehuoGameVo;

/**
 * @Description: 游戏
 */
public interface LehuoGameMapper extends BaseMapper<LehuoGame> {

    /**
     * 获取用户游戏分析
     */
    public List<LehuoGameVo> listUserGameAnalysis(String userId, String reaction, String startTime, String endTime, Integer limit);

}

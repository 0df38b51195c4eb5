package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoMatchPeoriaHole;

/**
 * @Description: lehuo_match_peoria_hole
 *
 */
public interface ILehuoMatchPeoriaHoleService extends IService<LehuoMatchPeoriaHole> {

}

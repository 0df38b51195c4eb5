package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoMatchPeoriaHole;
import org.jeecg.modules.lehuo.mapper.LehuoMatchPeoriaHoleMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchPeoriaHoleService;
import org.springframework.stereotype.Service;

/**
 * @Description: 奖项洞
 */
@Service
public class LehuoMatchPeoriaHoleServiceImpl extends ServiceImpl<LehuoMatchPeoriaHoleMapper, LehuoMatchPeoriaHole> implements ILehuoMatchPeoriaHoleService {

}

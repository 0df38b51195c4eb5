package org.jeecg.modules.hanhai.hanHaiMember.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.hanhai.hanHaiMember.entity.HanHaiMember;
import org.jeecg.modules.hanhai.hanHaiMember.mapper.HanHaiMemberMapper;
import org.jeecg.modules.hanhai.hanHaiMember.service.IHanHaiMemberService;
import org.springframework.stereotype.Service;

/**
 * @Description: 会员
 */
@Service
public class HanHaiMemberServiceImpl extends ServiceImpl<HanHaiMemberMapper, HanHaiMember> implements IHanHaiMemberService {

}

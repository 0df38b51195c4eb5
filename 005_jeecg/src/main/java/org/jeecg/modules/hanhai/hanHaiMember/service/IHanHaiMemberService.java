package org.jeecg.modules.hanhai.hanHaiMember.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.hanhai.hanHaiMember.entity.HanHaiMember;

/**
 * @Description: 会员
 */
public interface IHanHaiMemberService extends IService<HanHaiMember> {

}

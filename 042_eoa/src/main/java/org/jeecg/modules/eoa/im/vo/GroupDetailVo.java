/*
 * Gathers one chat group's entity with its owner and member list; number, izDisturb and leader are
 * plain strings.
 */
package org.jeecg.modules.eoa.im.vo;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.eoa.im.entity.EoaChatGroup;
import org.jeecg.modules.eoa.im.entity.EoaChatUser;

/**
 * 群聊详情
 */
@Data
public class GroupDetailVo {

    private EoaChatUser owner;

    private String number;

    private List<EoaChatUser> list;

    private String izDisturb;

    private String leader;

    private EoaChatGroup eoaChatGroup;
}

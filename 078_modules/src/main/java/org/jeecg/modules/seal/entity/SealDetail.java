package org.jeecg.modules.seal.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import org.jeecg.modules.signature.entity.SealConDetail;

/**
 * 印章明细: the seal module's name for a seal_con_detail row.
 */
@TableName("seal_con_detail")
public class SealDetail extends SealConDetail {
}

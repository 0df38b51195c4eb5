/*
 * A staging row of qc_ssgqzysytdqkzc that holds only the inherited QcSsgqzysytdqk1 columns,
 * without the review or company columns.
 */
package org.jeecg.modules.zrzyqc.qcsb.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * @Description: 地块暂存：与填报列表（qc_ssgqzysytdqk）同样的列，转入填报列表时整行复制过去
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@TableName("qc_ssgqzysytdqkzc")
public class QcSsgqzysytdqkzc extends QcSsgqzysytdqk1 {
    private static final long serialVersionUID = 1L;
}

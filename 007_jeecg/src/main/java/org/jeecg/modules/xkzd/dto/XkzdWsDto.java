package org.jeecg.modules.xkzd.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * webSocket提示消息dto
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class XkzdWsDto {
    /**
     * 消息类型，00正常消息，01启动自动分析，02 停止自动分析，03，复位设备，04无线读表,05 审核类型提示消息
     */
    private String messageType;


    /**
     * 摄像类型 01采集器号，02条码枪号，03表架识别，
     */
    private String sblx;

    /**
     * 摄像类型编号
     */
    private String sbbh;
}

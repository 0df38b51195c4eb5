package org.jeecg.modules.message.controller.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 更新待办状态的参数: the id of one notice of the process instance to mark done
 */
@Data
public class UpdateStatusReq implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
}

package org.jeecg.modules.message.controller.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 实战平台待办列表的查询参数; the list is the logged-in user's notices, no caller sets a filter
 */
@Data
public class SzptPageReq implements Serializable {
    private static final long serialVersionUID = 1L;
}

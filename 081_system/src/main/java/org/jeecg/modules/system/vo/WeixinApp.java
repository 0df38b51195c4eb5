package org.jeecg.modules.system.vo;

import lombok.Data;

/** A page of WeChat Work's approval numbers; next_cursor leads to the next page. */
@Data
public class WeixinApp {
    private String errcode;
    private String[] sp_no_list;
    private String next_cursor;
}

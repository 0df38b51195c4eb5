package org.jeecgframework.designer.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * The process designer's answer: whether the call succeeded, its message and the object it hands back.
 */
@Data
public class AjaxJson implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String msg = "操作成功";
    private Object obj;
}

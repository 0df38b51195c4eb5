/*
 * Serializable bean describing one process listener by name, event, type and value, with
 * Lombok-generated accessors.
 */
package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;

import lombok.Data;

@Data
public class ListenerInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String listenername;// 监听名称
    private String listenereven;// 监听事件
    private String listenertype;// 监听类型
    private String listenervalue;// 监听值
    /**
     * Every new instance starts as "closed" until a setter changes it.
     */
    private String state = "closed";

}

/*
 * Maps the ext_act_process table and adds a processJson field to ExtActProcess; Lombok's equals
 * and hashCode leave out superclass fields.
 */
package org.jeecg.modules.extbpm.process.adapter.controller;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jeecg.modules.extbpm.process.entity.ExtActProcess;

@EqualsAndHashCode(callSuper = false)
@TableName("ext_act_process")
@Data
public class MyExtActProcess extends ExtActProcess {

    private String processJson;
}

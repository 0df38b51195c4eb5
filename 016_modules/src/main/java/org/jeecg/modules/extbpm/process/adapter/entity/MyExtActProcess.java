/*
 * Maps an ext_act_process row with its process JSON, a non-persisted custom id and a MyBatis-Plus
 * optimistic-lock counter, and resets itself for reuse under new ids.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;

import lombok.Data;

import org.jeecg.modules.extbpm.process.entity.ExtActProcess;

@TableName("ext_act_process")
@Data
public class MyExtActProcess extends ExtActProcess {

    private String processJson;

    /**
     * 非数据库字段
     */
    @TableField(exist = false)
    private String customProcessId;

    /**
     * 配合乐观锁插件
     */
    @Version
    private Integer updateCount;

    // 清空审计字段，并按给定id与应用id重置流程标识
    public void clearDefaultField(String id, String appId){
        setCreateBy(null);
        setCreateTime(null);
        setUpdateBy(null);
        setUpdateTime(null);
        // Restarts the version counter MyBatis-Plus compares on update.
        setUpdateCount(1);
        setLowAppId(appId);
        setId(id);
        // The key derives from the id, so id "42" gives "process42".
        setProcessKey("process"+id);
    }
}

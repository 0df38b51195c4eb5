/*
 * Maps one row of table topics_config through MyBatis-Plus, every field but id with an Excel
 * header; topicid is a text field separate from the row's own id.
 */
package org.jeecg.modules.topicManage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 专题配置: a topic (map theme) and the query, display and analysis types it offers */
@Data
@TableName("topics_config")
public class TopicsConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "专题编号", width = 15)
    private String topicid;
    @Excel(name = "专题名称", width = 15)
    private String topicname;
    /**
     * querytypes, displayers and analysistypes are each a single String column, so when a topic
     * offers several types they share one text value.
     */
    @Excel(name = "查询类型", width = 15)
    private String querytypes;
    @Excel(name = "展示图层", width = 15)
    private String displayers;
    @Excel(name = "分析类型", width = 15)
    private String analysistypes;
}

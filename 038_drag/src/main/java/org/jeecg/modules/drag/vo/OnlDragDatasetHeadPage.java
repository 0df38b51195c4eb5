/*
 * Carries a dataset header together with its field items and query parameters as one object, with
 * accessors generated by Lombok. Both timestamps are written to JSON as yyyy-MM-dd HH:mm:ss in
 * GMT+8. They are bound from request parameters with the same pattern.
 */
package org.jeecg.modules.drag.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.List;

import lombok.Data;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.springframework.format.annotation.DateTimeFormat;

@Data
public class OnlDragDatasetHeadPage {

    /**ID*/
    private String id;
    /**数据集名称*/
    private String name;
    /**数据集编码*/
    private String code;
    /**数据库连接*/
    private String dbSource;
    /**执行SQL*/
    private String querySql;
    /**数据类型*/
    private String dataType;

    /**
     * Flag for agent use, stored as a string.
     */
    private String izAgent;

    private String content;
    /**请求方式*/
    private String apiMethod;
    /**父类ID*/
    private String parentId;
    /**创建时间*/
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat( pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    /**创建用户*/
    private String createBy;
    /**修改时间*/
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat( pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
    /**修改用户*/
    private String updateBy;

    /**
     * Field items of the dataset, held beside the header fields.
     */
    private List<OnlDragDatasetItem> datasetItemList;

    /**
     * Query parameters of the dataset, held beside the header fields.
     */
    private List<OnlDragDatasetParam> datasetParamList;

}

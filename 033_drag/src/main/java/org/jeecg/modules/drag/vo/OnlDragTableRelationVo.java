/*
 * Holds a drag-table relation record for transfer, with its JSON text columns turned into Java
 * lists and maps. The entity constructor parses three of those columns with Jackson and leaves
 * every other field unset.
 */
package org.jeecg.modules.drag.vo;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.entity.OnlDragTableRelation;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString.
 */
@Data
public class OnlDragTableRelationVo implements Serializable {
    private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * Parsed from a JSON object, so keys come from the stored text.
	 */
	private Map<String,Object> relationForms;
	private List<Object> filterCondition;
	private List<Object> headerFields;
	private List<Object> calculateFields;
	private List<Object> validateInfo;
	private Integer delFlag;
	private String lowAppId;
	private Integer tenantId;
	private String createBy;
	private Date createTime;
	/**
	 * Paging parameters, not filled by either constructor.
	 */
	private Integer pageNum;
	private Integer pageSize;

    public OnlDragTableRelationVo() {
    }

    public OnlDragTableRelationVo(OnlDragTableRelation onlDragTableRelation) {
        try {
            String calculateFields = onlDragTableRelation.getCalculateFields();
            String headerFields = onlDragTableRelation.getHeaderFields();
            String relationForms = onlDragTableRelation.getRelationForms();
            ObjectMapper objectMapper = new ObjectMapper();
            // A null or blank column is skipped and its field stays null.
            if (StringUtils.isNotBlank(calculateFields)) {
                this.setCalculateFields(objectMapper.readValue(calculateFields, new TypeReference<List<Object>>() {}));
            }
            if (StringUtils.isNotBlank(relationForms)) {
                this.setRelationForms(objectMapper.readValue(relationForms, new TypeReference<Map<String,Object>>() {}));
            }
            if (StringUtils.isNotBlank(headerFields)) {
                this.setHeaderFields(objectMapper.readValue(headerFields, new TypeReference<List<Object>>() {}));
            }
        } catch (IOException e) {
            // A parse failure only prints the trace; fields parsed earlier keep their values, and
            // later ones stay null, e.g. bad relationForms leaves headerFields unset.
            e.printStackTrace();
        }
    }
}

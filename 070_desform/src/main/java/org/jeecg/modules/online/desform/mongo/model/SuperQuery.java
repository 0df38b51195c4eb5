/*
 * A saved advanced query kept in the design_form_list_super_query MongoDB collection: a titled
 * list of conditions or a condition group, tied to a form code and its creator, with selected and
 * myself flags.
 */
package org.jeecg.modules.online.desform.mongo.model;

import java.util.Date;
import java.util.List;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

@Data
@Document("design_form_list_super_query")
public class SuperQuery {

    @MongoId
    private String id;

    private String title;

    private List<SuperQueryCondition> conditions;

    private SuperQueryConditionsGroup conditionsGroup;

    private String conditionType;

    private boolean selected;

    private boolean myself;

    private String createBy;

    private String code;

    private Date createDate;

    public SuperQuery() {
    }

    /** a probe of the saved queries of a form (matched by its code) */
    public SuperQuery(String code) {
        this.code = code;
    }
}

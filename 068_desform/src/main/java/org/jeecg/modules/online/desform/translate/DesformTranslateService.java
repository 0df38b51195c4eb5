package org.jeecg.modules.online.desform.translate;

import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;

/**
 * Translates a form's records (dictionary codes, users, departments, linked records to their
 * texts), as the form designer's base API and list buttons call it.
 */
public interface DesformTranslateService {

    /** Translates every field of the records; the answer holds the texts by field. */
    JSONObject translateData(DesignForm designForm, List<DesignFormData> dataList);

    /** Translates only the named fields of the records. */
    JSONObject translateFields(DesignForm designForm, List<DesignFormData> dataList, Set<String> fieldModels);
}

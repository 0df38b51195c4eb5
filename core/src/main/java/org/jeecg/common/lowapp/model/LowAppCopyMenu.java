package org.jeecg.common.lowapp.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * What a low-code app copy, backup or restore hands the form, dashboard and process modules:
 * the form to copy and, after the copy, the old-to-new mappings of codes and ids.
 */
@Data
public class LowAppCopyMenu implements Serializable {

    /** "app" (copy an app), "backup" or "cover" (restore a backup); any other level copies a form within its app. */
    private String copyLevel;
    /** The suffix of a backup ("_bak" and a time). */
    private String backupKey;
    /** The form copied (its code, or its id for a form menu); on a restore, the backup's form (code or id with the suffix). */
    private String originFormCode;
    private String newFormCode;
    private String oldFormCode;
    private String oldFormId;
    private String newFormId;
    /** Copy by the form's id rather than its code. */
    private boolean idForm;
    private String appId;
    private String newAppId;
    private Integer tenantId;
    private List<String> designFormCodeList;
    private Map<String, String> formCodeMapping;
    private Map<String, String> formIdMapping;
    private Map<String, String> dragIdMapping;
    private Map<String, String> viewIdMapping;
    private Map<String, String> processIdMapping;
    private Map<String, String> appIdMapping;
    private Map<String, String> dictCodeMapping;

    public LowAppCopyMenu() {
    }

    public LowAppCopyMenu(String originFormCode, String copyLevel) {
        this.originFormCode = originFormCode;
        this.copyLevel = copyLevel;
    }

    /** Adds this form's old-to-new view ids to the given map. */
    public void addView(Map<String, String> viewIdMap) {
        if (viewIdMapping != null) {
            viewIdMap.putAll(viewIdMapping);
        }
    }
}

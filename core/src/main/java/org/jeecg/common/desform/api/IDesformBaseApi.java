package org.jeecg.common.desform.api;

import java.util.List;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;

/**
 * What the form designer module offers the low-code apps: copying, restoring and deleting an
 * app's forms and reading a form's views.
 */
public interface IDesformBaseApi {

    /** Copies the form named by the menu; the answer carries the new code and id and the view mapping. */
    LowAppCopyMenu copyDesignForm(LowAppCopyMenu menu);

    /** Restores a form from its backup. */
    void coverDesignForm(LowAppCopyMenu menu);

    /** Rewrites form codes, app ids and dictionary codes inside the copied forms' designs. */
    void updateDesignFormJson(LowAppCopyMenu menu);

    /** Disables the copied forms' links to records of other tenants. */
    void batchDisabledOtherTenantLinkRecords(LowAppCopyMenu menu);

    void updateLowAppButtonProcessId(LowAppCopyMenu menu);

    void copyLowAppChart(LowAppCopyMenu menu);

    boolean deleteDesignForm(String formCodeOrId);

    void deleteDesignFormForAppCopy(String formCodeOrId, Boolean deleteMongo);

    /** The views of a form (each with its "id"). */
    List<JSONObject> getViewListByCode(String formCode);
}

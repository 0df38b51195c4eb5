/*
 * Saves two form links under one freshly generated process id, one of form type 1 and one of type
 * 2, then checks that each of the service's three per-process lookups picks out the right rows:
 * the type-2 table name, the type-1 table name and the set of form types. The random id keeps rows
 * from other runs out of every lookup.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.service.IExtActProcessFormService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** A process design's forms: the designed form's table (type 2) and the online form's table (type 1) are told apart. */
class ExtActProcessFormServiceImplTest extends ServerTestBase {

    @Autowired
    private IExtActProcessFormService extActProcessFormService;

    @Test
    void formTablesOfAProcessByFormType() {
        // The UUID with its dashes removed gives a 32-character id that no earlier row is expected
        // to carry.
        String processId = UUID.randomUUID().toString().replace("-", "");
        // Before any form is saved for this id the table-name lookup answers null, so the later
        // answers can come only from the two rows saved here.
        assertNull(extActProcessFormService.queryFormTableNameByProcessId(processId));
        extActProcessFormService.save(form(processId, "1", "online_leave"));
        extActProcessFormService.save(form(processId, "2", "desform_leave"));

        assertEquals("desform_leave", extActProcessFormService.queryFormTableNameByProcessId(processId));
        assertEquals("online_leave", extActProcessFormService.queryOnlineFormTableNameByProcessId(processId));
        // Compared as sets, so the order in which the service returns the types does not matter.
        assertEquals(Set.of("1", "2"), Set.copyOf(extActProcessFormService.queryFormTypeByProcessid(processId)));
    }

    /**
     * Builds an unsaved form link; the relation code is set to the table name too, so every row
     * has one.
     */
    private static ExtActProcessForm form(String processId, String formType, String tableName) {
        ExtActProcessForm form = new ExtActProcessForm();
        form.setProcessId(processId);
        form.setFormType(formType);
        form.setFormTableName(tableName);
        form.setRelationCode(tableName);
        return form;
    }
}

package org.jeecg.modules.online.desform.translation.vo;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Data;

/**
 * The fields a form's computed widgets depend on beyond the ones asked for, and whether a linked
 * record or linked field is among them (filled by DesformUtils.collectDependencies).
 */
@Data
public class DesformDependResult {
    private Set<String> fields = new LinkedHashSet<>();
    private boolean linkRecord;
    private boolean linkField;
}

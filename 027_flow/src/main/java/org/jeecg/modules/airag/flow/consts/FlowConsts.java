package org.jeecg.modules.airag.flow.consts;

import java.util.regex.Pattern;

/**
 * Constants of the flow's nodes.
 */
public interface FlowConsts {

    /** A variable in a node's text: "{{name}}", group 1 is the name. */
    Pattern VAR_PLACEHOLDER_PATTERN = Pattern.compile("\\{\\{(.*?)}}");
}

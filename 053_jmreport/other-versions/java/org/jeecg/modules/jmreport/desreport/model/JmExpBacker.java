/*
 * Carries one string field, askey, named like the column alias in JmExpression's aggregate SQL.
 */
package org.jeecg.modules.jmreport.desreport.model;

import lombok.Data;

@Data
public class JmExpBacker {
    private String askey;
}

/*
 * String ids paired with the tool names generateChart, updateOption and generateSql, plus the sql
 * and QUERY_SQL keys.
 */
package org.jeecg.modules.drag.constant;

public interface AiFunctionNames {

    
    String generateChartId = "2004398098378108929";
    
    String generateChartTool = "generateChart";
    
    
    String updateOptionId = "2005948202528501762";
    
    String updateOptionTool = "updateOption";
    
    
    String generateSqlId = "2006294471763537922";
    
    String generateSqlTool = "generateSql";
    
    String sqlKey = "sql";
    
    String querySqlKey = "QUERY_SQL";


    /**
     * The only tool name here without a matching id field.
     */
    String polishBigScreenPromptTool = "polishBigScreenPrompt";
}

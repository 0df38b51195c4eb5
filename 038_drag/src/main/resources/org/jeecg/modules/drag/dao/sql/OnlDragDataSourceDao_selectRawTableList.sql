<#-- A table's rows whose fields equal the values the conditions give -->
<#function name n><#if n?matches('[A-Za-z_][A-Za-z0-9_]*')><#return n></#if><#stop 'not a plain column name: ' + n></#function>
SELECT * FROM ${name(tableName)} WHERE 1 = 1
<#list queryCondition![] as c> AND ${name(c.field)} = ${DaoFormat.getInStrs(c.fieldValue)}</#list>

<#-- A chart's figures: the value fields summed or counted, grouped by the dimension, type and assist type fields -->
<#function name n><#if n?matches('[A-Za-z_][A-Za-z0-9_]*')><#return n></#if><#stop 'not a plain column name: ' + n></#function>
<#function values v><#if v?is_sequence><#return v></#if><#if v?starts_with('[')><#return v?eval_json></#if><#return v?split(',')></#function>
<#macro measure v>${(v.formula == 'count')?then('COUNT', 'SUM')}(<#if v.statisticaField == '*'>*<#else>${name(v.statisticaField)}</#if>) AS ${name(v.alias)}</#macro>
<#macro filters q><#if (q.conditionList)?has_content> AND (<#list q.conditionList as c><#if !c?is_first> ${((q.filterMode!'and')?lower_case == 'or')?then('OR', 'AND')} </#if><#local op = c.expression!''><#rt>
<#if op == 'IS NULL' || op == 'IS NOT NULL'>${name(c.field)} ${op}<#rt>
<#elseif op == 'BETWEEN' || op == 'NOT BETWEEN'>${name(c.field)} ${op} ${DaoFormat.getInStrs(c.begin)} AND ${DaoFormat.getInStrs(c.end)}<#rt>
<#elseif op == 'IN' || op == 'NOT IN'>${name(c.field)} ${op} (${DaoFormat.getInStrs(values(c.value))})<#rt>
<#elseif op == 'LIKE'>${name(c.field)} LIKE ${DaoFormat.getInStrs('%' + c.value + '%')}<#rt>
<#elseif ['=', '!=', '>', '<', '>=', '<=']?seq_contains(op)>${name(c.field)} ${op} ${DaoFormat.getInStrs(c.value)}<#rt>
<#else><#stop 'not a filter expression: ' + op></#if></#list>)</#if></#macro>
<#assign dims = []>
<#list ['nameField', 'typeField', 'assistType'] as key><#if (queryFields[key])?has_content><#assign dims = dims + [queryFields[key]]></#if></#list>
SELECT <#list dims as d>${name(d)}<#sep>, </#list><#list (queryFields.valueFields![]) + (queryFields.assistValue![]) as v><#if v?is_first && dims?has_content>, </#if><@measure v/><#sep>, </#list>
FROM ${name(tableName)} WHERE 1 = 1
<#if (timeCondition.timeField)?has_content> AND ${name(timeCondition.timeField)} BETWEEN :timeCondition.timeBegin AND :timeCondition.timeEnd</#if>
<@filters queryFields/>
<#if dims?has_content> GROUP BY <#list dims as d>${name(d)}<#sep>, </#list> ORDER BY <#list dims as d>${name(d)}<#sep>, </#list></#if>

<#-- A pivot table's rows: the dimension and type fields (a date field by its year, month, day, hour or minute), the value fields summed or counted for each -->
<#function name n><#if n?matches('[A-Za-z_][A-Za-z0-9_]*')><#return n></#if><#stop 'not a plain column name: ' + n></#function>
<#function values v><#if v?is_sequence><#return v></#if><#if v?starts_with('[')><#return v?eval_json></#if><#return v?split(',')></#function>
<#function dim f><#if (f.fieldType!'')?lower_case == 'date'><#return "DATE_FORMAT(" + name(f.name) + ", '" + (({'1': '%Y', '2': '%Y-%m', '3': '%Y-%m-%d', '4': '%Y-%m-%d %H', '5': '%Y-%m-%d %H:%i'}[f.type!''])!'%Y-%m-%d') + "')"></#if><#return name(f.fieldName)></#function>
<#macro measure v>${(v.formula == 'count')?then('COUNT', 'SUM')}(<#if v.statisticaField == '*'>*<#else>${name(v.statisticaField)}</#if>) AS ${name(v.alias)}</#macro>
<#macro filters q><#if (q.conditionList)?has_content> AND (<#list q.conditionList as c><#if !c?is_first> ${((q.filterMode!'and')?lower_case == 'or')?then('OR', 'AND')} </#if><#local op = c.expression!''><#rt>
<#if op == 'IS NULL' || op == 'IS NOT NULL'>${name(c.field)} ${op}<#rt>
<#elseif op == 'BETWEEN' || op == 'NOT BETWEEN'>${name(c.field)} ${op} ${DaoFormat.getInStrs(c.begin)} AND ${DaoFormat.getInStrs(c.end)}<#rt>
<#elseif op == 'IN' || op == 'NOT IN'>${name(c.field)} ${op} (${DaoFormat.getInStrs(values(c.value))})<#rt>
<#elseif op == 'LIKE'>${name(c.field)} LIKE ${DaoFormat.getInStrs('%' + c.value + '%')}<#rt>
<#elseif ['=', '!=', '>', '<', '>=', '<=']?seq_contains(op)>${name(c.field)} ${op} ${DaoFormat.getInStrs(c.value)}<#rt>
<#else><#stop 'not a filter expression: ' + op></#if></#list>)</#if></#macro>
<#assign dims = (queryFields.nameFields![]) + (queryFields.typeFields![])>
<#assign measures = queryFields.valueFields![]>
SELECT <#list dims as f>${dim(f)} AS ${name(f.fieldName)}<#sep>, </#list><#list measures as v><#if v?is_first && dims?has_content>, </#if><@measure v/><#sep>, </#list>
FROM ${name(tableName)} WHERE 1 = 1
<#if (timeCondition.timeField)?has_content> AND ${name(timeCondition.timeField)} BETWEEN :timeCondition.timeBegin AND :timeCondition.timeEnd</#if>
<@filters queryFields/>
<#if dims?has_content && measures?has_content> GROUP BY <#list dims as f>${dim(f)}<#sep>, </#list></#if>
<#if dims?has_content> ORDER BY <#list dims as f>${name(f.fieldName)}<#sep>, </#list></#if>

SELECT * FROM jimu_dict WHERE 1 = 1
<#if (reportDict.delFlag)??> AND del_flag = :reportDict.delFlag</#if>
<#if (reportDict.dictName)?has_content> AND dict_name LIKE :reportDict.dictName</#if>
<#if (reportDict.dictCode)?has_content> AND dict_code LIKE :reportDict.dictCode</#if>
<#if (reportDict.createBy)?has_content> AND create_by = :reportDict.createBy</#if>
<#if (reportDict.tenantId)?has_content> AND tenant_id = :reportDict.tenantId</#if>
ORDER BY create_time DESC, id DESC

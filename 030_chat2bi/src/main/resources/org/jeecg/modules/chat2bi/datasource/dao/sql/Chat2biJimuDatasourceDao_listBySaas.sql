SELECT id, name, db_type, db_driver, db_url, db_username, db_password, type, tenant_id, create_by
FROM jimu_report_data_source
WHERE UPPER(db_type) NOT IN ('FILES','REDIS','ES','ELASTICSEARCH')
<#if saasMode?? && saasMode?lower_case == 'created'> AND create_by = :createBy
<#elseif saasMode?? && saasMode?lower_case == 'tenant'> AND tenant_id = :tenantId
</#if>
ORDER BY create_time DESC

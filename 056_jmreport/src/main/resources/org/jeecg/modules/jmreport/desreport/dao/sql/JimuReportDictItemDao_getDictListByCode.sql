SELECT i.item_value AS value, i.item_text AS text, d.dict_code AS dict_code
FROM jimu_dict_item i JOIN jimu_dict d ON d.id = i.dict_id
WHERE d.dict_code = :dictCode AND (d.del_flag = 0 OR d.del_flag IS NULL)
<#if searchText?has_content> AND i.item_text LIKE :searchText</#if>
<#if searchValueList?has_content> AND i.item_value IN (:searchValueList)</#if>
<#if createBy?has_content> AND d.create_by = :createBy</#if>
<#if tenantId?has_content> AND d.tenant_id = :tenantId</#if>
ORDER BY i.sort_order, i.item_value

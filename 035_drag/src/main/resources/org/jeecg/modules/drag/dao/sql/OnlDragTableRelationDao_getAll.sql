SELECT * FROM onl_drag_table_relation WHERE del_flag = 0
<#if (onlDragTableRelation.aggregationName)?has_content> AND aggregation_name LIKE :onlDragTableRelation.aggregationName</#if>
<#if (onlDragTableRelation.lowAppId)?has_content> AND low_app_id = :onlDragTableRelation.lowAppId</#if>
<#if (onlDragTableRelation.tenantId)??> AND tenant_id = :onlDragTableRelation.tenantId</#if>
<#if (onlDragTableRelation.createBy)?has_content> AND create_by = :onlDragTableRelation.createBy</#if>
ORDER BY create_time DESC, id

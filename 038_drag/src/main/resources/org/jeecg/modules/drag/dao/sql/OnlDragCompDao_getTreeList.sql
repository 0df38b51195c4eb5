SELECT * FROM onl_drag_comp WHERE status = :status
<#if comp_type_list?? && comp_type_list?size gt 0> AND (comp_type IS NULL OR comp_type NOT IN (${DaoFormat.getInStrs(comp_type_list)}))</#if>
ORDER BY order_num, id

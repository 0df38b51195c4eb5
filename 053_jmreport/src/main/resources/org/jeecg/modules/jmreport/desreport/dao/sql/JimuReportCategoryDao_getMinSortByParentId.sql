SELECT * FROM jimu_report_category WHERE parent_id = :parentId AND del_flag = 0
<#if categoryId?has_content> AND id <> :categoryId</#if>
ORDER BY sort_no

SELECT * FROM jimu_report_db WHERE iz_shared_source = 1
<#if name?has_content> AND db_ch_name LIKE :name</#if>
ORDER BY create_time DESC, id DESC

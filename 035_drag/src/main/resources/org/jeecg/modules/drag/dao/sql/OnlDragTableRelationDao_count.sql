SELECT COUNT(1) FROM onl_drag_table_relation WHERE del_flag = 0

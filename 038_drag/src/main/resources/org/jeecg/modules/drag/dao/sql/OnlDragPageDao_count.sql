SELECT COUNT(1) FROM onl_drag_page

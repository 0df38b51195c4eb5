-- Tables of part 024_modules (project start, contracts, capital, project statistics).
-- Columns follow the entity fields; amounts and dates are kept as text, as the entities hold them.

CREATE TABLE IF NOT EXISTS `bus_capital` (
  `id` varchar(36) NOT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `project_code` varchar(255) DEFAULT NULL,
  `import_year` varchar(255) DEFAULT NULL,
  `income` varchar(255) DEFAULT NULL,
  `expenditure` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_capital_detail` (
  `id` varchar(36) NOT NULL,
  `name` varchar(255) DEFAULT NULL,
  `project_code` varchar(255) DEFAULT NULL,
  `debit` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `account_type` varchar(255) DEFAULT NULL,
  `credit` varchar(255) DEFAULT NULL,
  `import_year` varchar(255) DEFAULT NULL,
  `import_month` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_aqfxqd` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_assembly_plant` (
  `id` varchar(36) NOT NULL,
  `name` varchar(255) DEFAULT NULL,
  `regional_management_code` varchar(255) DEFAULT NULL,
  `del_flag` int DEFAULT 0,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_completion_confirmation` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  `planning_change_id` varchar(255) DEFAULT NULL,
  `del_flag` int DEFAULT 0,
  `is_edit_flag` int DEFAULT 0,
  `data_sources` varchar(255) DEFAULT NULL,
  `cycle_start` varchar(255) DEFAULT NULL,
  `cycle_end` varchar(255) DEFAULT NULL,
  `acceptance_time` varchar(255) DEFAULT NULL,
  `outsourcing_proportion` varchar(255) DEFAULT NULL,
  `direct_cost` varchar(255) DEFAULT NULL,
  `indirect_costs` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_contract_acceptance` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_contract_gjch` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_contract_management` (
  `id` varchar(36) NOT NULL,
  `nature_contract` varchar(255) DEFAULT NULL,
  `contract_review_form_partyb_id` varchar(255) DEFAULT NULL,
  `is_use` int DEFAULT 0,
  `name` varchar(255) DEFAULT NULL,
  `first_party_company` varchar(255) DEFAULT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `del_flag` int DEFAULT 0,
  `contract_no` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_contract_management_detail` (
  `id` varchar(36) NOT NULL,
  `contract_management_id` varchar(255) DEFAULT NULL,
  `node_name` varchar(255) DEFAULT NULL,
  `node_time` varchar(255) DEFAULT NULL,
  `billing_time` varchar(255) DEFAULT NULL,
  `payment_arrival_time` varchar(255) DEFAULT NULL,
  `is_payment` int DEFAULT NULL,
  `payment_amount` varchar(255) DEFAULT NULL,
  `invoice_not` int DEFAULT NULL,
  `contract_review_form_partyb_detail_id` varchar(255) DEFAULT NULL,
  `contract_review_form_partyb_id` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_contract_zscq` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_dict` (
  `id` varchar(36) NOT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  `dict_code` varchar(255) DEFAULT NULL,
  `dict_name` varchar(255) DEFAULT NULL,
  `del_flag` int DEFAULT 0,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_dict_item` (
  `id` varchar(36) NOT NULL,
  `dict_id` varchar(255) DEFAULT NULL,
  `dict_code` varchar(255) DEFAULT NULL,
  `dict_name` varchar(255) DEFAULT NULL,
  `del_flag` int DEFAULT 0,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  `xh` int DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_division_duties` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_division_labour` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `actual_start_time` varchar(255) DEFAULT NULL,
  `actual_end_time` varchar(255) DEFAULT NULL,
  `responsible_person` varchar(255) DEFAULT NULL,
  `stage` varchar(255) DEFAULT NULL,
  `start_time` varchar(255) DEFAULT NULL,
  `completion_time` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_external_collaboration` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `in_charge` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_finance` (
  `id` varchar(36) NOT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_implement_goals` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `implement_goals` text DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_implement_zybzch` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `zybzch` text DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_personnel_plan` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_planning` (
  `id` varchar(36) NOT NULL,
  `is_edit_flag` int DEFAULT 0,
  `project_id` varchar(255) DEFAULT NULL,
  `start_order_id` varchar(255) DEFAULT NULL,
  `implement_goals` text DEFAULT NULL,
  `quality_planning` text DEFAULT NULL,
  `risk_analysis` text DEFAULT NULL,
  `zybzch` text DEFAULT NULL,
  `del_flag` int DEFAULT 0,
  `department_code` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_planning_change` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `is_edit_flag` int DEFAULT 0,
  `planning_id` varchar(255) DEFAULT NULL,
  `del_flag` int DEFAULT 0,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_product_service` (
  `id` varchar(36) NOT NULL,
  `proposal_finsh` int DEFAULT NULL,
  `item_no` varchar(255) DEFAULT NULL,
  `issf` varchar(255) DEFAULT NULL,
  `task_bearing_department` varchar(255) DEFAULT NULL,
  `project_status` int DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `project_leader` varchar(255) DEFAULT NULL,
  `is_edit_flag` int DEFAULT 0,
  `del_flag` int DEFAULT 0,
  `is_history` int DEFAULT NULL,
  `project_category` varchar(255) DEFAULT NULL,
  `maximum_val` int DEFAULT NULL,
  `military_contract_type` varchar(255) DEFAULT NULL,
  `cycle_start` varchar(255) DEFAULT NULL,
  `cycle_end` varchar(255) DEFAULT NULL,
  `review_conclusion` varchar(255) DEFAULT NULL,
  `project_classification` varchar(255) DEFAULT NULL,
  `review_content_one` varchar(255) DEFAULT NULL,
  `review_content_two` varchar(255) DEFAULT NULL,
  `review_content_three` varchar(255) DEFAULT NULL,
  `review_content_four` varchar(255) DEFAULT NULL,
  `review_content_five` varchar(255) DEFAULT NULL,
  `review_content_six` varchar(255) DEFAULT NULL,
  `review_content_seven` varchar(255) DEFAULT NULL,
  `review_content_eight` varchar(255) DEFAULT NULL,
  `project_source` varchar(255) DEFAULT NULL,
  `project_source_other` varchar(255) DEFAULT NULL,
  `cz_addr` varchar(255) DEFAULT NULL,
  `ht_note` text DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  `first_party_company` varchar(255) DEFAULT NULL,
  `project_amount` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_project_financial_planning` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `bus_planning_id` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_project_outsourcing_expenditure_planning` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `bus_planning_id` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_project_type_dict` (
  `id` varchar(36) NOT NULL,
  `dict_code` varchar(255) DEFAULT NULL,
  `dict_name` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_project_type_dict_item` (
  `id` varchar(36) NOT NULL,
  `dict_code` varchar(255) DEFAULT NULL,
  `dict_name` varchar(255) DEFAULT NULL,
  `project_type_dict_code` varchar(255) DEFAULT NULL,
  `del_flag` int DEFAULT 0,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  `xh` int DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_project_type_dict_item_sc` (
  `id` varchar(36) NOT NULL,
  `project_type_dict_code` varchar(255) DEFAULT NULL,
  `dict_code` varchar(255) DEFAULT NULL,
  `dict_name` varchar(255) DEFAULT NULL,
  `del_flag` int DEFAULT 0,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  `xh` int DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_quality_planning` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `quality_planning` text DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_regional_management` (
  `id` varchar(36) NOT NULL,
  `xz_val` varchar(255) DEFAULT NULL,
  `yz_val` varchar(255) DEFAULT NULL,
  `echarts_wz` text DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  `del_flag` int DEFAULT 0,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `code` varchar(255) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_risk_analysis` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `risk_analysis` text DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_start_order` (
  `id` varchar(36) NOT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  `is_edit_flag` int DEFAULT 0,
  `write_complete` int DEFAULT NULL,
  `assembly_plant` varchar(255) DEFAULT NULL,
  `product_service_id` varchar(255) DEFAULT NULL,
  `start_basis_description` text DEFAULT NULL,
  `project_type` varchar(255) DEFAULT NULL,
  `estimated_project_funds` varchar(255) DEFAULT NULL,
  `application_advance_funds` varchar(255) DEFAULT NULL,
  `start_basis` varchar(255) DEFAULT NULL,
  `del_flag` int DEFAULT 0,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_start_order_file` (
  `id` varchar(36) NOT NULL,
  `start_order_id` varchar(255) DEFAULT NULL,
  `file_path` varchar(255) DEFAULT NULL,
  `file_name` varchar(255) DEFAULT NULL,
  `sort_num` int DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_start_order_funds` (
  `id` varchar(36) NOT NULL,
  `start_order_id` varchar(255) DEFAULT NULL,
  `composition_funds` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_tj_depart_config` (
  `id` varchar(36) NOT NULL,
  `org_code` varchar(255) DEFAULT NULL,
  `create_by` varchar(255) DEFAULT NULL,
  `update_by` varchar(255) DEFAULT NULL,
  `org_name` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_user_responsible_department` (
  `id` varchar(36) NOT NULL,
  `org_code` varchar(255) DEFAULT NULL,
  `user_id` varchar(255) DEFAULT NULL,
  `depart_id` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_contract_fp_partyb` (
  `id` varchar(36) NOT NULL,
  `opposite_unit` varchar(255) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `task_bearing_department` varchar(255) DEFAULT NULL,
  `contract_no` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_contract_fp_partyb_detail` (
  `id` varchar(36) NOT NULL,
  `pid` varchar(255) DEFAULT NULL,
  `item_no` varchar(255) DEFAULT NULL,
  `project_node` varchar(255) DEFAULT NULL,
  `current_invoiced_amount` varchar(255) DEFAULT NULL,
  `invoice_date` varchar(255) DEFAULT NULL,
  `remarks` text DEFAULT NULL,
  `serial_number` int DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_contract_partya` (
  `id` varchar(36) NOT NULL,
  `task_bearing_department` varchar(255) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `contract_review_form_partya_id` varchar(255) DEFAULT NULL,
  `project_id` varchar(255) DEFAULT NULL,
  `cycle_start` varchar(255) DEFAULT NULL,
  `cycle_end` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `contract_no` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_contract_review_form_partya` (
  `id` varchar(36) NOT NULL,
  `is_use` int DEFAULT 0,
  `name` varchar(255) DEFAULT NULL,
  `contract_no` varchar(255) DEFAULT NULL,
  `task_bearing_department` varchar(255) DEFAULT NULL,
  `text_security_level` varchar(255) DEFAULT NULL,
  `project_classification` varchar(255) DEFAULT NULL,
  `nature_contract` varchar(255) DEFAULT NULL,
  `degree_influence` varchar(255) DEFAULT NULL,
  `invoice_type` varchar(255) DEFAULT NULL,
  `supplier_classification` varchar(255) DEFAULT NULL,
  `confidentiality_qualification` varchar(255) DEFAULT NULL,
  `nature_supplier_enterprise` varchar(255) DEFAULT NULL,
  `item_one` varchar(255) DEFAULT NULL,
  `item_two` varchar(255) DEFAULT NULL,
  `item_three` varchar(255) DEFAULT NULL,
  `item_four` varchar(255) DEFAULT NULL,
  `item_five` varchar(255) DEFAULT NULL,
  `item_six` varchar(255) DEFAULT NULL,
  `item_seven` varchar(255) DEFAULT NULL,
  `item_eight` varchar(255) DEFAULT NULL,
  `item_ten` varchar(255) DEFAULT NULL,
  `item_nine` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_contract_review_form_partya_detail` (
  `id` varchar(36) NOT NULL,
  `pid` varchar(255) DEFAULT NULL,
  `serial_number` int DEFAULT NULL,
  `is_use` int DEFAULT 0,
  `project_id` varchar(255) DEFAULT NULL,
  `item_no` varchar(255) DEFAULT NULL,
  `project_leader` varchar(255) DEFAULT NULL,
  `node_name` varchar(255) DEFAULT NULL,
  `project_amount` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_contract_review_form_partyb` (
  `id` varchar(36) NOT NULL,
  `task_bearing_department` varchar(255) DEFAULT NULL,
  `text_security_level` varchar(255) DEFAULT NULL,
  `ynature_contract` varchar(255) DEFAULT NULL,
  `review_conclusion` varchar(255) DEFAULT NULL,
  `item_one` varchar(255) DEFAULT NULL,
  `item_two` varchar(255) DEFAULT NULL,
  `item_three` varchar(255) DEFAULT NULL,
  `item_four` varchar(255) DEFAULT NULL,
  `item_five` varchar(255) DEFAULT NULL,
  `item_six` varchar(255) DEFAULT NULL,
  `item_seven` varchar(255) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `contract_no` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `update_time` varchar(255) DEFAULT NULL,
  `update_user` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_contract_review_form_partyb_detail` (
  `id` varchar(36) NOT NULL,
  `name` varchar(255) DEFAULT NULL,
  `project_amount` varchar(255) DEFAULT NULL,
  `pid` varchar(255) DEFAULT NULL,
  `serial_number` int DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_payment_receiving_record` (
  `id` varchar(36) NOT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `create_user` varchar(255) DEFAULT NULL,
  `create_time` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bus_payment_receiving_record_detail` (
  `id` varchar(36) NOT NULL,
  `pid` varchar(255) DEFAULT NULL,
  `department_code` varchar(255) DEFAULT NULL,
  `entry_name` varchar(255) DEFAULT NULL,
  `project_node` varchar(255) DEFAULT NULL,
  `item_code` varchar(255) DEFAULT NULL,
  `amount_received` varchar(255) DEFAULT NULL,
  `payment_arrival_time` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

-- the picture of the assembly plants' map (one row)
CREATE TABLE IF NOT EXISTS `bus_assembly_plant_map` (
  `id` varchar(36) NOT NULL,
  `file_path` varchar(500) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

/*
 * Collects the shared string constants of the package: JMS queue names, SQL text for an Oracle
 * schema, and the property and controlled-vocabulary names used as keys. The SQL uses three kinds
 * of placeholder: numbered ?n parameters, plain ? parameters bound by position, and @NAME@ tokens.
 * The @NAME@ tokens are not SQL at all and must be replaced by text before a statement is
 * prepared. The hierarchy queries rely on Oracle CONNECT BY, where the start row has LEVEL 1, and
 * the search queries rely on Oracle Text CONTAINS.
 */
package com.hp.ods.util;

import java.util.Locale;

public class ODSConstants {

	public static final String JMS_VIEW_DOC_QUEUE = "jms/ViewedDocQueue";

	public static final String JMS_POPULAR_DOC_QUEUE = "jms/PopularDocQueue";

	/**
	 * Returns the distinct doc ids of AVAILABLE md rows whose md_doc_ky is targeted in pm_tgt by
	 * an oid still flagged process_flag = 'N'; oids with any other flag do not count, and the
	 * query takes no parameters.
	 */
	public static final String SQL_IMPACTED_DOCS = "select distinct m.doc_id from md m where m.stat_cd = 'AVAILABLE' and "
			+ "m.md_doc_ky in "
			+ "(select t.md_doc_ky from pm_tgt t where m.md_doc_ky = t.md_doc_ky and t.pm_oid in "
			+ "(select pm_oid from tbl_pm_impacted_oids where process_flag = 'N'))";

	/**
	 * Removes every row of tbl_pm_impacted_oids whatever its process_flag, so running it before
	 * SQL_IMPACTED_DOCS leaves that query nothing to find.
	 */
	public static final String SQL_DELETE_IMPACTED_OIDS = "delete from tbl_pm_impacted_oids";

	/**
	 * ?1 is the child node key and ?2 its parent; SQL_DELETE_CVN_RELATION takes the same pair in
	 * the same order, so one relation is added and removed with identical arguments.
	 */
	public static final String SQL_INSERT_CVN_RELATION = "INSERT INTO ctrl_vcblry_node_relshp (ctrl_vcblry_node_ky, ctrl_vcblry_parnt_node_ky) "
			+ "VALUES (?1,?2)";

	public static final String SQL_DELETE_CVN_RELATION = "DELETE FROM ctrl_vcblry_node_relshp WHERE ctrl_vcblry_node_ky = ?1 "
			+ "and ctrl_vcblry_parnt_node_ky = ?2";

	/**
	 * Matches the name in ?1 exactly and yields no row when the name is unknown.
	 */
	public static final String SQL_REF_SYS = "SELECT ref_sys_ky, ref_sys_nm FROM ref_sys WHERE ref_sys_nm = ?1";

	/**
	 * Locale.ENGLISH has language code en, the same code SQL_MV_PM_OIDS filters on literally.
	 */
	public static final Locale BUSINESS_DEFAULT_LANGUAGE = Locale.ENGLISH;

	public static final String SQL_DEST_INDX_NAMES = "SELECT dest_indx_nm FROM dest_indx";

	/**
	 * SELECT * returns columns in table definition order, so readers must rely on that order or on
	 * column names.
	 */
	public static final String SQL_TBL_PM_LEVEL_DISPLAY_NAMES = "SELECT * FROM tbl_pm_levels_i18n";

	/**
	 * Returns display names at pm_level ?1 of all nodes below ?2 in language ?3 and country ?4.
	 * The walk starts at rows whose parent is ?2, so ?2 itself is not among them. The second
	 * branch adds the name of node ?6 at level ?5 in ?7/?8. UNION drops duplicate names, so two
	 * nodes with the same name give one row.
	 */
	public static final String SQL_MV_PM_DISPLAY_NAMES = //
	"SELECT n.display_name from mv_pm_nodes n WHERE n.pm_level = ?1 AND n.pm_oid in "
			+ "(SELECT r.pm_oid from mv_pm_nodes_relations r START WITH r.parent_oid = ?2 CONNECT "
			+ "BY PRIOR r.pm_oid = r.parent_oid )"
			+ "AND n.iso_language_code = ?3 AND n.iso_country_code = ?4"
			+ " UNION "
			+ "SELECT n.display_name from mv_pm_nodes n WHERE n.pm_level = ?5 AND n.pm_oid = ?6 "
			+ "AND n.iso_language_code = ?7 AND n.iso_country_code = ?8";

	/**
	 * The fixed to_char pattern hands the caller a 24-hour text timestamp in one form, whatever
	 * the session date settings.
	 */
	public static final String SQL_TBL_CACHE_TIME = "SELECT name, to_char(stamp, 'YYYY-MM-DD HH24:MI:SS') FROM tbl_cache_times";

	/**
	 * Each row is one child-parent link, so a node with several parents appears once per parent.
	 */
	public static final String SQL_MV_PM_RELATIONS = "SELECT pm_oid, parent_oid FROM mv_pm_nodes_relations";

	public static final String SQL_MV_CV_RELATIONS = "SELECT CTRL_VCBLRY_NODE_KY, CTRL_VCBLRY_PARNT_NODE_KY FROM MV_CTRL_VCBLRY_NODE_RELSHP";

	private static final String SQL_MV_DESCANDATS = "SELECT r.pm_oid from  @REL_MVIEW@ r START WITH r.pm_oid = ?1 CONNECT BY PRIOR "
			+ "r.pm_oid = r.parent_oid AND LEVEL <= ?2";

	public static final String SQL_MV_ANCESTORS = "SELECT DISTINCT pm_oid from mv_pm_nodes_relations CONNECT BY pm_oid = prior "
			+ "parent_oid START WITH pm_oid in (@OIDs@)";

	public static final String SQL_MV_PM_NODES = "SELECT DISTINCT a1.pm_oid, a1.pm_level, a1.display_name, "
			+ "a1.l6_web_release_date, a1.l7_web_release_date, a1.high_level_audience, "
			+ "a1.platform_id, a1.product_line_code, a1.product_line_name, a1.iso_language_code, a1.iso_country_code, "
			+ "c1.disc_level AS c_disc_level, d1.DISCLOSE_LVL_KY AS d_disc_level FROM mv_pm_nodes a1 LEFT JOIN "
			+ "tbl_pm_php c1 ON a1.pm_oid = c1.pm_oid LEFT JOIN MV_GD_TRBLSH_INFO d1 ON "
			+ "a1.pm_oid = d1.PM_OBJ_KY " + "WHERE a1.pm_oid in "
			+ "(SELECT r.pm_oid from  @REL_MVIEW@ r START WITH "
			+ "r.pm_oid = ?1 CONNECT BY PRIOR "
			+ "r.pm_oid = r.parent_oid AND LEVEL <= ?2) "
			+ "UNION "
			+ "SELECT DISTINCT a2.pm_oid, a2.pm_level, a2.display_name, "
			+ "a2.l6_web_release_date, a2.l7_web_release_date, a2.high_level_audience, "
			+ "a2.platform_id, a2.product_line_code, a2.product_line_name, a2.iso_language_code, a2.iso_country_code, "
			+ "c2.disc_level AS c_disc_level, d2.DISCLOSE_LVL_KY AS d_disc_level "
			+ "FROM mv_pm_nodes a2 "
			+ "INNER JOIN @REL_MVIEW@ b2 ON "
			+ "b2.pm_oid = ?3 AND a2.pm_oid = b2.parent_oid "
			+ "LEFT JOIN tbl_pm_php c2 ON "
			+ "a2.pm_oid = c2.pm_oid "
			+ "LEFT JOIN MV_GD_TRBLSH_INFO d2 ON "
			+ "a2.pm_oid = d2.PM_OBJ_KY ";

	/**
	 * Returns the links under ?3 to depth ?4, plus every link whose parent lies under ?1 within
	 * depth ?2, which reaches one level further. With ?1 = ?3 and ?2 = ?4 = 2, the second branch
	 * reaches grandchildren. Binding follows the parameter numbers, not their order in the text.
	 */
	public static final String SQL_MV_PM_DESCANDATS_RELATIONS = "SELECT distinct r.pm_oid, r.parent_oid FROM @REL_MVIEW@ r START "
			+ "WITH r.pm_oid = ?3 CONNECT BY PRIOR r.pm_oid = r.parent_oid "
			+ "AND LEVEL <= ?4 UNION SELECT distinct a.pm_oid, a.parent_oid FROM @REL_MVIEW@ a WHERE a.parent_oid in "
			+ "(SELECT r.pm_oid from  @REL_MVIEW@ r START WITH r.pm_oid = ?1 CONNECT BY PRIOR "
			+ "r.pm_oid = r.parent_oid AND LEVEL <= ?2)";

	public static final String SQL_MV_PM_NODES_RELATIONS = "SELECT r.pm_oid, r.parent_oid FROM @REL_MVIEW@ r "
			+ "WHERE r.parent_oid in (@OIDs@) OR r.pm_oid in (@OIDs@)";

	public static final String SQL_MV_PM_SEARCH = "SELECT a.pm_oid, a.pm_level, a.display_name, "
			+ "a.l6_web_release_date, a.l7_web_release_date, a.high_level_audience, "
			+ "a.platform_id, a.product_line_code, a.product_line_name, a.iso_language_code, a.iso_country_code, "
			+ "b.disc_level AS c_disc_level, d.DISCLOSE_LVL_KY AS d_disc_level FROM mv_pm_nodes "
			+ "a LEFT JOIN tbl_pm_php b ON a.pm_oid=b.pm_oid "
			+ "LEFT JOIN MV_GD_TRBLSH_INFO d ON a.pm_oid = D.PM_OBJ_KY "
			+ "INNER JOIN @REL_MVIEW@ b2 ON " + "b2.pm_oid = a.pm_oid "
			+ "WHERE CONTAINS (a.display_name, ?1, 5) > 0 AND @levelWhereClause@ ORDER BY NVL(score(5), 0) DESC";

	public static final String SQL_MV_CV_NODES = "SELECT DISTINCT CTRL_VCBLRY_NODE_KY, CTRL_VCBLRY_LVL_KY, DSPLY_NM, "
			+ "TAG_VALU_NM, MULTI_VALU_FG, ACT_FG, ISO_LANG_CD, ISO_CTRY_CD FROM MV_CTRL_VCBLRY_NODE ";

	/**
	 * Looks up SUPPORT_NAME_OID for the listed PRODUCT_NAME_OID values; SQL_PM_MARKETING_OIDS is
	 * the reverse lookup on the same view.
	 */
	public static final String SQL_PM_SUPPORT_OIDS = "SELECT DISTINCT SUPPORT_NAME_OID FROM MV_PM_RELPATH_MK WHERE "
			+ "PRODUCT_NAME_OID IN (@OIDs@)";

	public static final String SQL_PM_MARKETING_OIDS = "SELECT DISTINCT PRODUCT_NAME_OID FROM MV_PM_RELPATH_MK WHERE "
			+ "SUPPORT_NAME_OID IN (@OIDs@)";

	/**
	 * Has no score label and no ORDER BY, so oids come back in no set order, and only rows with
	 * language code 'en' are searched.
	 */
	public static final String SQL_MV_PM_OIDS = "SELECT a.pm_oid FROM mv_pm_nodes a WHERE " +
			"CONTAINS (a.display_name, ?1) > 0 AND a.iso_language_code = 'en' ";


	/**
	 * The single plain ? is passed to dbms_mview.refresh as the list of materialized views to
	 * refresh.
	 */
	public static final String SQL_MV_REFRESH = "call dbms_mview.refresh(?)";

	/**
	 * Has no column list, so the values fill the table columns in definition order: sequence key,
	 * first ?, sysdate, then the last two ?. A change to the table's columns breaks this insert.
	 */
	public static final String SQL_INSERT_VIEWED_DOC = "INSERT INTO tbl_ods_viewed VALUES (SEQ_ODS_VIEWED.nextval, ?, sysdate, ?, ?)";

	
	/**
	 * Clears the table with DELETE, so the removal belongs to the current transaction and rolls
	 * back together with later SQL_INSERT_GTS rows.
	 */
	public static final String SQL_GTS_TRUNCATE = "DELETE FROM GD_TRBLSH_INFO";
	
	public static final String SQL_INSERT_GTS= "INSERT INTO GD_TRBLSH_INFO VALUES (?, ?)";
 
	public static final String SQL_SELECT_TBL_PMCV_PARAMETERS_PROC_DISABLED = "select int_value from TBL_PMCV_PARAMETERS where param_name = 'PROC_DISABLED'";


	// PropertyNames
	public static final String PROP_NAME_ACTIVE_FLAG = "active_flag";
	/**
	 * Several of these keys share their value with a CV_NAME_ constant, but not all of them do
	 * (regions vs region, recommended_action vs recommended_actions), so the two sets are not
	 * interchangeable.
	 */
	public static final String PROP_NAME_TITLE = "full_title";
	public static final String PROP_NAME_DOC_TYPE = "document_type";
	public static final String PROP_NAME_DOC_TYPE_DETAIL = "document_type_details";
	public static final String PROP_NAME_DISCLOSURE_LEVEL = "disclosure_level";
	public static final String PROP_NAME_CREATION_DATE = "object_create_date";
	public static final String PROP_NAME_DESCRIPTION = "description";
	public static final String PROP_NAME_VERSION = "version_label";
	public static final String PROP_NAME_SEARCH_KEYWORDS = "search_keywords";
	public static final String PROP_NAME_COLLECTION_ID = "col_id";
	public static final String PROP_NAME_ORIGINAL_SYSTEM = "original_system";
	public static final String PROP_NAME_ORIGINAL_FILENAME = "original_file_name";
	public static final String PROP_NAME_ORIGINAL_DOCID = "original_docid";
	public static final String PROP_NAME_CONTENT_VERSION = "content_version";
	public static final String PROP_NAME_ORIGINAL_OWNER = "original_owner";
	public static final String PROP_NAME_ORIGINAL_AUTHOR = "authors";
	public static final String PROP_NAME_CONTENT_GROUPS = "content_groups";
	public static final String PROP_NAME_OWNER = "owner_name";
	public static final String PROP_NAME_PUBLICATION_PRIORITY = "publication_priority";
	public static final String PROP_NAME_REGIONS = "regions";
	public static final String PROP_NAME_VERSION_STATE = "document_status";
	public static final String PROP_NAME_ENTITLEMENT = "entitlement";
	public static final String PROP_NAME_MASTER_OBJECT_NAME = "master_object_name";
	public static final String PROP_NAME_CONTENT_UPDATE_DATE = "content_update_date";
	public static final String PROP_NAME_TOP_ISSUE_EXPIRY = "top_issue_expiry";
	public static final String PROP_NAME_CONTENT_TOPIC = "content_topic";
	public static final String PROP_NAME_CONTENT_TOPIC_DETAILS = "content_topic_details";
	public static final String PROP_NAME_ENVIRONMENTS = "environments";
	public static final String PROP_NAME_ENVIRONMENT_DETAILS = "environment_details";
	/**
	 * Has the same value as PROP_NAME_LOCALE further down, so both constants address one property.
	 */
	public static final String PROP_NAME_LANGUAGE_CODE = "locale";
	public static final String PROP_NAME_MAIN_COMPONENT = "main_component";
	public static final String PROP_NAME_MAIN_COMPONENT_DETAILS = "main_component_details";
	public static final String PROP_NAME_MINOR_COMPONENT1 = "minor_component1";
	public static final String PROP_NAME_MINOR_COMPONENT1_DETAILS = "minor_component1_details";
	public static final String PROP_NAME_MINOR_COMPONENT2 = "minor_component2";
	public static final String PROP_NAME_MINOR_COMPONENT2_DETAILS = "minor_component2_details";
	public static final String PROP_NAME_PRODUCT_FUNCTION = "product_function";
	public static final String PROP_NAME_PRODUCT_FUNCTION_DETAILS = "product_function_details";
	public static final String PROP_NAME_SYMPTOM = "symptom";
	public static final String PROP_NAME_SYMPTOM_DETAILS = "symptom_details";
	public static final String PROP_NAME_SOFTWARE_TOPIC = "software_topic";
	public static final String PROP_NAME_USER_TASK = "user_task";
	public static final String PROP_NAME_USER_TASK_DETAILS = "user_task_details";
	public static final String PROP_NAME_ACTION_REQUIRED = "action_required";
	public static final String PROP_NAME_IA_IDENTIFIER = "ia_identifier";
	public static final String PROP_NAME_RECOMMENDED_ACTION = "recommended_action";
	public static final String PROP_NAME_FULL_TITLES = "full_titles";
	public static final String PROP_NAME_FUTURE_DISCLOSURE_LEVEL = "future_disclosure_level";
	public static final String PROP_NAME_FUTURE_DISCLOSURE_DATE = "future_disclosure_date";
	public static final String PROP_NAME_PHP_NAVIGATION = "php_navigation";
	public static final String PROP_NAME_PHP_NAVIGATION_DETAIL = "php_navigation_detail";
	public static final String PROP_NAME_TOP_ISSUE_EXPIRY_DATE = "top_issue_expiry_date";
	public static final String PROP_NAME_PROPERTY_UPDATE_DATE = "property_update_date";
	public static final String PROP_NAME_REVIEW_DATE = "review_date";
	public static final String PROP_NAME_WORKFLOW_STATE = "workflow_state";
	public static final String PROP_NAME_CONTENT_VERSION_DATE = "content_version_date";
	public static final String PROP_NAME_PRODUCT_DIVISION = "product_division";
	public static final String PROP_NAME_PRODUCT_CATEGORY = "product_category";
	public static final String PROP_NAME_CONTACTS = "contacts";
	public static final String PROP_NAME_ISSUE_NUMBERS = "issue_numbers";
	public static final String PROP_NAME_ISSUE_STATUS = "issue_status";
	public static final String PROP_NAME_MANUL_ACTION = "manual_action";
	public static final String PROP_NAME_SERVICE_PROGRAM = "service_program";
	public static final String PROP_NAME_EFFECTIVITY_DATE = "effectivity_date";
	public static final String PROP_NAME_ACTION_START_DATE = "action_start_date";
	public static final String PROP_NAME_ACTION_EXPIRY_DATE = "action_expiry_date";
	public static final String PROP_NAME_ACTION_OBJECTIVE = "action_objective";
	public static final String PROP_NAME_SERVICE_TYPE = "service_type";
	public static final String PROP_NAME_PARTS_COST = "parts_cost";
	public static final String PROP_NAME_LABOR_COST = "labor_cost";
	public static final String PROP_NAME_TRAVEL_COST = "travel_cost";
	public static final String PROP_NAME_MATERIAL_COST_PER_UNIT = "material_cost_per_unit";
	public static final String PROP_NAME_LABOR_RATE_PER_HOUR = "labor_rate_per_hour";
	public static final String PROP_NAME_LABOR_HOURS_PAID = "labor_hours_paid";
	public static final String PROP_NAME_LABOR_MINUTES_PAID = "labor_minutes_paid";
	public static final String PROP_NAME_COST_PER_UNIT = "cost_per_unit";
	public static final String PROP_NAME_COST_PER_ISSUE = "cost_per_issue";
	public static final String PROP_NAME_PARTS_STRATEGY = "parts_strategy";
	public static final String PROP_NAME_ACCOUNT_CODE = "account_code";

	// Control Vocabulary Node names
	public static final String CV_NAME_CONTENT_GROUPS 			= "content_groups";
	/**
	 * CV_NAME_LANGUAGE is language, while the matching document property key is locale.
	 */
	public static final String CV_NAME_CONTENT_TOPIC 			= "content_topic";
	public static final String CV_NAME_DISCLOSURE_LEVEL 		= "disclosure_level";
	public static final String CV_NAME_DOCUMENT_TYPE 			= "document_type";
	public static final String CV_NAME_ENTITLEMENT 				= "entitlement";
	public static final String CV_NAME_ENVIRONMENTS 			= "environments";
	public static final String CV_NAME_FUTURE_DISCLOSURE_LEVEL 	= "future_disclosure_level";
	public static final String CV_NAME_LANGUAGE 				= "language";
	public static final String CV_NAME_ORIGINAL_SYSTEM 			= "original_system";
	public static final String CV_NAME_PHP_NAVIGATION 			= "php_navigation";
	public static final String CV_NAME_PHP_NAVIGATION_DETAIL 	= "php_navigation_detail";
	public static final String CV_NAME_PHP_REFERENCE_MATERIAL 	= "php_reference_material";
	public static final String CV_NAME_PHP_RESOURCE_CATALOGUE 	= "php_resource_catalogue";
	public static final String CV_NAME_PRODUCT_FUNCTION 		= "product_function";
	public static final String CV_NAME_PUBLICATION_PRIORITY 	= "publication_priority";
	public static final String CV_NAME_RECOMMENDED_ACTIONS 		= "recommended_actions";
	public static final String CV_NAME_REGION 					= "region";
	public static final String CV_NAME_SOFTARE_TOPIC 			= "software_topic";
	public static final String CV_NAME_SYMPTOM 					= "symptom";
	public static final String CV_NAME_USER_TASK 				= "user_task";
	public static final String CV_NAME_VERSION_STATE 			= "document_status";
	
	public static final int PROP_ID_DISCLOSURE_LEVEL = 3;
	public static final int PROP_ID_DOCUMENT_TYPE_DETAILS = 1106;
	
	public static final String PROP_NAME_FAQ_REGIONS 	= "faq_regions";
	public static final String PROP_NAME_FAQ_PRODUCTS 	= "faq_products";
	public static final String PROP_NAME_LOCALE	 		= "locale";	

	

}

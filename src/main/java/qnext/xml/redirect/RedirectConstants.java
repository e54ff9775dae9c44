/*
 * Collects shared constants: retry limits, two list keys, dotted names for system, user,
 * action-outcome and query entries, durations in milliseconds, batch and page sizes, user field
 * names and three numeric levels. Nothing here reads or combines them, and no constant is derived
 * from another. As compile-time constants they are copied into the classes that use them, so
 * changing one needs those classes recompiled.
 */
package qnext.xml.redirect;

public class RedirectConstants {
    /**
     * RETRY_LIMIT and DEFAULT_RETRY_LIMIT are separate literals that happen to be equal, so
     * changing one leaves the other at 1000.
     */
    public static final int RETRY_LIMIT = 1000;
    public static final int DEFAULT_RETRY_LIMIT = 1000;
    /**
     * These two keys are upper-case words with no dots, unlike the dotted names that follow.
     */
    public static final String URL_LIST_KEY = "URLLIST";
    public static final String OEM_VERSION_LIST_KEY = "OEMVERLIST";
    /**
     * Every dotted name in this class starts with the text of REDIRECT_BASE and a dot, but as
     * written-out literals, so changing REDIRECT_BASE would not change them.
     */
    public static final String TASK_OWNERSHIP_URL = "redirect.system.task_ownership";
    public static final String CONFIG_URL = "redirect.system.config";
    public static final String LOCAL_STAT_LOGGER_URL = "redirect.system.local_stat_logger";
    public static final String STAT_QUERY_URL = "redirect.system.stat_query";
    public static final String LOCAL_STAT_QUERY_URL = "redirect.system.local_stat_query";
    public static final String EMAIL_SENDER_URL = "redirect.system.email_sender";  
    public static final String DOWNLOAD_MONITOR_URL = "redirect.system.download_monitor";
    public static final String CLIENT_CRASH_MONITOR_URL = "redirect.system.client_crash_monitor";
    public static final String DNS_MONITOR_URL = "redirect.system.dns_monitor";
    public static final String USER_URL_LIST_URL = "redirect.user.url_list";
    public static final String USER_OEM_VERSION_LIST_URL = "redirect.user.oem_version_list";
    public static final String USER_CRC_BLOCK_URL = "redirect.user.crc_block";
    public static final String USER_CREATE_ACCOUNT_URL = "redirect.user.create_account";
    public static final String USER_LOGIN_ACCOUNT_URL = "redirect.user.login_account"; 
    public static final String USER_SET_DETAILS_URL = "redirect.user.set_user_details";
    public static final String USER_STOCK_MESSAGE_URL = "redirect.user.stock_message"; 
    public static final String USER_WEBMAIL_CONTACTS_URL = "redirect.user.webmail_contacts";   
    public static final String USER_LOGOUT_ACCOUNT_URL = "redirect.user.logout_account";
    public static final String USER_REDIRECT_URL = "redirect.user.user_redirect";  
    public static final String USER_VALIDATE_URL = "redirect.user.user_validate";
    public static final String USER_PROXY_TEST_URL = "redirect.user.proxy_test"; 
    public static final String USER_PROXY_SET_URL = "redirect.user.proxy_set";
    public static final String USER_GET_NAMES_URL = "redirect.user.get_user_names";
    public static final String USER_SEARCH_URL = "redirect.user.search_users";
    public static final String USER_SEND_FEEDBACK_URL = "redirect.user.send_feedback";
    public static final String USER_WEB_SESSION_VALIDATE_URL = "redirect.user.web_session_validate";
    public static final String USER_GET_VALUES_URL = "redirect.user.get_user_values";
    public static final String USER_SET_VALUES_URL = "redirect.user.set_user_values";
    public static final String USER_GET_PROXIES_URL = "redirect.user.get_proxies";

    public static final String REDIRECT_BASE = "redirect";
  
    /**
     * Durations are int milliseconds: 10*60*1000 = 600000 here, 3600000 for an hour and 300000 for
     * five minutes. An int tops out at 2147483647, about 24.8 days, so ONE_HOUR_MS times 1000 in
     * int arithmetic would wrap, and such products need a long operand first.
     */
    public static final int TEN_MINUTES_MS = 10 * 60 * 1000;
    public static final int DEFAULT_BATCH_SIZE = 100;
    /**
     * 2000, twenty times DEFAULT_BATCH_SIZE.
     */
    public static final int BATCH_SIZE_2000 = 2000;
    public static final int DEFAULT_PAGE_SIZE = 100;
    /**
     * Written as a plain number, equal to 60 * 60 * 1000.
     */
    public static final int ONE_HOUR_MS = 3600000;    
    public static final int FIVE_MINUTES_MS = 5 * 60 * 1000;
    
    public static final String ACTION_SUCCESS = "redirect.action_exec.success";
    public static final String ACTION_BUSINESS_EXCEPTION = "redirect.action_exec.business_exception";
    /**
     * Unlike its three neighbours this value has a dot, not an underscore, before exception, so
     * code matching these strings must use the exact text.
     */
    public static final String ACTION_INFRA_EXCEPTION = "redirect.action_exec.infra.exception";
    public static final String ACTION_GENERAL_EXCEPTION = "redirect.action_exec.general_exception";
    
    public static final String QUERY_URL_COUNT = "redirect.query.url_count"; 
    public static final String QUERY_ONLINE_USERS = "redirect.query.online_users"; 
    public static final String QUERY_ACTIVE_MONTHLY = "redirect.query.active_monthly"; 
    public static final String QUERY_ACTIVE_TWO_WEEK = "redirect.query.active_twoweek"; 
    public static final String QUERY_RED_USERS = "redirect.query.red_users";
    public static final String QUERY_YELLOW_USERS = "redirect.query.yellow_users";
    public static final String QUERY_DARK_GREEN_USERS = "redirect.query.dark_green_users";
    public static final String QUERY_LIGHT_GREEN_USERS = "redirect.query.light_green_users";
    /**
     * This query name has an extra local segment, four dot-separated parts instead of three.
     */
    public static final String QUERY_LOCAL_ONLINE_USERS = "redirect.query.local.online_users";
    
    
    /**
     * Field names are lower case with words run together, such as postalcode and homephone, so
     * lookups by these keys must match that spelling exactly.
     */
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_FIRSTNAME = "firstname";
    public static final String FIELD_LASTNAME = "lastname";
    public static final String FIELD_MIDDLENAME = "middlename";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_BIRTHDATE = "birthdate";
    public static final String FIELD_COUNTRY = "country";
    public static final String FIELD_CITY = "city";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_POSTAL_CODE = "postalcode";
    public static final String FIELD_HOME_PHONE = "homephone";
    public static final String FIELD_BUS_PHONE = "busphone";
    public static final String FIELD_CELL_PHONE = "cellphone";
    public static final String FIELD_FAX = "fax";
    public static final String FIELD_SHARE_EMAIL = "shareemail";
    
    /**
     * The value is the same text as the constant's name.
     */
    public static final String CONNECT_IN_FULL = "CONNECT_IN_FULL";
    
    /**
     * Three levels numbered 1 to 3 in order.
     */
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
}

/*
 * Holds the integer codes and one size list that the lehuo module stores in its table columns and
 * compares against. As interface fields, each is implicitly public, static and final, and classes
 * read them by name or by implementing the interface. Many groups reuse the same small numbers, so
 * a value has meaning only together with its group.
 */
package org.jeecg.modules.lehuo.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Codes of the lehuo module (statuses, types and rule flags stored in its tables).
 */
public interface LehuoConstant {

    /** Who may watch a game's live score. */
    Integer AUTH_TYPE_PUBLIC = 1;
    Integer AUTH_TYPE_FRIENDS = 2;
    Integer AUTH_TYPE_TEAMANDFRIENDS = 3;

    Integer CADDIE_AUTH_YES = 1;
    Integer USER_TYPE_CADDIE = 2;

    /**
     * The list is unmodifiable and ordered from smallest to largest size, so add or set calls
     * throw UnsupportedOperationException.
     */
    List<String> CLOTHES_SIZE_LIST = Collections.unmodifiableList(Arrays.asList("S", "M", "L", "XL", "XXL", "XXXL"));

    Integer COURSE_STATUS_Normal = 1;
    Integer HOLE_STATUS_Normal = 1;

    /** Finance subject and item direction. */
    Integer FINANCE_IN = 1;
    Integer FINANCE_OUT = 2;

    /**
     * Game statuses run from 0 to 4, starting with waiting to start and ending with timed out; the
     * not-yet-started state is 0 here, unlike the 1-based course and team codes.
     */
    Integer GAME_STATUS_WAITSTART = 0;
    Integer GAME_STATUS_GOING = 1;
    Integer GAME_STATUS_OVER = 2;
    Integer GAME_STATUS_CANCELED = 3;
    Integer GAME_STATUS_TIMEOUT = 4;

    Integer MATCH_GROUP_STATUS_NOTSTART = 0;
    Integer MATCH_GROUP_STATUS_GOING = 1;
    Integer MATCH_GROUP_STATUS_OVER = 2;
    Integer MATCH_GROUP_STATUS_CANCEL = 3;

    Integer MATCH_LIVE_TYPE_PUBLIC = 1;

    /**
     * These fields are Integer objects, so compare codes with equals. Using == on boxed values
     * above 127, such as 20201, compares references and can be false for equal numbers.
     */
    Integer MATCH_RULE_20201 = 20201;
    Integer MATCH_RULE_20202 = 20202;

    /**
     * Match statuses run from 0 to 5, from request to canceled, with scored (4) coming after over
     * (3).
     */
    Integer MATCH_STATUS_REQUEST = 0;
    Integer MATCH_STATUS_PLAN = 1;
    Integer MATCH_STATUS_GOING = 2;
    Integer MATCH_STATUS_OVER = 3;
    Integer MATCH_STATUS_SCORED = 4;
    Integer MATCH_STATUS_CANCELED = 5;

    /** Match type codes (lehuo_match_type.code). */
    Integer MATCH_TYPE_101 = 101;
    Integer MATCH_TYPE_103 = 103;
    Integer MATCH_TYPE_201 = 201;
    Integer MATCH_TYPE_202 = 202;
    Integer MATCH_TYPE_203 = 203;
    Integer MATCH_TYPE_301 = 301;

    Integer MATCH_USER_JOIN_TYPE_ADD = 1;
    Integer MATCH_USER_JOIN_TYPE_REQUEST = 2;
    Integer MATCH_USER_JOIN_TYPE_GROUP = 3;
    Integer MATCH_USER_JOIN_TYPE_SQUAD = 4;

    Integer MATCH_USER_STATUS_REQUEST = 0;
    Integer MATCH_USER_STATUS_NORMAL = 1;

    Integer MATCH_WHOIS_PUBLIC = 1;
    Integer MATCH_WHOIS_TEAM = 2;

    Integer PARTY_STATUS_ENROLL = 1;

    Integer PK_GROUP_METHOD_FIXED = 1;
    Integer PK_GROUP_METHOD_RANK = 2;

    Integer PK_RULE0_FLAG_HANGZHOU = 1;
    Integer PK_RULE1_FLAG_EQUAL_HOLE_PASSED = 1;
    Integer PK_RULE1_FLAG_EQUAL_HOLE_NOT_PASSED = 2;
    Integer PK_RULE1_KICK_YES = 1;
    Integer PK_RULE4_FLAG_EQUAL_HOLE_DOUBLE = 1;
    Integer PK_RULE4_FLAG_EQUAL_HOLE_DOUBLE_BUT_NOT_BIRD = 2;
    Integer PK_RULE5_FLAG_TRUE = 1;
    /**
     * The other PK rule flags start at 1, but this pair uses 0 for false and 1 for true.
     */
    Integer PK_RULE5_DOUBLE_PAR_FLAG_FALSE = 0;
    Integer PK_RULE5_DOUBLE_PAR_FLAG_TRUE = 1;

    /** How a pk template scores. */
    Integer PK_RULE_SCORE_TYPE_HOLE = 1;
    Integer PK_RULE_SCORE_TYPE_STROKE = 2;
    Integer PK_RULE_SCORE_TYPE_HOLE_AND_STROKE = 3;
    Integer PK_RULE_SCORE_TYPE_1V23_HIGHEST = 4;
    Integer PK_RULE_SCORE_TYPE_1V23_AVERAGE = 5;
    Integer PK_RULE_SCORE_TYPE_1V23_LAS = 6;
    Integer PK_RULE_SCORE_TYPE_2V2_LAS = 7;
    Integer PK_RULE_SCORE_TYPE_8421 = 8;
    Integer PK_RULE_SCORE_TYPE_GRAB_HOLE = 9;

    Integer PK_SCORE_TYPE_HOLE = 1;
    Integer PK_SCORE_TYPE_STROKE = 2;

    Integer RULE_COURSE = 1;

    Integer TEAM_STATUS_NORMAL = 1;
    Integer TEAM_GROUP_STATUS_NORMAL = 1;
    Integer TEAM_JOIN_IMMEDIATELY = 1;

    Integer TEAM_USER_REQUEST_STATUS_WAITACCEPT = 0;
    Integer TEAM_USER_REQUEST_STATUS_AGREED = 1;
    Integer TEAM_USER_REQUEST_STATUS_REJECTED = 2;

    Integer TEAM_USER_STATUS_NORMAL = 1;
    Integer TEAM_USER_STATUS_QUIT = 2;

    /**
     * Team member roles run from 1 to 5, from leader down to plain member.
     */
    Integer TEAM_USER_TYPE_Leader = 1;
    Integer TEAM_USER_TYPE_LeaderCaptain = 2;
    Integer TEAM_USER_TYPE_MANAGER_AND_ASSIST = 3;
    Integer TEAM_USER_TYPE_ASSIST = 4;
    Integer TEAM_USER_TYPE_MEMBER = 5;
}

package org.jeecg.common.constant;

/**
 * Constants shared by the parts: answer codes, yes/no and delete flags, and the fixed values of
 * the parts' own types.
 */
public interface CommonConstant {

    /** Answer codes. */
    Integer SC_OK_200 = 200;
    Integer SC_INTERNAL_SERVER_ERROR_500 = 500;
    Integer SC_INTERNAL_NOT_FOUND_404 = 404;
    /** No right to the action. */
    Integer SC_JEECG_NO_AUTHZ = 510;

    Integer YES = 1;
    Integer NO = 0;

    /** Delete flags: 0 normal, 1 deleted. */
    Integer DEL_FLAG_0 = 0;
    Integer DEL_FLAG_1 = 1;

    Integer STATUS_0_INT = 0;
    Integer STATUS_1_INT = 1;

    /** User status: 1 normal, 2 frozen. */
    Integer USER_UNFREEZE = 1;
    Integer USER_FREEZE = 2;

    /** Sex: 1 male, 2 female. */
    Integer SEX_FEMALE = 2;

    /** Synchronise the user to the workflow engine. */
    String ACT_SYNC_1 = "1";

    Integer HAS_READ_FLAG = 1;

    /** The default tenant. */
    Integer TENANT_ID_DEFAULT_VALUE = 0;

    /** Days that an uploaded object's signed link stays valid. */
    Integer UPLOAD_EFFECTIVE_DAYS = 1;

    /** A sub-form of a form design. */
    Integer DESIGN_FORM_TYPE_SUB = 2;

    Integer USER_LEVEL_1 = 1;

    /** Birthday calendars: 1 solar, 2 lunar. */
    Integer CALENDAR_SOLAR = 1;
    Integer CALENDAR_FARMER = 2;

    /** Scenic channels: the Integer channel of a scenic spot and the type of a tourist record (codes inferred). */
    Integer SCENIC_TYPE_SCENIC = 1;
    Integer SCENIC_TYPE_CAMP = 2;
    Integer SCENIC_TYPE_LINE_BIKE = 3;
    Integer SCENIC_TYPE_LINE_CAR = 4;
    /** A scenic content or guide that is a location. */
    Integer SCENIC_CONTENT_TYPE_LOCATION = 2;

    /** Kinds of show. */
    Integer MOVIE_FLAG_MOVIE = 1;
    Integer MOVIE_FLAG_DIANSHIJU = 2;
    Integer MOVIE_FLAG_YANCHANGHUI = 3;
    Integer MOVIE_FLAG_YINYUEJIE = 4;
    Integer MOVIE_FLAG_TUOKOUXIU = 5;
    Integer MOVIE_FLAG_HUAJU = 6;
    Integer MOVIE_FLAG_YINYUEJU = 7;
    Integer MOVIE_FLAG_XIANGSHENG = 8;
    Integer MOVIE_FLAG_XIQU = 9;

    /** Show status: not started, running, coming soon. */
    Integer MOVIE_STATUS_NOTSTART = 0;
    Integer MOVIE_STATUS_GOING = 1;
    Integer MOVIE_STATUS_WILL = 2;

    /** A player (cast member) of a show. */
    Integer MOVIE_TYPE_PLAYER = 1;
}

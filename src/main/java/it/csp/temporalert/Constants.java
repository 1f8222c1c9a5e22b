/*
 * Gathers the app's fixed values as static fields, so screens, services and parsers share the same
 * request codes, bundle and JSON keys, radar bounds, time steps and intervals. It has no methods
 * and no state beyond these fields. Most are compile-time constants, which Java copies into each
 * class that reads them, so changing one means rebuilding those classes. Several groups are
 * parallel tables whose order matters, such as the time values and their result labels, and they
 * must be edited together.
 */
package it.csp.temporalert;

/**
 * This class is used to set all the application Constants.
 *
 */
public class Constants {
    public static final int HTTP_OK_CODE=200;

    public static final String DEBUG_TAG = "StormTest.Tag.Debug";
    public static final boolean DEBUG=false;

    public static final String FIRST_LAUNCH="StormTest.first_launch";
    /**
     * Activity request codes: the values 0 to 8 across this group are all distinct, so a returned
     * result can be matched to the screen that produced it by code alone; a new code should take a
     * value not already used.
     */
    public static final int FIRST_LAUNCH_REQUEST=0;
    public static final int LOCATIONS_MANAGER_REQUEST=2;

    public static final int RAPID_SETTINGS_REQUEST=1;
    public static final int SET_NEW_LOCATION_REQUEST=3;
    public static final int SETTINGS_REQUEST=5;
    public static final int LOCATION_MODIFY_REQUEST=4;
    public static final int SELECT_NEW_LOCATION_REQUEST=6;
    public static final int SELECT_NEW_LOCATION_ON_MAP_REQUEST=7;
    public static final int TUTORIAL_REQUEST=8;

    /**
     * Ordered choices 1 to 3 for when an area's radius is drawn; none of them uses 0.
     */
    public static final int SHOW_AREA_RADIUS_NEVER=1;
    public static final int SHOW_AREA_RADIUS_ON_TOUCH=2;
    public static final int SHOW_AREA_RADIUS_ALWAYS=3;

    public static final String EXTRA_AREA_TO_MODIFY="area_to_modify";
    public static final String EXTRA_ID_AREA_TO_DELETE="id_area_to_delete";

    public static final String STATE_WIZARD_BUTTON_VISIBILITY="wizard_button_visibility";
    public static final String STATE_SELECTED_NAVIGATION_ITEM="selected_navigation_item";
    public static final String STATE_SELECTED_TIME_POSITION="selected_time_position";

    public static final int DEFAULT_RADIUS=10;
    public static final String NO_NAME="nome_non_inserito";
    public static final String NO_ADDRESS="indirizzo_non_presente";
    public static final String NO_STRING="X0X0";
    public static final int AREA_RADIUS_PADDING_PERCENT=10;
    public static final long RADAR_RADIUS=1;

    public static final boolean ACTIVE = true;
    public static final boolean NO_ACTIVE = false;
    public static final boolean FORECAST_YES = true;
    public static final boolean FORECAST_NO = false;
    public static final boolean CONTENT_YES = true;
    public static final boolean CONTENT_NO = false;

    /**
     * In milliseconds: 60 * 1000 * 29 = 1,740,000, which is 29 minutes.
     */
    public static final int MIN_INTERVAL_BETWEEN_NOTIFICATIONS=(60*1000*29);

    // final parameter intensities
    public static final String LOW_INTENSITY = "low";
    public static final String MEDIUM_INTENSITY = "medium";
    public static final String HIGH_INTENSITY = "high";
    public static final String UNDEFINED_INTENSITY = "undefined";
    public static final int DRAW=1;
    public static final int REMOVE=0;

    public static final String RESET_COUNTS="reset";

    // Area info array labels
    public static final String AREA_BUNDLE_TAG="StormTest.Tag.AreaList.Bundle";
    /**
     * Indexes into an area's settings: name at 0, radius at 1 and notifications at 2; two of the
     * declarations share this line.
     */
    public static final int AREA_NAME_SETTING_ID=0; public static final int AREA_RADIUS_SETTING_ID=1;
    public static final int AREA_NOTIFICATIONS_SETTING_ID=2;

    //UI
    public static final double NO_DOUBLE=9999.9999;    // a Longitude of 9999.9999 is not a valid coordinated.
    public static final int DEFAULT_ZOOM_LEVEL=13;
    public static final int DEFAULT_ZOOM_LEVEL_DURING_ANIMATION=10;
    public static int MAX_MESSAGE_LENGTH_IN_LIST=64;
    public static final int ANIMATION_INTERVAL_NORMAL=1000;

    //radar parameters
    public static final float RADAR_CENTER_LAT=44.809290F;
    public static final float RADAR_CENTER_LNG=8.663035F;
    /**
     * The overlay box below has the radar center as its exact midpoint: (46.62782 + 42.99076) / 2
     * = 44.80929 and (6.05295 + 11.27312) / 2 = 8.663035. Moving a bound without moving the center
     * breaks that match.
     */
    public static final float RADAR_OVERLAY_NORTH=46.62782F;
    public static final float RADAR_OVERLAY_WEST=6.05295F;
    public static final float RADAR_OVERLAY_SOUTH=42.99076F;
    public static final float RADAR_OVERLAY_EAST=11.27312F;

    public static final String ID_RESULT_ARRAY_LABEL ="id";
    public static final String INTENSITY_RESULT_ARRAY_LABEL ="intensity";
    public static final String TYPE_RESULT_ARRAY_LABEL ="type";
    public static final String IDS_RESULT_FORECAST_ARRAY_LABEL ="ids";
    public static final String TIME_RESULT_FORECAST_ARRAY_LABEL ="time";
    public static final String RESULT_FORECAST_ARRAY_LABEL ="forecast";
    public static final String RESULT_HISTORY_ARRAY_LABEL="history";

    /**
     * These are 0 and 1, unlike Android's Activity.RESULT_OK, which is -1, so the two sets must
     * not be mixed.
     */
    public static final int RESULT_OK=0;
    public static final int RESULT_ERROR=1;

    /**
     * Pairs by index with FORECAST_TIME_VALUES_ARRAY: cells30 goes with 30 and cells60 with 60.
     */
    public static final String[] FORECAST_RESULT_ARRAY_LABELS = new String[] {"cells30", "cells60"};
    /**
     * Pairs by index with HISTORY_TIME_VALUES_ARRAY: cells0 goes with 0, cells15 with 15, and so
     * on up to cells60 with 60. Reordering one array without the other pairs labels with the wrong
     * times.
     */
    public static final String[] HISTORY_RESULT_ARRAY_LABELS = new String[] {"cells0", "cells15", "cells30", "cells45", "cells60"};
    public static final int CELL_TYPE_OBSERVED=0;
    public static final int CELL_TYPE_FORECAST=1;

    public static final String URL_GCM_SERVER="http://demo.maker.example/StormGCM/";
    public static final String URL_ARPA="http://www.agency.example/";
    public static final String URL_CSP="http://www.maker.example/";
    public static final String BUILD_FLAVOR_PRO="pro";
    public static final String BUILD_FLAVOR_STD="std";
    public static final String BUILD_FLAVOR_CURRENT=BUILD_FLAVOR_STD;
    public static final String ADVANCED_SETTINGS_PASSWORD="YOUR_ADVANCED_SETTINGS_PASSWORD";

    public static final float STROKE_WIDTH=4F;
    /**
     * Z values rise with intensity, from 0 for low to 2 for high.
     */
    public static final float LOW_INTENSITY_Z_INDEX=0F;
    public static final float MEDIUM_INTENSITY_Z_INDEX=1F;
    public static final float HIGH_INTENSITY_Z_INDEX=2F;

    // Radar request parameters
    public static final int TIME_00_MINUTES_VALUE=0;
    /**
     * Each history offset is the previous one plus TIME_BASE_INTERVAL, which gives 0, 15, 30, 45
     * and 60 minutes.
     */
    public static final int TIME_15_MINUTES_VALUE=15;
    public static final int TIME_30_MINUTES_VALUE=30;
    public static final int TIME_45_MINUTES_VALUE=45;
    public static final int TIME_60_MINUTES_VALUE=60;
    public static final int TIME_BASE_INTERVAL=15;
    /**
     * The default selection is the 60-minute value.
     */
    public static final int TIME_DEFAULT=TIME_60_MINUTES_VALUE;
    public static final int[] HISTORY_TIME_VALUES_ARRAY = new int[] {TIME_00_MINUTES_VALUE,TIME_15_MINUTES_VALUE,TIME_30_MINUTES_VALUE,TIME_45_MINUTES_VALUE,TIME_60_MINUTES_VALUE};
    public static final int[] FORECAST_TIME_VALUES_ARRAY = new int[] {TIME_30_MINUTES_VALUE,TIME_60_MINUTES_VALUE};

    public static final String TIME_NOW_LABEL="Adesso";
    public static final String TIME_15_MINUTES_LABEL="15 Minuti";
    public static final String TIME_30_MINUTES_LABEL="30 Minuti";
    public static final String TIME_45_MINUTES_LABEL="45 Minuti";
    public static final String TIME_60_MINUTES_LABEL="1 Ora";

    /**
     * Seven time positions, the same count as the indexes 0 to 6 below; the start moment, 4, is
     * the same index as TIME_00_MINUTES_HISTORY_INDEX.
     */
    public static final int TIME_SELECTOR_MAX=7;
    public static final int TIME_SELECTOR_START_MOMENT=4;

    public static final int START_TIME=0;
    public static final int END_TIME=1;

    // Task Id

    public static final int GET_CELLS_LIST=1;
    /**
     * Task ids run from 1 to 8, and each GET_x_AND_DRAW_IT is one above its GET_x, for example
     * GET_POLYGON 2 and GET_POLYGON_AND_DRAW_IT 3.
     */
    public static final int GET_POLYGON=2;
    public static final int GET_POLYGON_AND_DRAW_IT=3;
    public static final int GET_MULTIPOLYGON=4;
    public static final int GET_MULTIPOLYGON_AND_DRAW_IT=5;
    public static final int GET_ALL_DATA_MERGED=6;
    public static final int GET_ALL_DATA_MERGED_AND_DRAW_IT=7;
    public static final int GET_CELLS_COUNT=8;

    /**
     * Filter levels rise with intensity, from 1 for low to 3 for high.
     */
    public static final int NOTIFICATION_FILTER_LOW_INTENSITY =1;
    public static final int NOTIFICATION_FILTER_MEDIUM_INTENSITY =2;
    public static final int NOTIFICATION_FILTER_HIGH_INTENSITY =3;

    // Notification messages booleans
    public static final int NOTIFICATION_NO =0;
    public static final int NOTIFICATION_YES =1;

    //HTTP PARAMETERS

    public static final int CONNECTION_TIMEOUT = 15000;
    /**
     * The connect timeout above is 15,000 ms, or 15 s; this read timeout is 10 s.
     */
    public static final int READ_TIMEOUT = 10000;
    public static final String HTTP_METHOD = "GET";

    // JSON labels

    public static final String COORDINATES_JSON_KEY="coordinates";
    public static final String FORECAST_JSON_KEY ="forecast";
    /**
     * Forecast sits at position 3 and history at 2; a JSON key and its position must change
     * together.
     */
    public static final int FORECAST_JSON_POSITION=3;
    public static final String HISTORY_JSON_KEY="history";
    public static final int HISTORY_JSON_POSITION=2;

    //Test indexes
    public static final int TIME_45_MINUTES_HISTORY_INDEX=1;
    /**
     * Indexes run from oldest to newest: 60 minutes of history at 0, 45 at 1, 30 at 2, 15 at 3 and
     * now at 4, then the 30-minute forecast at 5 and the 60-minute forecast at 6.
     */
    public static final int TIME_30_MINUTES_HISTORY_INDEX=2;
    public static final int TIME_15_MINUTES_HISTORY_INDEX=3;
    public static final int TIME_00_MINUTES_HISTORY_INDEX=4;
    public static final int TIME_30_MINUTES_FORECAST_INDEX=5;
    public static final int TIME_60_MINUTES_HISTORY_INDEX=0;
    public static final int TIME_60_MINUTES_FORECAST_INDEX=6;

    /**
     * Slots in a result array: HTTP code at 0, action at 1, content flag at 2 and content at 3.
     */
    public static final int HTTP_CODE_RESULT_ARRAY_POSITION=0;
    public static final int ACTION_RESULT_ARRAY_POSITION=1;
    public static final int CONTENT_FLAG_RESULT_ARRAY_POSITION=2;
    public static final int CONTENT_RESULT_ARRAY_POSITION=3;

    public static final String STATE_CURRENT_AREA="current_area";
    public static final String STATE_CURRENT_AREA_POLYGON_LIST="current_area_polygon_list";

    // GCM params
    public static final String PROJECT_ID="YOUR_GCM_PROJECT_ID";
    /**
     * 9000 lies outside the 0 to 8 range of the request codes above, so it cannot collide with
     * them.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST  = 9000;
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_GCM_REG_ID = "registration_id";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String SELECT_KEY = "select_key";



    // auto update service

    public final static int MINIMUM_UPDATE_INTERVAL_IN_MILLISECONDS =60000;
    /**
     * 300,000 ms, five times the 60,000 ms minimum.
     */
    public final static int AUTO_UPDATE_INTERVAL_IN_MILLISECONDS =300000;

    public final static int MINIMUM_UPDATE_INTERVAL_IN_SECONDS=30;
    /**
     * 60,000 / (60 * 1000) = 1 minute; integer division would drop any remainder below a full
     * minute.
     */
    public final static int MINIMUM_UPDATE_INTERVAL_IN_MINUTES=(MINIMUM_UPDATE_INTERVAL_IN_MILLISECONDS/(60*1000));

    /**
     * Integer division of the millisecond value; 300,000 / 60,000 = 5 minutes.
     */
    public final static int DEFAULT_AUTO_UPDATE_INTERVAL_IN_MINUTES=AUTO_UPDATE_INTERVAL_IN_MILLISECONDS/(60*1000);


    /**
     * Equals the smallest radius choice, RADIUS_5_KM.
     */
    public final static int MINIMUM_RADIUS=5;

    /**
     * Radius choices in km, paired with ids 0 to 3 in rising order; DEFAULT_RADIUS, 10, matches
     * RADIUS_10_KM, whose id is 1.
     */
    public final static int RADIUS_5_KM=5;          public final static int RADIUS_5_KM_ID=0;
    public final static int RADIUS_10_KM=10;        public final static int RADIUS_10_KM_ID=1;
    public final static int RADIUS_20_KM=20;        public final static int RADIUS_20_KM_ID=2;
    public final static int RADIUS_50_KM=50;        public final static int RADIUS_50_KM_ID=3;


}

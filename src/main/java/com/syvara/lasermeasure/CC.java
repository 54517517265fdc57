/*
 * Holds the app-wide constants: the debug flag `D` that gates logging with `if (CC.D)`, the
 * database file location, preference keys, unit codes with their display labels, measurement type
 * codes, request codes for `startActivityForResult`, handler message codes and HTML table row
 * markup. Nearly every field is `static final`. The exceptions are the four label strings
 * `UNIT_METER_L`, `UNIT_FEET_L`, `UNIT_YARDS_L` and `NA_L`, which can be reassigned at run time.
 */
package com.syvara.lasermeasure;

//Constant
public class CC {
	static final Boolean TEST = true;
	static final Boolean D = true;
	static final Boolean BD = false;
	/**
	 * When true, `ManageProject.removeProjFromDB` also deletes the project's MEASUREMENT rows and
	 * the files in its folder. When false, a removed project is only flagged with REMOVED = 1.
	 */
	static final Boolean DELETE_FOREVER = true;
	
	
	static final String APP_NAME = "Measure";
	static final String AUTO_SAVE = "AutoSave";
	/**
	 * This is joined directly to `DB_NAME` with no separator, so it must keep its trailing slash.
	 */
	static final String DB_DIR = "/data/data/com.syvara.lasermeasure/databases/";
	static final String TMP_DIR = "/data/data/com.syvara.lasermeasure/tmp/";
	static final String DB_NAME = "LaserMeasure.db";
	static final String INDEX = "Index";
	static final String CAT_NAME = "Category_Name";
	static final String SUBCAT_NAME = "Subcategory_Name";
	/**
	 * `PROJ_ID`, `PROJ_NAME`, `PROJ_UNIT` and `UNIT` are the SharedPreferences keys that
	 * `ManageProject.onStop` writes the current project into.
	 */
	static final String PROJ_ID = "Project_ID";
	static final String CAT_ID = "Category_ID";
	static final String PROJ_NAME = "Project_Name";
	static final String PROJ_UNIT = "Project_Unit";
	static final String UNIT = "Global_Unit";
	static final String NAME = "name";
	static final String NA = "NA";
	static final String LIC_STATUS = "License_Status";
	
	static final int RETRY_TIMER = 2500;
	static final int RETRY_COUNT = 5;
	static final int MAX_CAT_NAME = 42;
	static final int MAX_PROJ_NAME = 42;
	
	/**
	 * Passed as the scope argument of `CU.createHTML` in `ManageProject.sendProject`.
	 */
	static final int SINGLE_PROJ = 1;
	static final int ALL_PROJ = 2;
	
	/**
	 * Single-letter unit codes stored as a project's unit. `ManageProject` compares against the
	 * literals "M" and "F" and shows any other value as Yards.
	 */
	static final String UNIT_FEET = "F";
	static final String UNIT_METER = "M";
	static final String UNIT_YARDS = "Y";
	/**
	 * These labels are not final, so they can be replaced at run time.
	 */
	static String UNIT_METER_L = "Meters";
	static String UNIT_FEET_L = "Feet";
	static String UNIT_YARDS_L = "Yards";
	static String NA_L = "NA";
	
	static final double PI = 3.141592;
	/**
	 * The value 3 equals `MSRE_DISTANCE | MSRE_HEIGHT` (1 | 2), while `MSRE_ANGLE` takes the next
	 * separate bit, 4.
	 */
	static final int MSRE_MISSING = 3;
	
	static final int MSRE_DISTANCE = 1;
	static final int MSRE_HEIGHT = 2;
	static final int MSRE_ANGLE = 4;
	static final int MSRE_UNKNOWN = 0;
	
	/**
	 * Colors
	 */
	static final int COLOR_WHITE = 0xffffffff;
	static final int COLOR_LIGHTBLACK = 0xff404040;
	static final int COLOR_LIGHTGRAY = 0xffc0c0c0;
	
	
	/**
	 * BlueTooth
	 */
	public static final String TOAST = "toast";
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final long BT_INTAVAL = 10;
    
	
	/**
	 * BlueTooth Message Queue
	 */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_RETRY = 6;
    
	/**
	 * Request Code for external activity
	 */
	static final int REQUEST_CONNECT_DEVICE = 1;
	static final int REQUEST_ENABLE_BT = 2;
	static final int REQUEST_SETTING_OPTIONS = 3;
		
	static final int REQUEST_CAMERA = 4;
	static final int REQUEST_SAVE_DATA = 5;
	/**
	 * Codes 81–85 do not overlap 1–5, so one `onActivityResult` switch can tell these requests
	 * apart from the others.
	 */
	static final int REQUEST_ATVT_MEASURE = 81;
	static final int REQUEST_ATVT_NEWPROJ = 82;
	static final int REQUEST_ATVT_NEWCAT = 83;
	static final int REQUEST_ATVT_NEWSUBCAT = 84;
	static final int REQUEST_SEND_PROJECT = 85;
	
	static final int SETTING_CAT=1;
	static final int SETTING_SUBCAT=2;
	static final int SETTING_UNIT=3;

	/*
	 * Activity
	 */
	static final int ATVT_CAMERA = 3;
	static final int ATVT_MEASURE = 2;
	static final int ATVT_MAIN = 1;
	
	
	/*
	 * html
	 */
	static final String oddLineStyle = "<tr style=\"background-color:#EAF1DD; color:blue;\">\n";
	static final String evenLineStyle = "<tr style=\"background-color:#FFFFB4; color:black;\">\n";
	

	
}

/*
 * Prepares each run and then hands off to the other screens. onCreate makes the database folder,
 * and only when the database file is missing it builds the tables and seed rows through createDB.
 * It then makes the tmp folder, copies the saved project, unit and category from the default
 * shared preferences into the CG globals, and gives CG.gNewData fresh D_ShotData slots. Every
 * button shares this activity as its click listener, and onClick turns the clicked view's id into
 * the activity class it starts.
 */
package com.syvara.lasermeasure;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import java.io.File;

/**
 * Launcher: makes the database, the tmp folder and the globals ready, then shows one button for
 * each screen that nothing else opens.
 */
public class Main extends Activity implements View.OnClickListener {

	private static final String TAG = "Main";

	/**
	 * MEASUREMENT columns are read by position in ShotList, so their order must stay as it is.
	 */
	static final String[] SCHEMA = {
		"CREATE TABLE PROJECT (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, UNIT TEXT, SHOT_NO INTEGER, "
			+ "PICK_ID INTEGER, SUBPICK_ID INTEGER, IS_MADEHTML INTEGER, IS_UPDATED INTEGER, "
			+ "IS_UPLOADED_DBOX INTEGER, CREATED_DATE TEXT, REMOVED INTEGER)",
		"CREATE TABLE PICK (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT)",
		"CREATE TABLE SUBPICK (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, PARENT_ID INTEGER)",
		"CREATE TABLE DROPBOX_PROJ (PID INTEGER, REV INTEGER)",
		"CREATE TABLE MEASUREMENT (ID INTEGER PRIMARY KEY AUTOINCREMENT, HD REAL, VD REAL, INC REAL, SD REAL, "
			+ "SLP REAL, AZ REAL, HD_UNIT TEXT, VD_UNIT TEXT, INC_UNIT TEXT, SD_UNIT TEXT, SLP_UNIT TEXT, "
			+ "AZ_UNIT TEXT, YEAR INTEGER, MONTH INTEGER, DAY INTEGER, HOUR INTEGER, MINUTE INTEGER, "
			+ "SECOND INTEGER, DATA_TYPE INTEGER, DATE_STRING TEXT, CATEGORY TEXT, SUBCATEGORY TEXT, "
			+ "SHOT_NAME TEXT, NOTE TEXT, PID INTEGER, UPLOAD_DROPBOX INTEGER, IMAGE_PATH TEXT)"
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (CC.D) Log.d(TAG, "++onCreate++");

		// The folder has to exist before createDB opens a file inside it; mkdirs just returns
		// false when the folder is already there.
		new File(CC.DB_DIR).mkdirs();
		// Only a missing file leads to createDB, so an existing database keeps its rows and is
		// never seeded again.
		if (!new File(CC.DB_DIR + CC.DB_NAME).exists())
			createDB();

		new File(CU.getTmpDir()).mkdirs();
		CG.gTmpFolder = CU.getTmpDir();

		// Read back what ManageProject.onStop and Settings.onStop saved.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Each read falls back to the global's current value, so on a first run with nothing saved
		// the CG start values stay in place.
		CG.gProjID = prefs.getInt(CC.PROJ_ID, CG.gProjID);
		CG.gProjName = prefs.getString(CC.PROJ_NAME, CG.gProjName);
		CG.gProjUnit = prefs.getString(CC.PROJ_UNIT, CG.gProjUnit);
		CG.gUnit = prefs.getString(CC.UNIT, CG.gUnit);
		CG.gCat = prefs.getString(CC.CAT_NAME, CG.gCat);
		CG.gCatId = prefs.getInt(CC.CAT_ID, CG.gCatId);

		// Five slots, indexed 0 to 4; each run replaces any earlier array with new objects.
		CG.gNewData = new D_ShotData[5];
		for (int i = 0; i < CG.gNewData.length; i++)
			CG.gNewData[i] = new D_ShotData(this);

		setContentView(R.layout.activity_main);
		// Each listed button reports to onClick; a button that is left out of this array gets no
		// listener.
		for (int id : new int[] { R.id.main_measure, R.id.main_trigger, R.id.main_projects,
				R.id.main_settings, R.id.main_share, R.id.main_help })
			findViewById(id).setOnClickListener(this);
	}

	/**
	 * Creates the tables with the rows the CG defaults point at: project 1, category 1 and
	 * subcategory 1.
	 */
	void createDB() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(CC.DB_DIR + CC.DB_NAME, null);
		for (String sql : SCHEMA)
			db.execSQL(sql);

		ContentValues cv = new ContentValues();
		// ID is set to 1 so this seeded project matches the PID 1 in DROPBOX_PROJ, and its PICK_ID
		// and SUBPICK_ID of 1 point at the rows inserted below.
		cv.put("ID", 1);
		cv.put("NAME", "Default Project");
		cv.put("UNIT", CC.UNIT_METER);
		cv.put("SHOT_NO", 1);
		cv.put("PICK_ID", 1);
		cv.put("SUBPICK_ID", 1);
		cv.put("IS_MADEHTML", 0);
		cv.put("IS_UPDATED", 1);
		cv.put("IS_UPLOADED_DBOX", 0);
		cv.put("CREATED_DATE", CU.getDateString(java.util.Calendar.getInstance()));
		cv.put("REMOVED", 0);
		db.insert("PROJECT", null, cv);

		cv = new ContentValues();
		cv.put("ID", 1);
		cv.put("NAME", CC.NA);
		db.insert("PICK", null, cv);
		// The same ContentValues serves both tables: PICK gets ID 1 and the name, then PARENT_ID
		// is added so SUBPICK gets ID 1, the same name and parent 1, the category just inserted.
		cv.put("PARENT_ID", 1);
		db.insert("SUBPICK", null, cv);

		cv = new ContentValues();
		cv.put("PID", 1);
		cv.put("REV", 0);
		db.insert("DROPBOX_PROJ", null, cv);
		db.close();
		if (CC.D) Log.i(TAG, "Created " + CC.DB_DIR + CC.DB_NAME);
	}

	@Override
	public void onClick(View v) {
		Class<?> screen;
		switch (v.getId()) {
		case R.id.main_measure:
			screen = Measure.class;
			break;
		case R.id.main_trigger:
			screen = Trigger.class;
			break;
		case R.id.main_projects:
			screen = ManageProject.class;
			break;
		case R.id.main_settings:
			screen = Settings.class;
			break;
		case R.id.main_share:
			screen = Share.class;
			break;
		// Any id not matched above, main_help included, opens Help, so a new button needs its own
		// case or it will open Help.
		default:
			screen = Help.class;
			break;
		}
		startActivity(new Intent(this, screen));
	}
}

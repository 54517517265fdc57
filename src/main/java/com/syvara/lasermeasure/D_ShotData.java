/*
 * Holds one measurement record: distances and angles as floats, each with a unit string that
 * starts as `CC.NA`, plus the date, category, notes and image path. Both constructors stamp the
 * record with the current `CG.gCat`, `CG.gSubCat` and `CG.gProjID`, so those must be set first.
 */
package com.syvara.lasermeasure;

import android.content.Context;

import java.util.Calendar;

public class D_ShotData {
	int id;
	String shotName;
	float hd = 0.0f;
	float vd = 0.0f;
	float sd = 0.0f;
	float inc = 0.0f;
	float slp = 0.0f;
	float az = 0.0f;
	
	String hdUnit = CC.NA;
	String sdUnit = CC.NA;
	String vdUnit = CC.NA;
	String incUnit = CC.NA;
	String slpUnit = CC.NA;
	String azUnit = CC.NA;
	
	String dateString;	//measured date and time date.toString()
	Calendar cal;

	int dataType = CC.MSRE_UNKNOWN;

	String catName;
	String subCatName;
	String shotNotes = CC.NA;
	String imagePath;
	
	int pid;
	int uploadDropbox=0;

	D_ShotData(){
		catName = CG.gCat;
		subCatName = CG.gSubCat;
		pid = CG.gProjID;
		shotName = "Shot";
		uploadDropbox = 0;
		imagePath = CC.NA;
	}
	
	/**
	 * Differs from the no-argument constructor only in taking the default notes from the
	 * `R.string.NA` resource.
	 */
	D_ShotData(Context c){
		catName = CG.gCat;
		subCatName = CG.gSubCat;
		pid = CG.gProjID;
		shotName = "Shot";
		shotNotes = c.getResources().getString(R.string.NA);
		uploadDropbox = 0;
		imagePath = CC.NA;
	}
};

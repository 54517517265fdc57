package com.syvara.lasermeasure;

//global variables
public class CG {

	static int gProjRow = 0; // Current project Row for DB
	static int gProjCount = 1;
	/**
	 * gProjID, gProjName and gProjUnit always change together in ManageProject and are saved in
	 * its onStop. sendProject does nothing while gProjID is -1.
	 */
	static int gProjID = 1;
	static String gProjName = "Default Project";
	static String gProjUnit = CC.UNIT_METER;
	
	static boolean gQueue = false;
	static D_ShotData gNewData[]=null;
	static int gQidx = 0;
	static int gLastSaved=-1;
	
	static int gActivity;
	static String gLastTmpFile=null;
	static String gTmpFolder = null;
	
	/**
	 * 200X or 400X model
	 */
	static int g200X;
	
	/**
	 * Bluetotth is connected or not 
	 */
	static boolean gBtConnected = false;
		
	/*
	 * Category and subcategory for current photo
	 */
	static String gCat = "NA";
	static String gSubCat = "NA";
	static int gCatId = 1;
	
	/*
	 * Unit of the measurement
	 */
	static String gUnit = CC.UNIT_METER;
	
	/*
	 * Licensed version or limited version
	 */
	static boolean gLicensed = false;
	
	
}

/*
 * Shot record: measurements default to 0, units and categories to "NA", and pid to the current
 * project.
 */
package com.syvara.lasermeasure;

class MyShot{
	boolean check = false;
	float hd = 0, vd = 0, sd = 0, inc = 0, slp = 0, az = 0;
	String hdUnit = "NA", sdUnit = "NA", vdUnit = "NA",
			incUnit = "NA", slpUnit = "NA", azUnit = "NA";
	String cat = "NA", subcat = "NA", note = "", shotName, imagePath;
	String dateString;
	int pid = CG.gProjID, id, dataType;
}

/*
 * Project row data; the shorter constructor defaults madeHtml to 0 and updated to 1.
 */
package com.syvara.lasermeasure;

// MyProj class holds the project name, unit, id & state flags
class MyProj {
    Boolean Check;
    String Name;
    String Unit;
    int Id, madeHtml, updated;

    MyProj(Boolean check, String name, String unit, int id, int html, int isUpdated){
    	Check = check;
    	Name = name;
        Id = id;
        madeHtml = html;
        updated = isUpdated;
        Unit = unit;
    }

	MyProj(Boolean check, String name, String unit, int id){
		Check = check;
		Name = name;
		Id = id;
		madeHtml = 0;
		updated = 1;
		Unit = unit;
	}
}

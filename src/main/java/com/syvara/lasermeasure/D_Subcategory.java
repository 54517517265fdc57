package com.syvara.lasermeasure;

public class D_Subcategory {
	int row;	//index of list
	int id;		//Subcategory ID
	String name;
	int parent_id;
	
	/**
	 * -1 ids and the NA name mark an unset subcategory; parent_id -1 means no parent category yet.
	 */
	D_Subcategory() {
		row = -1;
		id = -1;
		name = CC.NA;
		parent_id = -1;
	}
};

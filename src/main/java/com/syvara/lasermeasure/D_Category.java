package com.syvara.lasermeasure;

public class D_Category {
	int row;	//index of list
	int id;		//Category ID
	String name;
	
	/**
	 * -1 for row and id plus the NA name mark a category not yet taken from the list.
	 */
	D_Category() {
		row = -1;
		id = -1;
		name = CC.NA;
	}
};

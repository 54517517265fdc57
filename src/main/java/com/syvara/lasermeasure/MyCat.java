package com.syvara.lasermeasure;

// MyCat class holds the id & check state of a category
class MyCat {
    /**
     * Whether the category is selected in its list.
     */
    Boolean Check;
    int Id;
    
    MyCat (Boolean check, int id){
    	Check = check;
    	Id = id;
    }
}

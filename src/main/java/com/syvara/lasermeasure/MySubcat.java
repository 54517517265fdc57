package com.syvara.lasermeasure;

// MySubcat class holds the id & parent id of each subcategory
class MySubcat {
    /**
     * Pid is the id of the parent category.
     */
    Boolean Check;
    int Id,Pid; 
    
    MySubcat(Boolean check, int id, int pid){
    	Check = check;
    	Id = id;
    	Pid = pid;
    }
}

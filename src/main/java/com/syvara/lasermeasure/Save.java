/*
 * Completes a captured measurement shot that the caller left in the global array CG.gNewData at
 * index saveIdx, taken from the intent's CC.INDEX extra. The screen shows the project, category,
 * subcategory and shot date from globals and that slot. On save, onClick fills the slot's name,
 * category, subcategory, project id and notes, then calls CU.moveImage and CU.insertShotToDB for
 * the same index. It finishes with RESULT_OK only when the insert succeeds. The category and
 * subcategory cases only show hint toasts.
 */
package com.syvara.lasermeasure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class Save extends Activity implements OnClickListener {

	protected TextView mPrjName, mShotDate, mCatName, mSubcatName;
	protected EditText mNote, mShotName;	
	protected ImageView mChooseCat, mChooseSubcat;
	protected Button mSaveBtn;
	/**
	 * Read from the "name" extra; in this code it is only logged.
	 */
	String tmpFileName;
	int saveIdx;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CC.D) { 
         	Log.i("Save", "onCreate");
         	Log.i("onCreate", "Proj Name: " + CG.gProjName + ", Cat: " + CG.gCat);
         }
        
        setContentView(R.layout.activity_save);
	    
        mPrjName = (TextView)findViewById(R.id.project_name);
        mShotName = (EditText)findViewById(R.id.shot_name);
        mShotName.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { // hide keyboard
                	hideKeyboard(v);
                }
            }
        });
                
        mShotDate = (TextView)findViewById(R.id.shot_date);
        mCatName = (TextView)findViewById(R.id.category_name);
        mCatName.setText(CG.gCat);
        mPrjName.setText(CG.gProjName);
        mSubcatName = (TextView)findViewById(R.id.subcategory_name);
        mSubcatName.setText(CG.gSubCat);
        
        mNote = (EditText)findViewById(R.id.note);
        mNote.setText(""); // clear text every time you open a new activity	
        mNote.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { // hide keyboard
                	hideKeyboard(v);
                }
            }
        });

        mSaveBtn = (Button) findViewById(R.id.save_btn);
        mSaveBtn.setOnClickListener(this);
        
        Intent intent = getIntent();
        tmpFileName = intent.getStringExtra("name");
        // Defaults to slot 0 when the caller passes no CC.INDEX; the value must be a valid index
        // into CG.gNewData.
        saveIdx = intent.getIntExtra(CC.INDEX, 0);
        
        // The slot must already be filled by the caller, since its dateString is shown
        // immediately.
        mShotDate.setText(CG.gNewData[saveIdx].dateString); 
        if (CC.D) {
        	Log.i("Save", "tmpFile name: " + tmpFileName + ", idx: " + saveIdx);
        	Log.i("Save", "shotDate: " + CG.gNewData[saveIdx].dateString);
    	}
	}
	
	/* Handles the save button and the category/subcategory choosers */
	@Override
	public void onClick(View v) {	
		switch(v.getId()) {
		case R.id.save_btn:			
			// The 30-character limit is fixed here rather than taken from a CC constant.
			if (mShotName.length() > 30) {
				CU.toastWarning(this, getResources().getString(R.string.Shot_name_too_long));
				return;
			}else if (mShotName.length() == 0) {
				// An empty name gets a default from the localized "Shot" string, two spaces and
				// the project's shot count plus one; with 4 shots saved it becomes "Shot  5".
				int index = CU.getShotCount(CG.gProjID);
				CG.gNewData[saveIdx].shotName = getResources().getString(R.string.Shot)+ "  " + (index + 1);
			} else {
				CG.gNewData[saveIdx].shotName = mShotName.getText().toString();		
			}
				
			CG.gNewData[saveIdx].catName = CG.gCat;
			CG.gNewData[saveIdx].subCatName = CG.gSubCat;
			CG.gNewData[saveIdx].pid = CG.gProjID;	
			// An empty note is stored as an empty string rather than left as it was.
			if (mNote.getText().toString().length() > 0) {
				CG.gNewData[saveIdx].shotNotes = mNote.getText().toString();
			} else
				CG.gNewData[saveIdx].shotNotes = "";
			
			// The image is moved before the insert, whatever the insert's outcome.
			CU.moveImage(saveIdx);  // rename tmp file name			
			if (CU.insertShotToDB(saveIdx)) {  // insert to DB				
				CU.toastWarning(this, R.string.Saved_successfully);
				setResult(RESULT_OK, new Intent(this, Measure.class));
				finish();
			} else {
				CU.toastWarning(this, R.string.Failed_to_save_data);
			}
			break;
			
		// Both chooser cases only show a hint and change no selection.
		case R.id.choose_category:			
			CU.toastWarning(this, R.string.Select_cat);
			break;
			
		case R.id.choose_subcategory:
			CU.toastWarning(this, R.string.Select_subcat);
			break;
		}
	}
	
	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);		
	}
}

/*
 * Adds a category through a screen with one name field and an Add button. A click validates the
 * name: it must be non-empty, no longer than CC.MAX_CAT_NAME, and not already in Settings.catList.
 * It then inserts the name into the PICK and SUBPICK tables. On success it makes the name the
 * current category with subcategory "NA" and closes; on any failure a toast is shown and the
 * screen stays open.
 */
package com.syvara.lasermeasure;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Screen that adds a category name; on success it returns RESULT_OK with "idx" SETTING_CAT to
 * Settings.
 */
public class NewCategory extends Activity implements View.OnClickListener {
	private static final String TAG = "Category";
	Button addBtn;
	EditText newName;
	int newId, newSubId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (CC.D) Log.d(TAG, "++onCreate++");

		setContentView(R.layout.activity_new_category);

        TextView mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(R.string.Add_category);

		newName = (EditText) findViewById(R.id.new_item_name);
		newName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Hides the soft keyboard when the field loses focus.
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});
		newName.requestFocus();
		
		addBtn = (Button)findViewById(R.id.add_item_btn);
		addBtn.setText(R.string.Add);
		addBtn.setOnClickListener(this);
	}

	public void onClick(View v) {
		if(CC.D) Log.i("onClick", "add new item");
		switch(v.getId()){
		case R.id.add_item_btn:
			// Validation shows its own toast, so a failed check just leaves the screen open for
			// editing.
			if(!checkCatName()) break;
			if(!addNewitemToDB())
				CU.toastWarning(NewCategory.this, R.string.Failed_to_add_data);
			else
			{
				CG.gCat = newName.getText().toString();
				CG.gSubCat = "NA";
				Intent intent = new Intent(NewCategory.this, Settings.class);
				intent.putExtra("idx", CC.SETTING_CAT);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	public Boolean checkCatName(){
		// Checks the character count only, so a name of spaces passes.
		if(newName.length() == 0){
			CU.toastWarning(NewCategory.this, R.string.Missing_name);
			return false;
		}
		if(newName.length() > CC.MAX_CAT_NAME){
			CU.toastWarning(NewCategory.this, R.string.Invalid_name);
			return false;
		}
		
		int i = 0;
		int n = Settings.catList.size();
		while(i < n){
			// String.equals against each entry, so matching is exact and case-sensitive.
			if(newName.getText().toString().equals(Settings.catList.get(i))){
				CU.toastWarning(NewCategory.this, R.string.Duplicated_name);
				return false;
			}
			i++;
		}
		return true;
	}
	
	public Boolean addNewitemToDB(){
		// Opens the app database, creating it if needed, at CC.DB_DIR + CC.DB_NAME, and closes it
		// before returning.
		SQLiteDatabase db=openOrCreateDatabase(CC.DB_DIR + CC.DB_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
		ContentValues cv = new ContentValues();
		cv.put("NAME", newName.getText().toString());
		if(CC.D) Log.i(TAG, "newName.toString(): " + newName.getText().toString());
		// The same name goes into both PICK and SUBPICK, the latter only after the PICK insert
		// succeeded; the PICK insert's result is the one reported.
		newId = (int)db.insert("PICK", null, cv);
		if(newId != -1) db.insert("SUBPICK", null, cv);
		db.close();
		if(CC.D) Log.i(TAG, "Insert result: " + newId);
		// SQLiteDatabase.insert returns -1 on failure; the SUBPICK insert's own result is not
		// checked.
		if(newId==-1) return false;
		else return true;
	}
	
	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}

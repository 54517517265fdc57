/*
 * Lets the user choose the current category, subcategory and default unit, and add or delete
 * categories and subcategories kept in a local SQLite database. onCreate wires the header icons,
 * the three tab buttons, two single-choice lists and a unit radio group, loads both lists, then
 * shows the tab named by the intent extra. initCatList and initSubcatList rebuild the lists from
 * the PICK and SUBPICK tables. The bRefreshSub flag links them, so subcategories are reread only
 * after the category or its data changed. Adding goes through NewCategory or NewSubcategory for a
 * result, and deleting goes through a confirmation dialog.
 */
package com.syvara.lasermeasure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Settings screen with three tabs: categories, subcategories and the default unit. menuIdx (a
 * CC.SETTING_* value) records the visible tab and decides what the header add/remove buttons act
 * on. Selections are stored in the CG globals and written to SharedPreferences in onStop.
 */
public class Settings extends Activity implements View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

	private static final String TAG = "Settings";

	private ListView mL_Category;
	private ListView mL_Subcategory;
	private RadioGroup mR_Unit;
	private Button mB_Category;
	private Button mB_Subcategory;
	private Button mB_Unit;
	private TextView mSelectedCat;
	private TextView mSelectedSubcat;
	private TextView mSelectedUnit;

	EditText newName;
	private ImageView mHdrAddItem;
	private ImageView mHdrRemoveItem;
	private TextView mHdrTitle;

	/**
	 * Localized labels read in onCreate and used as prefixes of the status lines, as in label + ":
	 * " + CG.gCat.
	 */
	String m_Category;
	String m_Subcategory;
	String m_Unit;
	
	/**
	 * Static, so these hold the radio buttons of the most recently created Settings instance.
	 */
	public static RadioButton mR_UnitM;
	public static RadioButton mR_UnitF;
	public static RadioButton mR_UnitY;

	int menuIdx;
	
	/**
	 * catList holds category names and catListOther the matching MyCat entries, index for index,
	 * in list-row order. The remove methods rely on removing both at the same position.
	 */
	static ArrayList<MyCat> catListOther;
	static ArrayAdapter<String> myCatAdapter;
	/**
	 * Same pairing for subcategories: subCatList holds names and subCatListOther the MySubcat
	 * entries, aligned by row position.
	 */
	static ArrayList<MySubcat> subCatListOther;
	static ArrayAdapter<String> mySubcatAdapter;
	
	static ArrayList<String> catList;
	static ArrayList<String> subCatList;
	
	/**
	 * Set when the subcategory list may be stale, for example after a new category is selected or
	 * the categories are reloaded. initSubcatList does nothing while it is false and clears it
	 * after a reload.
	 */
	boolean bRefreshSub;

	String newUnit;

	/**
	 * Opened and closed inside each load or delete method; never kept open between calls.
	 */
	SQLiteDatabase myDB;
	Cursor myCursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an "idx" extra the screen opens on the category tab.
		menuIdx = getIntent().getIntExtra("idx", CC.SETTING_CAT);
		if (CC.D) { Log.i(TAG, "idx: "+ menuIdx); }

		setContentView(R.layout.activity_settings);

		//// Set default with resource strings
		Resources res = getResources();
		m_Category = res.getString(R.string.Category);
		m_Subcategory = res.getString(R.string.Subcategory);
		m_Unit = res.getString(R.string.Unit);

		//// Header bar
		mHdrTitle = (TextView) findViewById(R.id.title);
		mHdrTitle.setText(R.string.Settings);
		
		mHdrAddItem = (ImageView) findViewById(R.id.add_item);
		mHdrAddItem.setImageResource(R.drawable.add_btn);
		mHdrAddItem.setOnTouchListener(this);
		mHdrRemoveItem = (ImageView) findViewById(R.id.remove_item);
		mHdrRemoveItem.setImageResource(R.drawable.remove_btn);
		mHdrRemoveItem.setOnTouchListener(this);

		//// 3 tabs
		mB_Category = (Button) findViewById(R.id.category_bt);
		mB_Category.setOnClickListener(this);

		mB_Subcategory = (Button) findViewById(R.id.subcategory_bt);
		mB_Subcategory.setOnClickListener(this);

		mB_Unit = (Button) findViewById(R.id.unit_bt);
		mB_Unit.setOnClickListener(this);

		//// Show current settings
		mSelectedCat = (TextView) findViewById(R.id.current_category);
		mSelectedSubcat = (TextView) findViewById(R.id.current_subcategory);
		mSelectedUnit = (TextView) findViewById(R.id.current_unit);

		//// Category list tab		
		mL_Category = (ListView) findViewById(R.id.category_list);
		mL_Category.setOnItemClickListener(this);
		mL_Category.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		initCatList();

		//// Subcategory list tab
		mL_Subcategory = (ListView) findViewById(R.id.subcategory_list);
		mL_Subcategory.setOnItemClickListener(this);
		mL_Subcategory.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// initCatList has just set bRefreshSub, so this call does query the subcategories of the
		// current category.
		initSubcatList();
        
		//// Unit tab
		mR_Unit = (RadioGroup) findViewById(R.id.unit_rg);
		// The listener is attached before the buttons are checked below, so each setChecked call
		// also runs onCheckedChanged and writes CG.gUnit.
		mR_Unit.setOnCheckedChangeListener(this);
		mR_UnitM = (RadioButton) findViewById(R.id.unit_meter_rb);
		mR_UnitF = (RadioButton) findViewById(R.id.unit_feet_rb);
		mR_UnitY = (RadioButton) findViewById(R.id.unit_yard_rb);

		// Placeholder text, rewritten by showCurrentValue when showOneTab runs.
		mSelectedUnit.setText(getResources().getString(R.string.Default_Unit)
			+ ": " + getResources().getString(R.string.Meters));

		//// Show the requested tab
		showOneTab(menuIdx);

		// showCurrentValue has already replaced any unknown code with M, so exactly one of these
		// branches checks a button.
		if (CG.gUnit.equals("M")) {
			mR_UnitM.setChecked(true);
			mSelectedUnit.setText(getResources().getString(R.string.Default_Unit)
				+ ": " + getResources().getString(R.string.Meters));
		}
		else if (CG.gUnit.equals("F")) {
			mR_UnitF.setChecked(true);
			mSelectedUnit.setText(getResources().getString(R.string.Default_Unit)
				+ ": " + getResources().getString(R.string.Feet));
		}
		else if (CG.gUnit.equals("Y")) {
			mR_UnitY.setChecked(true);
			mSelectedUnit.setText(getResources().getString(R.string.Default_Unit)
				+ ": " + getResources().getString(R.string.Yards));
		}	
	}

	@Override
	public void onStop() {
		super.onStop();

		if (CC.D) { Log.i(TAG, "onStop"); }
		
		// Saves category name, id, project unit and unit under the CC keys. commit writes
		// synchronously before onStop returns.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Writing data to SharedPreferences
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(CC.CAT_NAME, CG.gCat);
		editor.putInt(CC.CAT_ID, CG.gCatId);
		editor.putString(CC.PROJ_UNIT, CG.gProjUnit);
		editor.putString(CC.UNIT, CG.gUnit);
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.category_bt:		// Category list tab
			// The category list is reread from the database on every press, which also sets
			// bRefreshSub.
			initCatList();
			showOneTab(CC.SETTING_CAT);
			break;
		case R.id.subcategory_bt:	// Subcategory list tab
			// Queries only because bRefreshSub is set. showOneTab then tests the flag again and
			// finds it cleared.
			initSubcatList();
			showOneTab(CC.SETTING_SUBCAT);
			break;
		case R.id.unit_bt:
			showOneTab(CC.SETTING_UNIT);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int viewId = v.getId();
		switch (viewId) {
			case R.id.add_item:		// add category or subcategory
				// The add button acts on the current tab.
				if (menuIdx == CC.SETTING_CAT) {
					// Add Category
					Intent i = new Intent(this, NewCategory.class);
					startActivityForResult(i, CC.REQUEST_ATVT_NEWCAT);
				}
				else if (menuIdx == CC.SETTING_SUBCAT) {
					// Add Subcategory
					if (!CG.gCat.equals("NA") && !CG.gCat.equals(CC.NA_L)) {
						Intent i = new Intent(this, NewSubcategory.class);
						startActivityForResult(i, CC.REQUEST_ATVT_NEWSUBCAT);
					}
					else {
						CU.toastWarning(this, getResources().getString(R.string.Choose_Category_first));
					}
				}
				break;
			case R.id.remove_item:
				if (menuIdx == CC.SETTING_CAT) {
					// Only the literal NA is refused here. removeCheckedCat separately refuses a
					// checked row named CC.NA_L or NA.
					if (CG.gCat.equals("NA")) {
						// Alert1: NA cannot be removed
						CU.toastWarning(this, getResources().getString(R.string.Unable_to_delete_NA));
					}
					else {
						deleteCatCheck();
					}
				}
				else if (menuIdx == CC.SETTING_SUBCAT) {
					if (CG.gSubCat.equals(CC.NA_L)) {
						// Alert1: NA cannot be removed
						CU.toastWarning(this, getResources().getString(R.string.Unable_to_delete_NA));
					}
					else {
						deleteSubCatCheck();
					}
				}
				break;
			default:
				break;
		}
		// Returning false leaves the touch event unconsumed.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (CC.D) { Log.i("onItemClick", "position = " + position + ", id = " + id); }

		switch (menuIdx) {
		case CC.SETTING_CAT:
			// Tapping the category that is already current changes nothing, so its subcategory
			// stays. A different category resets the subcategory to CC.NA_L and marks the
			// subcategory list for reload.
			if (CG.gCatId != catListOther.get(position).Id) {
				CG.gCatId = catListOther.get(position).Id;
				CG.gCat = catList.get(position);
				mSelectedCat.setText(m_Category + ": " + CG.gCat);
				CG.gSubCat = CC.NA_L;
				mSelectedSubcat.setText(m_Subcategory + ": " + CC.NA_L);
				bRefreshSub = true;
			}
			break;
		case CC.SETTING_SUBCAT:
			// The position indexes subCatList, which backs the adapter rows built in
			// initSubcatList.
			CG.gSubCat = subCatList.get(position);
			mSelectedSubcat.setText(m_Subcategory + ": " + CG.gSubCat);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each radio id maps to the one-letter code that showCurrentValue and onStop use: meter to
		// M, feet to F, yard to Y.
		switch (checkedId) {
			case R.id.unit_feet_rb:
				CG.gUnit = "F";
				mSelectedUnit.setText(getResources().getString(R.string.Default_Unit)
					+ ": " + getResources().getString(R.string.Feet));
				break;
			case R.id.unit_meter_rb:
				CG.gUnit = "M";
				mSelectedUnit.setText(getResources().getString(R.string.Default_Unit)
					+ ": " + getResources().getString(R.string.Meters));
				break;
			case R.id.unit_yard_rb:
	        	CG.gUnit = "Y";
				mSelectedUnit.setText(getResources().getString(R.string.Default_Unit)
					+ ": " + getResources().getString(R.string.Yards));
				break;
			default:
				break;
		}
	}

    @Override			// Receive background activity's return info
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CC.D) { Log.d("Settings", "onActivityResult - requestCode " + requestCode + " resultCode " + resultCode); }
        switch (requestCode) {
			case CC.REQUEST_ATVT_NEWCAT: 	//// New category
				if (resultCode == Activity.RESULT_OK) {
	             	// initCatList sets bRefreshSub, so the following initSubcatList reloads for
	             	// whatever category is current after the reread.
	             	initCatList();
	             	bRefreshSub = true;
	             	initSubcatList();
				}
			case CC.REQUEST_ATVT_NEWSUBCAT: 	//// New subcategory
				if (resultCode == Activity.RESULT_OK) {
	             	// The flag must be set first; otherwise initSubcatList returns 0 without
	             	// reading the new row.
	             	bRefreshSub = true;
	             	initSubcatList();
				}
	             break;
			default:
				break;
            }
     }

	void showOneTabById(int tabId) {
		// Any id other than R.id.menu_category and R.id.menu_subcategory maps to the unit tab.
		int tabIdx = (tabId == R.id.menu_category) ? CC.SETTING_CAT
				: ((tabId == R.id.menu_subcategory) ? CC.SETTING_SUBCAT : CC.SETTING_UNIT);
		showOneTab(tabIdx);
	}

	void showOneTab(int tabIdx) {
		// menuIdx is updated first, so onTouch and onItemClick act on the tab now shown.
		menuIdx = tabIdx;
		switch (menuIdx) {
			case CC.SETTING_CAT: // Category
				mL_Category.setVisibility(View.VISIBLE);
				mL_Subcategory.setVisibility(View.INVISIBLE);
				mR_Unit.setVisibility(View.INVISIBLE);

				mHdrAddItem.setVisibility(View.VISIBLE);
				mHdrRemoveItem.setVisibility(View.VISIBLE);
				
				mB_Category.setBackgroundResource(R.drawable.btn_white2);
				mB_Category.setTextColor(CC.COLOR_LIGHTBLACK);
				mB_Subcategory.setBackgroundResource(R.drawable.btn_black2);
				mB_Subcategory.setTextColor(CC.COLOR_WHITE);
				mB_Unit.setBackgroundResource(R.drawable.btn_black2);
				mB_Unit.setTextColor(CC.COLOR_WHITE);
				break;
			case CC.SETTING_SUBCAT: // Subcategory
				// Reloads subcategories only when a category change left them stale.
				if (bRefreshSub)
					initSubcatList();

				mL_Category.setVisibility(View.INVISIBLE);
				mL_Subcategory.setVisibility(View.VISIBLE);
				mR_Unit.setVisibility(View.INVISIBLE);

				mHdrAddItem.setVisibility(View.VISIBLE);
				mHdrRemoveItem.setVisibility(View.VISIBLE);
				
				mB_Category.setBackgroundResource(R.drawable.btn_black2);
				mB_Category.setTextColor(CC.COLOR_WHITE);
				mB_Subcategory.setBackgroundResource(R.drawable.btn_white2);
				mB_Subcategory.setTextColor(CC.COLOR_LIGHTBLACK);
				mB_Unit.setBackgroundResource(R.drawable.btn_black2);
				mB_Unit.setTextColor(CC.COLOR_WHITE);
				break;
			case CC.SETTING_UNIT: // Unit
				mL_Category.setVisibility(View.INVISIBLE);
				mL_Subcategory.setVisibility(View.INVISIBLE);
				mR_Unit.setVisibility(View.VISIBLE);

				// The unit tab has nothing to add or remove, so the header icons are hidden.
				mHdrAddItem.setVisibility(View.INVISIBLE);
				mHdrRemoveItem.setVisibility(View.INVISIBLE);
				
				mB_Category.setBackgroundResource(R.drawable.btn_black2);
				mB_Category.setTextColor(CC.COLOR_WHITE);
				mB_Subcategory.setBackgroundResource(R.drawable.btn_black2);
				mB_Subcategory.setTextColor(CC.COLOR_WHITE);
				mB_Unit.setBackgroundResource(R.drawable.btn_white2);
				mB_Unit.setTextColor(CC.COLOR_LIGHTBLACK);

				if (CG.gUnit == "M") {
					mR_UnitM.setChecked(true);
				} else if (CG.gUnit == "F") {
					mR_UnitF.setChecked(true);
				} else if (CG.gUnit == "Y") {
					mR_UnitY.setChecked(true);
				}

				break;
			default:
				break;
		}
		// Every tab switch rewrites all three status lines.
		showCurrentValue();
	}

	void showCurrentValue() {
		mSelectedCat.setText(m_Category + ": " + CG.gCat);
		mSelectedSubcat.setText(m_Subcategory + ": " + CG.gSubCat);
		
		if (CG.gUnit.equals("M")) {
			mSelectedUnit.setText(getResources().getString(R.string.Default_Unit)
				+ ": " + getResources().getString(R.string.Meters));
		}
		else if (CG.gUnit.equals("F")) {
			mSelectedUnit.setText(getResources().getString(R.string.Default_Unit)
				+ ": " + getResources().getString(R.string.Feet));
		}
		else if (CG.gUnit.equals("Y")) {
			mSelectedUnit.setText(getResources().getString(R.string.Default_Unit)
				+ ": " + getResources().getString(R.string.Yards));
		}
		else {
			// Any other code, such as X, is replaced by M, so after this call CG.gUnit is M, F or
			// Y.
			CG.gUnit = "M";
			mSelectedUnit.setText(getResources().getString(R.string.Default_Unit)
				+ ": " + getResources().getString(R.string.Meters));
		}
	}

	//------------- Category functions
	public int initCatList() {
		String where = "PARENT_ID = " + Integer.toString(CG.gCatId);
		if (CC.D) { Log.i("initSubcat", "filter: " + where); }

		// New lists replace the static ones, so catList and catListOther stay aligned with the
		// adapter built below.
		catList = new ArrayList<String>();
		catListOther = new ArrayList<MyCat>();
		MyCat myCat;
		
		myDB = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null, SQLiteDatabase.OPEN_READONLY);

		// Reads all PICK rows ordered by NAME. Column 0 is read as the id and column 1 as the
		// name, so those column positions in the table matter.
		myCursor = myDB.query("PICK", null, null, null, null, null, "NAME");
		int Nr = myCursor.getCount();
		myCursor.moveToFirst();
		for (int i = 0; i < Nr; i++) {
			myCat = new MyCat(false, myCursor.getInt(0));
			catList.add(myCursor.getString(1));
			catListOther.add(myCat);
			if (CC.D) { Log.i(TAG, "Category: " + myCursor.getString(1) + "(" + myCat.Id + ")"); }
			myCursor.moveToNext();
		}		
		myCursor.close();
		myDB.close();

		myCatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, catList);
		mL_Category.setAdapter(myCatAdapter);
		myCatAdapter.notifyDataSetChanged();
		
		//// Check the current category and refresh its id
		for (int i = 0; i < catList.size(); i++) {
			if (catList.get(i).equals(CG.gCat)) {
				mL_Category.smoothScrollToPosition(i);
				mL_Category.setItemChecked(i, true);
				CG.gCatId = catListOther.get(i).Id;
			}
		}
		// The category id may have changed, so the next subcategory view must reload.
		bRefreshSub = true;
		showCurrentValue();
		// Returns the number of category rows read.
		return Nr;
	}

	//------------- Subcategory functions
	public int initSubcatList() {
		String where = "PARENT_ID = " + Integer.toString(CG.gCatId);
		if (CC.D) { Log.i("initSubcat", "Refresh ? " + bRefreshSub); }
		if (CC.D) { Log.i("initSubcat", "filter: " + where); }
		// Returns 0 without reloading when no refresh is pending.
		if (!bRefreshSub) {
			return 0;
		}
		
		subCatList = new ArrayList<String>();
		subCatListOther = new ArrayList<MySubcat>();
		MySubcat mySubcat;

		myDB = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null, SQLiteDatabase.OPEN_READONLY);

		// Only rows whose PARENT_ID equals CG.gCatId, ordered by NAME. For example, category id 5
		// gives the filter PARENT_ID = 5.
		myCursor = myDB.query("SUBPICK", null, where, null, null, null, "NAME");

		int Nr = myCursor.getCount();
		myCursor.moveToFirst();
		for (int i = 0; i < Nr; i++) {
			// Column 0 is read as the id and column 1 as the name; column 2 is also passed to
			// MySubcat.
			mySubcat = new MySubcat(false, myCursor.getInt(0), myCursor.getInt(2));
			subCatListOther.add(mySubcat);
			subCatList.add(myCursor.getString(1));
			if (CC.D) { Log.i(TAG, "Subcategory: " + myCursor.getString(1) + "(" + mySubcat.Id + ")"); }
			myCursor.moveToNext();
		}		
		myCursor.close();
		myDB.close();

		mySubcatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, subCatList);
		mL_Subcategory.setAdapter(mySubcatAdapter);

		//// Check the current subcategory
		for (int i = 0; i < subCatList.size(); i++) {
			if (subCatList.get(i).equals(CG.gSubCat)) {
				mL_Subcategory.smoothScrollToPosition(i);
				mL_Subcategory.setItemChecked(i, true);
			}
		}
		// Cleared after the reload, so later calls skip the query until something marks the list
		// stale again.
		bRefreshSub = false;
		showCurrentValue();
		return Nr;
	}

	//------------- Category delete functions
	public void removeCheckedCat() {
		// Positions follow the list rows, which match indices in catList and catListOther.
		SparseBooleanArray checkedItems = mL_Category.getCheckedItemPositions();
		if (checkedItems.size() != 0) {
			// Walks from the last row down, so removing index i does not shift indices still to be
			// visited. For example, with rows 1 and 3 checked, row 3 is removed first and row 1
			// keeps its index.
			for (int i = mL_Category.getCount() - 1; i >= 0; i--) {
				if (checkedItems.get(i)) {
					if (catList.get(i).equals(CC.NA_L) || catList.get(i).equals("NA")) {
						// Alert: NA cannot be removed
						CU.toastWarning(this, getResources().getString(R.string.Unable_to_delete_NA));
					} else {
						// Deleting the current category falls back to CC.NA_L with id 1, the same
						// id removeCheckedSubcat tests for when protecting NA subcategories.
						if (catList.get(i).equals(CG.gCat)) {
							CG.gCat = CC.NA_L;
							CG.gSubCat = CC.NA_L;
							CG.gCatId = 1;
							mSelectedCat.setText(m_Category + ": " + CG.gCat);
							mSelectedSubcat.setText(m_Subcategory + ": " + CG.gSubCat);
						}
						removeCatFromDB(catListOther.get(i).Id);
						catList.remove(i);
						catListOther.remove(i);
					}
				}
			}
			// Rereads categories from the database. initCatList sets bRefreshSub, so
			// initSubcatList reloads subcategories for the resulting current category.
			initCatList();
			initSubcatList();
		}

	}

	public void removeCatFromDB(int id) {
		myDB = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		// Deletes the category row, then every subcategory whose PARENT_ID is that id, so none is
		// left under a removed parent.
		myDB.delete("PICK", "ID=?", new String[] {Integer.toString(id)} );
		myDB.delete("SUBPICK", "PARENT_ID=?", new String[] {Integer.toString(id)} );
		myDB.close();
	}


	
	//------------- Subcategory delete functions
	public void removeCheckedSubcat() {
		SparseBooleanArray checkedItems = mL_Subcategory.getCheckedItemPositions();
		if (checkedItems.size() != 0) {
			for (int i = mL_Subcategory.getCount() - 1; i >= 0; i--) {
				if (CC.D) { Log.i("removeCheckedSubcat", "i=" + i + ": " + checkedItems.get(i) + ", " + subCatList.get(i)); }
				if (checkedItems.get(i)) {
					// An NA subcategory is protected only while the category id is 1; under any
					// other category it can be deleted.
					if (CG.gCatId == 1 && (subCatList.get(i).equals(CC.NA_L) || subCatList.get(i).equals("NA"))) {
						// Alert: NA cannot be removed
						CU.toastWarning(this, getResources().getString(R.string.Unable_to_delete_NA));
					} else {
						// The current subcategory is reset only when both name and parent id
						// match, because the same name can exist under different categories.
						if (subCatList.get(i).equals(CG.gSubCat)
								&& subCatListOther.get(i).Pid == CG.gCatId) {
							CG.gSubCat = CC.NA_L;
							mSelectedSubcat.setText(m_Subcategory + ": " + CC.NA_L);
						}

						removeSubcatFromDB(subCatListOther.get(i).Id);
						subCatList.remove(i);
						subCatListOther.remove(i);
						// Forces initSubcatList below to reread the table.
						bRefreshSub = true;
					}
				}
			}
			initSubcatList();
		}
	}

	public void removeSubcatFromDB(int id) {
		myDB = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		// Deletes a single SUBPICK row by id; the PICK table is not touched.
		myDB.delete("SUBPICK", "ID=?", new String[] {Integer.toString(id)} );
		myDB.close();
	}


	
	//------------- [Dialog] Delete Category 
	public void deleteCatCheck() {
		// YES runs removeCheckedCat, which deletes whichever rows are checked in the category
		// list. NO only closes the dialog.
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle("Delete Category?");
		myAlertDialog.setMessage("Are you sure you want to delete this Category?");

		myAlertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			/** Do YES button stuff after dismiss dialog box **/
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeCheckedCat();
			}
		});
		myAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			/** Cancel/Do nothing after dismiss dialog box **/
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		myAlertDialog.show();
	}

	//------------- [Dialog] Delete Subcategory 
	public void deleteSubCatCheck() {
		// YES runs removeCheckedSubcat on the rows checked in the subcategory list. NO only closes
		// the dialog.
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle("Delete SubCategory?");
		myAlertDialog.setMessage("Are you sure you want to delete this subcategory?");

		myAlertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			/** Do YES button stuff after dismiss dialog box **/
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeCheckedSubcat();
			}
		});
		myAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			/** Cancel/Do nothing after dismiss dialog box **/
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		myAlertDialog.show();
	}

}

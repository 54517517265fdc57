/*
 * Walks Settings and its NewCategory and NewSubcategory screens to check how categories,
 * subcategories and the default unit are added, picked, refused and deleted. Each check reads both
 * the screen and what lies behind it: PICK and SUBPICK rows through rows, and the globals CG.gCat,
 * CG.gCatId, CG.gSubCat and CG.gUnit. An added item becomes the current one, and deleting the
 * current one puts NA back. The default unit outlasts a reset of the globals and a fresh Main.
 */
package com.syvara.lasermeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Categories, subcategories and the default unit. */
public class SettingsTest extends AppTestBase {

	private Settings openSettings() {
		main.findViewById(R.id.main_settings).performClick();
		return follow(main, Settings.class);
	}

	/** Types a name into NewCategory / NewSubcategory and presses Add. */
	private static void add(Activity screen, String name) {
		((EditText) screen.findViewById(R.id.new_item_name)).setText(name);
		// Add checks the name first: an empty or duplicate name is refused with a toast, and the
		// screen stays open.
		screen.findViewById(R.id.add_item_btn).performClick();
	}

	/**
	 * For accepted names only; a refused name leaves NewCategory open, and the finishing check
	 * then fails.
	 */
	private Settings addCategory(Settings settings, String name) {
		touch(settings.findViewById(R.id.add_item));
		NewCategory newCat = follow(settings, NewCategory.class);
		add(newCat, name);
		assertTrue(newCat.isFinishing());
		returnResult(settings, newCat);
		return settings;
	}

	@Test
	public void categoriesArePickedAddedAndDeleted() {
		Settings settings = openSettings();
		ListView list = settings.findViewById(R.id.category_list);
		// A fresh database holds only NA.
		assertEquals(1, list.getCount());

		// NA can't be deleted while it is the current category.
		touch(settings.findViewById(R.id.remove_item));
		assertEquals(settings.getString(R.string.Unable_to_delete_NA), lastToast());
		// The refusal comes before any confirmation dialog, so none is shown.
		assertNull(ShadowAlertDialog.getLatestDialog());

		touch(settings.findViewById(R.id.add_item));
		NewCategory newCat = follow(settings, NewCategory.class);
		add(newCat, "");
		assertEquals(newCat.getString(R.string.Missing_name), lastToast());
		// NA already exists, so it counts as a duplicate.
		add(newCat, "NA");
		assertEquals(newCat.getString(R.string.Duplicated_name), lastToast());
		assertFalse(newCat.isFinishing());
		add(newCat, "Walls");
		returnResult(settings, newCat);

		assertEquals("1", rows("SELECT COUNT(*) FROM PICK WHERE NAME = ?", "Walls"));
		assertEquals(2, list.getCount());
		// A newly added category becomes the current one at once.
		assertEquals("Walls", CG.gCat);
		assertEquals(settings.getString(R.string.Category) + ": Walls",
				((TextView) settings.findViewById(R.id.current_category)).getText().toString());

		// Picking NA (sorted first) makes it current with its id.
		list.performItemClick(null, 0, 0);
		assertEquals("NA", CG.gCat);
		// NA has id 1.
		assertEquals(1, CG.gCatId);

		// Pick Walls again, which ticks it, then delete it: YES.
		list.performItemClick(null, 1, 1);
		assertEquals("Walls", CG.gCat);
		touch(settings.findViewById(R.id.remove_item));
		answerYes();
		assertEquals("0", rows("SELECT COUNT(*) FROM PICK WHERE NAME = ?", "Walls"));
		assertEquals(1, list.getCount());
		// Deleting the current category makes NA current again.
		assertEquals(CC.NA_L, CG.gCat);
	}

	@Test
	public void subcategoriesOfTheCurrentCategory() {
		Settings settings = openSettings();
		settings.findViewById(R.id.subcategory_bt).performClick();
		ListView subs = settings.findViewById(R.id.subcategory_list);
		assertTrue(subs.isShown());
		assertEquals(1, subs.getCount()); // NA under NA

		// Under NA no subcategory can be added.
		touch(settings.findViewById(R.id.add_item));
		// Adding under NA is refused with a toast and does not open NewSubcategory.
		assertEquals(settings.getString(R.string.Choose_Category_first), lastToast());

		settings.findViewById(R.id.category_bt).performClick();
		addCategory(settings, "Walls");
		settings.findViewById(R.id.subcategory_bt).performClick();
		// Walls is now current and has no subcategories yet.
		assertEquals(0, subs.getCount());

		touch(settings.findViewById(R.id.add_item));
		NewSubcategory newSub = follow(settings, NewSubcategory.class);
		add(newSub, "North");
		returnResult(settings, newSub);
		// A subcategory is stored under the id of the current category.
		assertEquals("1", rows("SELECT COUNT(*) FROM SUBPICK WHERE NAME = ? AND PARENT_ID = ?",
				"North", Integer.toString(CG.gCatId)));
		assertEquals(1, subs.getCount());
		assertEquals("North", CG.gSubCat);

		// A duplicate under the same category is refused.
		touch(settings.findViewById(R.id.add_item));
		newSub = follow(settings, NewSubcategory.class);
		add(newSub, "North");
		assertEquals(newSub.getString(R.string.Duplicated_name), lastToast());

		// Position 0 is North, the only subcategory; deleting it leaves NA current.
		subs.performItemClick(null, 0, 0);
		touch(settings.findViewById(R.id.remove_item));
		answerYes();
		assertEquals("0", rows("SELECT COUNT(*) FROM SUBPICK WHERE NAME = ?", "North"));
		assertEquals(0, subs.getCount());
		assertEquals(CC.NA_L, CG.gSubCat);
	}

	@Test
	public void feetBecomesTheDefaultUnitAndSurvivesARestart() {
		Settings settings = openSettings();
		settings.findViewById(R.id.unit_bt).performClick();
		((RadioButton) settings.findViewById(R.id.unit_feet_rb)).performClick();
		// Clicking the radio button alone sets CG.gUnit; no save step is needed.
		assertEquals(CC.UNIT_FEET, CG.gUnit);
		assertEquals(settings.getString(R.string.Default_Unit) + ": " + settings.getString(R.string.Feet),
				((TextView) settings.findViewById(R.id.current_unit)).getText().toString());
		close(settings);

		// After the globals are cleared and Main starts again, the unit must come back, so it is
		// kept outside CG.
		resetGlobals();
		main = launch(Main.class, null);
		assertEquals(CC.UNIT_FEET, CG.gUnit);
		settings = openSettings();
		assertTrue(((RadioButton) settings.findViewById(R.id.unit_feet_rb)).isChecked());

		// A new project starts in the default unit.
		main.findViewById(R.id.main_projects).performClick();
		ManageProject projects = follow(main, ManageProject.class);
		touch(projects.findViewById(R.id.add_proj));
		NewProject newProject = follow(projects, NewProject.class);
		// radio1 is checked when NewProject opens, which this check reads as the feet default.
		assertTrue(((RadioButton) newProject.findViewById(R.id.radio1)).isChecked());
	}
}

/*
 * Checks what a fresh start leaves behind and which screen each of Main's buttons opens.
 * AppTestBase deletes the database and resets CG before each test, so these tests see only
 * createDB's seed rows and Main's first setup.
 */
package com.syvara.lasermeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

/** The start and the help page. */
public class MainTest extends AppTestBase {

	@Test
	public void freshStartCreatesDatabaseAndSlots() {
		assertEquals("Default Project|M", rows("SELECT NAME, UNIT FROM PROJECT WHERE ID = 1"));
		assertEquals("NA", rows("SELECT NAME FROM PICK WHERE ID = 1"));
		assertEquals("NA|1", rows("SELECT NAME, PARENT_ID FROM SUBPICK WHERE ID = 1"));
		assertEquals("1|0", rows("SELECT PID, REV FROM DROPBOX_PROJ"));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT * FROM MEASUREMENT", null);
		// 28 columns with IMAGE_PATH last, at index 27; ShotList reads the columns by position, so
		// a column added or moved anywhere fails here.
		assertEquals(28, c.getColumnCount());
		assertEquals("IMAGE_PATH", c.getColumnName(27));
		c.close();
		db.close();

		assertTrue(new File(CG.gTmpFolder).isDirectory());
		assertEquals(5, CG.gNewData.length);
		// Each slot carries pid 1, the current project after a fresh start.
		for (D_ShotData d : CG.gNewData)
			assertEquals(1, d.pid);
	}

	@Test
	public void eachButtonOpensItsScreen() {
		int[] buttons = { R.id.main_measure, R.id.main_trigger, R.id.main_projects, R.id.main_settings,
				R.id.main_share, R.id.main_help };
		Class<?>[] screens = { Measure.class, Trigger.class, ManageProject.class, Settings.class,
				Share.class, Help.class };
		for (int i = 0; i < buttons.length; i++) {
			// main stays open throughout, so each click's intent is read by follow before the next
			// click.
			main.findViewById(buttons[i]).performClick();
			@SuppressWarnings("unchecked")
			Activity screen = follow(main, (Class<Activity>) screens[i]);
			// Each screen's layout must contain a visible view with the id title.
			assertTrue(screen.findViewById(R.id.title).isShown());
		}
	}

	@Test
	public void helpShowsItsTitleAndPage() {
		main.findViewById(R.id.main_help).performClick();
		Help help = follow(main, Help.class);
		assertEquals(help.getString(R.string.Help), ((TextView) help.findViewById(R.id.title)).getText().toString());
		WebView page = help.findViewById(R.id.help);
		assertEquals("file:///android_asset/help_measure_android.htm", shadowOf(page).getLastLoadedUrl());
	}
}

/*
 * Saves three shots straight into the current project, opens their list from the Projects screen
 * and checks order, expansion, tick handling and deletion on an ExpandableListView. Model order
 * comes from ShotList.shotList and screen order from the group rows. idle runs pending work, so
 * rows exist before they are read or touched.
 */
package com.syvara.lasermeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/** A project's shots. */
public class ShotListTest extends AppTestBase {

	/** Saves a shot with an image into the current project as Save does; returns its image file. */
	private static File saveShot(int idx, String name, float hd) throws IOException {
		// VD and SD are derived from hd (half and double), so each shot's values differ; each idx
		// gets a later day, so a higher idx is a newer shot.
		D_ShotData d = CG.gNewData[idx];
		d.hd = hd;
		d.vd = hd / 2;
		d.sd = hd * 2;
		d.hdUnit = d.vdUnit = d.sdUnit = "M";
		d.shotName = name;
		d.cal = new GregorianCalendar(2024, 0, 1 + idx, 9, 0, 0);
		d.dateString = CU.getDateString(d.cal);
		// The image is named img<idx>.jpg, so each shot has its own file and deletion can be
		// checked file by file.
		return storeShot(idx, "img" + idx + ".jpg");
	}

	/** Projects, then the first project row's "more" icon. */
	private ShotList openShotList() {
		main.findViewById(R.id.main_projects).performClick();
		ManageProject projects = follow(main, ManageProject.class);
		idle();
		ListView rows = projects.findViewById(R.id.project_list);
		// Row 0 is the first project in the list; its "more" icon, not the row itself, opens the
		// shots.
		touch(rows.getChildAt(0).findViewById(R.id.more_info_img));
		ShotList list = follow(projects, ShotList.class);
		idle();
		return list;
	}

	/** The group rows on screen, top to bottom. */
	private static List<View> groupRows(ExpandableListView lv) {
		idle();
		List<View> rows = new ArrayList<>();
		// Only group rows have a shot_name view, so child rows of expanded groups are skipped.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getChildAt(i).findViewById(R.id.shot_name) != null)
				rows.add(lv.getChildAt(i));
		return rows;
	}

	private static String names(ExpandableListView lv) {
		StringBuilder sb = new StringBuilder();
		for (MyShot s : ShotList.shotList)
			sb.append(s.shotName).append(',');
		// The bar separates model order from screen order, so both are compared in one string.
		sb.append('|');
		for (View row : groupRows(lv))
			sb.append(((TextView) row.findViewById(R.id.shot_name)).getText()).append(',');
		return sb.toString();
	}

	private static void click(ExpandableListView lv, View row) {
		// The position is taken from the view, so the tap hits the right row wherever an expansion
		// has moved it.
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		idle();
	}

	@Test
	public void shotsListedNewestFirstExpandedAndCheckedOnesDeleted() throws IOException {
		File first = saveShot(0, "First", 1.5f);
		File second = saveShot(1, "Second", 3.05f);
		File third = saveShot(2, "Third", 2f);
		assertTrue(first.isFile() && second.isFile() && third.isFile());

		ShotList sl = openShotList();
		ExpandableListView lv = sl.findViewById(R.id.shot_list);
		// Third was saved last and is listed first, both in the model and on screen.
		assertEquals("Third,Second,First,|Third,Second,First,", names(lv));

		// A tap on a group row expands it: its child row shows the values.
		click(lv, groupRows(lv).get(1));
		assertTrue(lv.isGroupExpanded(1));
		String values = ((TextView) lv.findViewById(R.id.shot_values)).getText().toString();
		assertTrue(values, values.startsWith("HD: 3.05 M\n"));

		// Nothing ticked: only a warning.
		touch(sl.findViewById(R.id.remove_shot));
		assertEquals(sl.getString(R.string.No_shot_is_selected), lastToast());
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertEquals("First|Second|Third", rows("SELECT SHOT_NAME FROM MEASUREMENT ORDER BY ID"));

		// Ticking the expanded "Second" does not let the same tap collapse it.
		touch(groupRows(lv).get(1).findViewById(R.id.shot_check));
		assertTrue(ShotList.checkOnly);
		// The tick set checkOnly, so this item click only clears the flag; the group stays
		// expanded.
		click(lv, groupRows(lv).get(1));
		assertFalse(ShotList.checkOnly);
		assertTrue(lv.isGroupExpanded(1));
		assertTrue(ShotList.shotList.get(1).check);

		touch(sl.findViewById(R.id.remove_shot));
		answerYes();
		assertEquals("Third,First,|Third,First,", names(lv));
		assertEquals("First|Third", rows("SELECT SHOT_NAME FROM MEASUREMENT ORDER BY ID"));
		// Deleting a shot also removes its image file.
		assertFalse(second.exists());
		assertTrue(first.isFile() && third.isFile());
	}
}

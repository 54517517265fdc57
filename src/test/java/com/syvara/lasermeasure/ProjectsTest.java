/*
 * Tests the Projects screen through the user's own steps. openProjects opens it from a Main,
 * addProject goes through NewProject and then brings the list back, and saveShot stores a shot the
 * way Save does. The checks read the database through rows, the project folders on disk, the list
 * views and the CG globals. The projects field holds the controller of the Projects screen opened
 * most recently, and addProject pauses, stops and restarts that controller, so addProject works
 * only after openProjects in the same test.
 */
package com.syvara.lasermeasure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

/** The project list, adding, removing and sending projects. */
public class ProjectsTest extends AppTestBase {

	/** The Projects screen, held as a controller so a test can stop and restart it. */
	private ActivityController<ManageProject> projects;

	@Test
	public void tappedRowBecomesCurrentAndSurvivesRestart() {
		ManageProject mp = openProjects(main);
		addProject(mp, "Site2", R.id.radio1);
		ListView lv = mp.findViewById(R.id.project_list);
		// Row 1 is the added Site2; radio1 chose feet, so the screen reads Feet and CG.gProjUnit
		// is F.
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		idle();
		assertEquals(mp.getString(R.string.Project) + ": Site2", text(mp, R.id.cur_proj_TV));
		assertEquals(mp.getString(R.string.Unit) + ": Feet", text(mp, R.id.cur_proj_UNIT));
		assertEquals("2|Site2|F", CG.gProjID + "|" + CG.gProjName + "|" + CG.gProjUnit);

		close(mp);
		// resetGlobals and a new Main behave like a process restart: the project can only come
		// back from the preferences saved when the screen closed.
		resetGlobals();
		Main again = launch(Main.class, null);
		assertEquals("2|Site2|F", CG.gProjID + "|" + CG.gProjName + "|" + CG.gProjUnit);
		assertEquals(mp.getString(R.string.Project) + ": Site2", text(openProjects(again), R.id.cur_proj_TV));
	}

	@Test
	public void newProjectInFeetGetsRowsFolderAndListRow() {
		ManageProject mp = openProjects(main);
		String name = "Site_" + "x".repeat(37); // 42 characters, the longest allowed
		// A name that passes every check makes NewProject finish.
		assertTrue(addProject(mp, name, R.id.radio1).isFinishing());

		assertEquals("F|0", rows("SELECT UNIT, REMOVED FROM PROJECT WHERE NAME = ?", name));
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		// Only the date prefix is compared, so whatever the stored string holds after the date
		// doesn't matter.
		assertTrue(rows("SELECT CREATED_DATE FROM PROJECT WHERE NAME = ?", name).startsWith(today));
		String id = rows("SELECT ID FROM PROJECT WHERE NAME = ?", name);
		// Each new project gets a DROPBOX_PROJ row at revision 0, just as createDB gives project
		// 1.
		assertEquals("0", rows("SELECT REV FROM DROPBOX_PROJ WHERE PID = ?", id));
		assertTrue(new File(CU.getDestDirWithName(name)).isDirectory());
		ListView lv = mp.findViewById(R.id.project_list);
		assertEquals(2, lv.getChildCount());
		assertEquals(name, ((TextView) lv.getChildAt(1).findViewById(R.id.proj_name)).getText().toString());
	}

	@Test
	public void newProjectRefusesBadNames() {
		ManageProject mp = openProjects(main);
		addProject(mp, "Site2", R.id.radio0);
		touch(mp.findViewById(R.id.add_proj));
		NewProject np = follow(mp, NewProject.class);
		// Each name is paired with the toast it must produce: empty, 43 characters (one over the
		// limit of 42), a space, a slash, and a name already in use.
		String[] names = { "", "x".repeat(43), "a b", "a/b", "Site2" };
		int[] toasts = { R.string.Missing_name, R.string.project_name_too_long,
				R.string.project_contains_symbols, R.string.project_contains_symbols, R.string.Duplicated_name };
		for (int i = 0; i < names.length; i++) {
			((EditText) np.findViewById(R.id.new_proj_name)).setText(names[i]);
			np.findViewById(R.id.add_proj_btn).performClick();
			// The name serves as the assertion message, so a failure shows which input got
			// through.
			assertEquals(names[i], np.getString(toasts[i]), lastToast());
			assertFalse(names[i], np.isFinishing());
		}
		// Only Default Project and Site2 exist, so no rejected name reached the table or
		// ManageProject.projList.
		assertEquals("2", rows("SELECT COUNT(*) FROM PROJECT"));
		assertEquals(2, ManageProject.projList.size());
	}

	@Test
	public void removingAProjectTakesOnlyItsShotsAndFolder() throws Exception {
		ManageProject mp = openProjects(main);
		addProject(mp, "Site2", R.id.radio0);
		ListView lv = mp.findViewById(R.id.project_list);
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		idle();
		saveShot(); // in Site2
		// Row 0 is Default Project, so the second shot is stored there and must survive the
		// removal of Site2.
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		idle();
		String kept = saveShot(); // in Default Project, current again
		File siteDir = new File(CU.getDestDirWithName("Site2"));
		File keptImage = new File(CU.getDestDirWithName("Default Project"), kept);
		assertEquals(1, siteDir.list().length);

		// The check image selects Site2 for removal; remove_proj then asks for confirmation, and
		// answerYes gives it.
		touch(lv.getChildAt(1).findViewById(R.id.check_img));
		idle();
		touch(mp.findViewById(R.id.remove_proj));
		answerYes();

		// The project row stays with REMOVED set to 1, while its shots and its folder are deleted.
		assertEquals("1", rows("SELECT REMOVED FROM PROJECT WHERE NAME = 'Site2'"));
		assertEquals("0", rows("SELECT COUNT(*) FROM MEASUREMENT WHERE PID = 2"));
		assertFalse(siteDir.exists());
		assertTrue(keptImage.isFile());
		assertEquals("1", rows("SELECT COUNT(*) FROM MEASUREMENT WHERE PID = 1"));
		assertEquals(1, lv.getCount());

		// With one project left, remove only shows the one_project_required toast, and project 1
		// stays unremoved.
		touch(mp.findViewById(R.id.remove_proj));
		assertEquals(mp.getString(R.string.one_project_required), lastToast());
		assertEquals("0", rows("SELECT REMOVED FROM PROJECT WHERE ID = 1"));
	}

	@Test
	public void sendZipsHtmlAndImagesForAChooser() throws Exception {
		ManageProject mp = openProjects(main);
		addProject(mp, "Xhtm_Lab", R.id.radio0); // "htm" in the folder's name as well
		ListView lv = mp.findViewById(R.id.project_list);
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		String image = saveShot();
		File dir = new File(CU.getDestDirWithName("Xhtm_Lab"));
		// This extra file sits in the project folder but must not reach the zip, which holds only
		// the htm page and the shot's image.
		Files.write(new File(dir, "x_large.jpg").toPath(), new byte[] { 9 });
		mp.findViewById(R.id.sendEmailBtn).performClick();

		assertTrue(new File(dir, "Default.htm").isFile());
		File zip = new File(CU.getTmpDir(), "Xhtm_Lab.zip");
		Set<String> entries = new TreeSet<>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> entries.add(e.getName()));
		}
		// Comparing TreeSets makes the check independent of the order of the zip entries.
		assertEquals(new TreeSet<>(Set.of("Default.htm", image)), entries);

		Intent chooser = shadowOf(mp).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared stream is a content URI from the app's provider, not a file path, and reading
		// it must return the zip byte for byte.
		assertEquals("content://com.syvara.lasermeasure.provider", uri.getScheme() + "://" + uri.getAuthority());
		try (InputStream in = mp.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(Files.readAllBytes(zip.toPath()), in.readAllBytes());
		}
	}

	/** Main's Projects button; the screen is laid out with its list. */
	private ManageProject openProjects(Activity from) {
		from.findViewById(R.id.main_projects).performClick();
		// The controller is kept in projects so addProject can drive this screen's lifecycle.
		projects = followController(from, ManageProject.class);
		idle();
		return projects.get();
	}

	/** Adds a project on the "+" screen, then the list comes back to the front as in the app. */
	private NewProject addProject(ManageProject mp, String name, int radio) {
		touch(mp.findViewById(R.id.add_proj));
		// Pausing before follow and stopping after it copies NewProject covering the list;
		// restart, returnResult and resume then follow Android's order for handing back a result,
		// with onActivityResult before onResume.
		projects.pause();
		NewProject np = follow(mp, NewProject.class);
		projects.stop();
		((EditText) np.findViewById(R.id.new_proj_name)).setText(name);
		((RadioButton) np.findViewById(radio)).setChecked(true);
		np.findViewById(R.id.add_proj_btn).performClick();
		projects.restart();
		returnResult(mp, np);
		projects.resume();
		idle();
		return np;
	}

	/** A shot with an image in the current project, stored as Save does; returns the image name. */
	private static String saveShot() throws Exception {
		// Setting the slot's pid to the current project makes storeShot put the shot and its image
		// there; the image name is the time string plus ".jpg".
		CG.gNewData[0].pid = CG.gProjID;
		return storeShot(0, CU.getTimeString() + ".jpg").getName();
	}
}

/*
 * Drives Measure, Save, MyCamera and ShotList end to end under Robolectric to check that a
 * measured shot is stored with its name, note, category and image, and tests the CU helpers those
 * screens rest on. Laser sentences are fed in with laserSends, each screen a click starts is
 * picked up with follow and its result handed back with returnResult, and stored rows are checked
 * with SQL through rows. The category globals in CG are set directly, as Settings would leave
 * them. The static picture must hold JPEG bytes before any capture, because PictureCamera hands
 * exactly those bytes to the app.
 */
package com.syvara.lasermeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

/** Saving a shot, the photo with the shot, and the CU rules they rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SaveShotTest.PictureCamera.class)
public class SaveShotTest extends AppTestBase {

	/**
	 * Measure shows this sentence's horizontal distance of 10 feet as HD: 3.05 M, and the shot
	 * list reads it back as 3.048 m, with 45 for azimuth and 5 for inclination.
	 */
	static final String HV = "$PLTIT,HV,10.00,F,45.0,D,5.0,D,10.04,F*3A";
	/**
	 * A shot given in meters; the auto-store check expects its rounded HD to read 2.
	 */
	static final String HV2 = "$PLTIT,HV,2.00,M,90.0,D,0.0,D,2.00,M*3A";
	/**
	 * JPEG bytes that PictureCamera returns; the field is static and shared, so each test that
	 * captures sets it first.
	 */
	static byte[] picture;

	/** The camera as a device: its shutter hands over a real JPEG (Robolectric's gives 0 bytes). */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * The real Camera object, passed to the callback as the device would pass it.
		 */
		@RealObject Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is called, with the bytes in picture; the shutter and raw
			// callbacks are ignored.
			jpeg.onPictureTaken(picture, camera);
		}
	}

	/**
	 * After a 10-foot shot, leaving Save with Back keeps the shot for the next Save. A
	 * 33-character name is refused and nothing is stored, an empty name falls back to "Shot  1",
	 * and an auto-stored second shot takes the category current when it is stored (Roofs), not the
	 * one current at the first Save.
	 */
	@Test
	public void shotSavedThroughSaveIsReadBackInShotList() throws Exception {
		Measure m = connectedMeasure().get();
		laserSends(HV);
		waitFor(() -> text(m, R.id.textHD).equals("HD: 3.05 M"));

		CG.gCat = "Walls"; // as Settings leaves them
		CG.gSubCat = "North";
		m.findViewById(R.id.save_btn).performClick();
		Save left = follow(m, Save.class); // left without saving: the shot stays for the next Save
		left.onBackPressed();
		returnResult(m, left);
		m.findViewById(R.id.save_btn).performClick();
		Save save = follow(m, Save.class);
		EditText name = save.findViewById(R.id.shot_name);
		name.setText("A name that is longer than thirty");
		save.findViewById(R.id.save_btn).performClick();
		// The 33-character name is refused with a toast and no row is written, so the count stays
		// 0.
		assertEquals(save.getString(R.string.Shot_name_too_long), lastToast());
		assertEquals(0, CU.getShotCount(1));
		// An empty name is accepted; ShotList later shows it as "Shot  1", with two spaces.
		name.setText("");
		((EditText) save.findViewById(R.id.note)).setText("Tripod at gate");
		save.findViewById(R.id.save_btn).performClick();
		assertTrue(save.isFinishing());
		returnResult(m, save);

		CG.gCat = "Roofs"; // picked after that Save
		// With auto-store ticked, each later measurement is stored without opening Save.
		m.findViewById(R.id.chkAutoStore).performClick();
		laserSends(HV2);
		waitFor(() -> CU.getShotCount(1) == 2);
		// An auto-stored shot is named Auto, keeps the meter unit of its sentence and has an empty
		// note.
		assertEquals("Auto|M|Roofs|North|", rows("SELECT SHOT_NAME, HD_UNIT, CATEGORY, SUBCATEGORY, NOTE FROM MEASUREMENT WHERE ID = 2"));

		Intent list = new Intent(main, ShotList.class).putExtra("pid", 1);
		launch(ShotList.class, list);
		// Shots are listed newest first, so index 1 is the shot saved through Save.
		assertEquals(2, ShotList.shotList.size());
		MyShot s = ShotList.shotList.get(1);
		assertEquals("Shot  1", s.shotName);
		assertEquals(3.048f, s.hd, 0.001f);
		// The sentence's 10.04 feet, converted: 10.04 × 0.3048 ≈ 3.060.
		assertEquals(3.060f, s.sd, 0.001f);
		// VD follows from SD and the 5 degree inclination: 3.060 × sin 5° ≈ 0.2667.
		assertEquals(0.2667f, s.vd, 0.001f);
		assertEquals(5.0f, s.inc, 0.001f);
		assertEquals(45.0f, s.az, 0.001f);
		assertEquals("M|M|M|D|Deg|%", s.hdUnit + "|" + s.sdUnit + "|" + s.vdUnit + "|" + s.incUnit + "|"
				+ s.azUnit + "|" + s.slpUnit);
		// No picture was taken for this shot, so its image path is NA.
		assertEquals("Walls|North|Tripod at gate|NA", s.cat + "|" + s.subcat + "|" + s.note + "|" + s.imagePath);
	}

	/**
	 * A 64×48 JPEG taken from the camera screen lands in the temp folder, shows on Measure as a
	 * half-size thumb and moves to the project folder on Save. With auto-store on, the camera
	 * screen stays open and each measurement stores its own picture.
	 */
	@Test
	public void pictureTakenOnTheShotIsKeptWithIt() throws Exception {
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		picture = jpg.toByteArray();

		Measure m = connectedMeasure().get();
		MyCamera cam = openPreview(m);

		touch(cam.findViewById(R.id.button_capture));
		idle();
		String sent = sent();
		// Capture must send $GO and only afterwards $ST; the picture is taken once a measurement
		// arrives and autofocus reports success.
		assertTrue(sent, sent.contains("$GO") && sent.indexOf("$ST") > sent.indexOf("$GO"));
		laserSends(HV);
		waitFor(() -> shadowOf(cam.mSurface.mCamera).hasRequestedAutoFocus());
		shadowOf(cam.mSurface.mCamera).invokeAutoFocusCallback(true, cam.mSurface.mCamera);
		assertTrue(cam.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
		// The result intent names the image file, which is written to CG.gTmpFolder.
		String image = shadowOf(cam).getResultIntent().getStringExtra("name");
		assertTrue(new File(CG.gTmpFolder, image).isFile());
		returnResult(m, cam);
		Bitmap shown = ((BitmapDrawable) ((ImageView) m.findViewById(R.id.imgCameraResult)).getDrawable()).getBitmap();
		assertEquals(32, shown.getWidth()); // the half-size thumb, not the placeholder

		m.findViewById(R.id.save_btn).performClick();
		Save save = follow(m, Save.class);
		save.findViewById(R.id.save_btn).performClick();
		// Saving moves the image from the temp folder into project 1's folder and records its file
		// name in the row.
		assertTrue(new File(CU.getDestDir(1, "Default Project"), image).isFile());
		assertFalse(new File(CG.gTmpFolder, image).exists());
		assertEquals(image, rows("SELECT IMAGE_PATH FROM MEASUREMENT"));

		// With auto-store the camera stays open: two pictures, each after its own measurement.
		CG.gCat = "Gate"; // picked after the start
		m.findViewById(R.id.chkAutoStore).performClick();
		MyCamera auto = openPreview(m);
		// Expected rows, with every column and every row separated by '|'. The first row was saved
		// before Gate was picked, so its category is NA and its note is empty.
		StringBuilder expected = new StringBuilder("3.05|" + image + "|NA|");
		String[] shots = { HV, HV2 }, hd = { "3.05", "2" };
		for (int i = 0; i < shots.length; i++) {
			laserSends(shots[i]);
			waitFor(() -> shadowOf(auto.mSurface.mCamera).hasRequestedAutoFocus());
			shadowOf(auto.mSurface.mCamera).invokeAutoFocusCallback(true, auto.mSurface.mCamera);
			// The result intent holds the latest picture's name, so it is read right after each
			// shot.
			expected.append("|" + hd[i] + "|" + shadowOf(auto).getResultIntent().getStringExtra("name") + "|Gate|");
		}
		// Unlike a capture through the button, auto-store leaves the camera screen open.
		assertFalse(auto.isFinishing());
		assertEquals(expected.toString(), rows("SELECT ROUND(HD, 2), IMAGE_PATH, CATEGORY, NOTE FROM MEASUREMENT ORDER BY ID"));
	}

	/** Measure's Preview button, and the camera's surface shown: the preview runs. */
	private MyCamera openPreview(Measure m) {
		m.findViewById(R.id.buttonPreview).performClick();
		MyCamera cam = follow(m, MyCamera.class);
		// Surface events are driven by hand: each callback gets surfaceCreated, then a 480×640
		// surfaceChanged, after which the camera must be previewing.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cam.mSurface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
		assertTrue(shadowOf(cam.mSurface.mCamera).isPreviewing());
		return cam;
	}

	/**
	 * Feet, yards and meters convert both ways, and the same unit or an unknown one such as X
	 * returns the value unchanged. A unit of NA shows the value as NA. ToFloat accepts a leading
	 * space but gives 0 for text that is not a number, here a letter O in place of a zero.
	 */
	@Test
	public void unitsDisplayAndNumbers() {
		assertEquals(3.048f, CU.convDistanceUnitFrom(10f, "F", "M"), 1e-4f);
		assertEquals(10f, CU.convDistanceUnitFrom(3.048f, "M", "F"), 1e-4f);
		assertEquals(0.9144f, CU.convDistanceUnitFrom(1f, "Y", "M"), 1e-4f);
		assertEquals(1.0936f, CU.convDistanceUnitFrom(1f, "M", "Y"), 1e-4f);
		assertEquals(9f, CU.convDistanceUnitFrom(3f, "Y", "F"), 1e-4f);
		assertEquals(1f, CU.convDistanceUnitFrom(3f, "F", "Y"), 1e-4f);
		assertEquals(7.5f, CU.convDistanceUnitFrom(7.5f, "F", "F"), 0f);
		assertEquals(7.5f, CU.convDistanceUnitFrom(7.5f, "X", "M"), 0f);

		assertEquals("HD: 3.05 M", CU.dataToDisplay("HD", 3.048f, "M", 1));
		assertEquals("VD: NA", CU.dataToDisplay("VD", 2f, "NA", 1));
		assertEquals(12.5f, CU.ToFloat(" 12.5"), 0f);
		assertEquals(0f, CU.ToFloat("1O.2"), 0f);
	}

	/**
	 * Three shots give rows styled odd, even, odd, so each page holds two odd styles and one even
	 * style. Making the HTML sets IS_MADEHTML from 0 to 1.
	 */
	@Test
	public void htmlHasOneRowPerShotUnderEachName() throws Exception {
		for (int i = 0; i < 3; i++) {
			CG.gNewData[i].shotName = "S" + i;
			assertTrue(CU.insertShotToDB(i));
		}
		assertEquals("0", rows("SELECT IS_MADEHTML FROM PROJECT WHERE ID = 1"));

		// SINGLE_PROJ writes Default.htm, while ALL_PROJ writes the project name followed by its
		// id; both land in the project's folder.
		assertTrue(CU.createHTML(1, "Default Project", CC.SINGLE_PROJ));
		String single = html("Default.htm");
		assertTrue(CU.createHTML(1, "Default Project", CC.ALL_PROJ));
		String all = html("Default Project_1.htm");
		for (String h : new String[] { single, all }) {
			// split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
			// counts every occurrence, even one at the very end.
			assertEquals(2, h.split(Pattern.quote(CC.oddLineStyle), -1).length - 1);
			assertEquals(1, h.split(Pattern.quote(CC.evenLineStyle), -1).length - 1);
			assertTrue(h.contains("S2"));
		}
		assertEquals("1", rows("SELECT IS_MADEHTML FROM PROJECT WHERE ID = 1"));
	}

	/**
	 * Reads a generated page from project 1's folder as UTF-8 text.
	 */
	static String html(String name) throws IOException {
		return new String(Files.readAllBytes(new File(CU.getDestDir(1, "Default Project"), name).toPath()),
				StandardCharsets.UTF_8);
	}
}

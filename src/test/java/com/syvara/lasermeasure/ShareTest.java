package com.syvara.lasermeasure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.HttpRequestor;
import com.syvara.lasermeasure.stubs.LocalDropboxRequestor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** Dropbox link and HTML preparation; upload of changed projects and new images. */
public class ShareTest extends AppTestBase {

	/**
	 * Each test gets fresh folders for its local server.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String PROJ = "Default Project";
	private static final String HTML = PROJ + "_1.htm";

	@After
	public void resetDropbox() {
		// Both are static and outlive a test; clearing them keeps one test's server out of the
		// next.
		DropboxClientFactory.sDbxClient = null;
		DropboxClientFactory.setHttpRequestor(null);
	}

	@Test
	public void linkStartsSignInAndHtmlIsPrepared() {
		Share share = openShare();
		assertEquals(View.VISIBLE, share.findViewById(R.id.dropbox_btn).getVisibility());
		// Not signed in: only the link button shows.
		assertEquals(View.GONE, share.findViewById(R.id.upload_btn).getVisibility());
		// Opening Share prepares the HTML before Upload is offered.
		waitForText(share, R.string.Ready_to_upload);
		assertTrue(new File(CU.getDestDir(1, PROJ), HTML).isFile());

		share.findViewById(R.id.dropbox_btn).performClick();
		Intent next = shadowOf(share).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void uploadSendsHtmlAndNewImagesOnce() throws Exception {
		File server = linkToLocalDropbox();
		byte[] image = addShot("IMG_1.jpg");

		// Two toasts: the HTML and the image.
		Share share = upload(2);
		File remote = new File(server, PROJ);
		assertArrayEquals(image, Files.readAllBytes(new File(remote, "IMG_1.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(CU.getDestDir(1, PROJ), HTML).toPath()),
				Files.readAllBytes(new File(remote, HTML).toPath()));
		assertEquals("1", rows("SELECT UPLOAD_DROPBOX FROM MEASUREMENT"));
		// After the upload the project is no longer marked changed.
		assertEquals("0|1|1", rows("SELECT IS_UPDATED, IS_MADEHTML, IS_UPLOADED_DBOX FROM PROJECT WHERE ID = 1"));
		assertEquals(share.getString(R.string.Finished_to_upload), text(share, R.id.shortDesc));

		share = openShare();
		waitForText(share, R.string.Ready_to_upload);
		share.findViewById(R.id.upload_btn).performClick();
		// Nothing new: this text is set at once, before the upload thread ends.
		assertEquals(share.getString(R.string.No_new_data_to_upload), text(share, R.id.shortDesc));
		waitForEnd(share);
		// Still two files: nothing is sent twice.
		assertEquals(2, remote.list().length);
	}

	/**
	 * A shot without image sends no image; an image missing on disk is warned about and stays new;
	 * an unchanged project gets no HTML and sends nothing again until a new shot changes it.
	 */
	@Test
	public void onlyChangedProjectsAndPresentImagesAreSent() throws Exception {
		File server = linkToLocalDropbox();
		File remote = new File(server, PROJ);
		addShot("IMG_1.jpg");
		addShot(null);
		addShot("IMG_LOST.jpg");
		// The shot keeps IMG_LOST as its name, but the file is gone.
		new File(CU.getDestDir(1, PROJ), "IMG_LOST.jpg").delete();

		Share share = upload(3);
		assertTrue(ShadowToast.showedToast(share.getString(R.string.Image_Upload_Failed)));
		assertEquals(2, remote.list().length);
		// The shot without an image and the one whose file is missing both stay unsent.
		assertEquals("1|0|0", rows("SELECT UPLOAD_DROPBOX FROM MEASUREMENT ORDER BY ID"));

		File html = new File(CU.getDestDir(1, PROJ), HTML);
		html.delete();
		for (File f : remote.listFiles())
			f.delete();
		Share again = openShare();
		waitForText(again, R.string.Ready_to_upload);
		// The project is unchanged, so Share makes no new HTML.
		assertFalse(html.exists());

		// A new shot marks the project changed again.
		addShot("IMG_2.jpg");
		// Recreated empty, the missing image can now be sent as well.
		new File(CU.getDestDir(1, PROJ), "IMG_LOST.jpg").createNewFile();
		upload(3);
		assertTrue(html.isFile());
		// HTML, IMG_2 and IMG_LOST; IMG_1 is not sent again.
		assertEquals(3, remote.list().length);
		assertFalse(new File(remote, "IMG_1.jpg").exists());
		assertEquals("1|0|1|1", rows("SELECT UPLOAD_DROPBOX FROM MEASUREMENT ORDER BY ID"));
	}

	/**
	 * With the server down nothing is marked sent and a retry is offered; once it is back, the
	 * next press sends each new file once.
	 */
	@Test
	public void failedUploadStaysNewAndGoesOnceOnTheNextPress() throws Exception {
		File server = linkToLocalDropbox();
		addShot("IMG_1.jpg");
		// A plain file, not a folder, serves as the server root.
		DropboxClientFactory.setHttpRequestor(new LocalDropboxRequestor(tmp.newFile("down"))); // stores nothing

		Share share = upload(2);
		assertEquals("0|0", rows("SELECT UPLOAD_DROPBOX, IS_UPLOADED_DBOX FROM MEASUREMENT, PROJECT"));
		// Both the HTML and the image failed.
		assertEquals(counts(share, 0, 2), text(share, R.id.detailDesc));
		// The retry offer is declined; the button is pressed again later.
		answerDialog(DialogInterface.BUTTON_NEGATIVE);

		// Dropped so that init builds a client with the working requestor.
		DropboxClientFactory.sDbxClient = null;
		DropboxClientFactory.setHttpRequestor(new LocalDropboxRequestor(server));
		DropboxClientFactory.init("access-token");
		pressUpload(share, 2);
		assertEquals(counts(share, 2, 0), text(share, R.id.detailDesc));
		assertEquals(2, new File(server, PROJ).list().length);
		assertEquals("1|1", rows("SELECT UPLOAD_DROPBOX, IS_UPLOADED_DBOX FROM MEASUREMENT, PROJECT"));
	}

	/** An upload still running when the screen is left goes on to its end. */
	@Test
	public void uploadFinishesAfterTheScreenIsLeft() throws Exception {
		File server = linkToLocalDropbox();
		// Holds the first upload request until the screen is closed.
		CountDownLatch reachable = new CountDownLatch(1);
		DropboxClientFactory.setHttpRequestor(new LocalDropboxRequestor(server) {
			@Override
			public HttpRequestor.Uploader startPost(String url, Iterable<Header> headers) throws IOException {
				try {
					reachable.await();
				} catch (InterruptedException e) {
					// startPost declares only IOException.
					throw new IOException(e);
				}
				return super.startPost(url, headers);
			}
		});
		addShot("IMG_1.jpg");
		Share share = openShare();
		waitForText(share, R.string.Ready_to_upload);
		share.findViewById(R.id.upload_btn).performClick();
		close(share);
		reachable.countDown();
		waitFor(() -> rows("SELECT UPLOAD_DROPBOX, IS_UPLOADED_DBOX FROM MEASUREMENT, PROJECT").equals("1|1"));
		assertEquals(2, new File(server, PROJ).list().length);
	}

	private static String counts(Share share, int success, int fail) {
		return share.getString(R.string.Success) + ":" + success + ", " + share.getString(R.string.Fail) + ":" + fail;
	}

	/** Signed in (the token a finished sign-in leaves) with the local Dropbox stand-in. */
	private File linkToLocalDropbox() throws Exception {
		// commit() writes at once, so the token is there before Share reads it.
		main.getSharedPreferences("dropbox-token", Context.MODE_PRIVATE).edit()
				.putString("access-token", "access-token").commit();
		File server = tmp.newFolder("dropbox");
		// Drops a cached client so the next one built uses the local requestor.
		DropboxClientFactory.sDbxClient = null;
		DropboxClientFactory.setHttpRequestor(new LocalDropboxRequestor(server));
		return server;
	}

	/** A shot of the current project, stored as the app does (image null: no picture); its image's bytes. */
	private byte[] addShot(String image) throws Exception {
		CG.gNewData[CG.gQidx].hd = 12.5f;
		CG.gNewData[CG.gQidx].hdUnit = CC.UNIT_METER;
		File stored = storeShot(CG.gQidx, image);
		CG.gNewData[CG.gQidx] = new D_ShotData(main);
		// Five slots used in turn: after 4 comes 0; each used slot is replaced by a fresh one.
		CG.gQidx = (CG.gQidx + 1) % 5;
		return (image == null) ? null : Files.readAllBytes(stored.toPath());
	}

	/** Opens Share, waits for the HTML, presses Upload, waits for its end and `toasts` toasts (upload answers, warnings). */
	private Share upload(int toasts) {
		Share share = openShare();
		waitForText(share, R.string.Ready_to_upload);
		pressUpload(share, toasts);
		return share;
	}

	/** Presses Upload and waits for the given number of toasts and the upload's end. */
	private void pressUpload(Share share, int toasts) {
		// Counted before the press, since earlier toasts stay counted; ">=" lets extra warnings
		// pass.
		int before = ShadowToast.shownToastCount();
		share.findViewById(R.id.upload_btn).performClick();
		waitFor(() -> ShadowToast.shownToastCount() >= before + toasts);
		waitForEnd(share);
	}

	/** Waits until the upload thread's end message took the spinner away. */
	private void waitForEnd(Share share) {
		waitFor(() -> share.findViewById(R.id.waitingBar).getVisibility() != View.VISIBLE);
	}

	private Share openShare() {
		main.findViewById(R.id.main_share).performClick();
		return follow(main, Share.class);
	}

	private void waitForText(Share share, int resId) {
		waitFor(() -> text(share, R.id.shortDesc).equals(share.getString(resId)));
	}
}

/*
 * Tests for ImageGrid, the screen that lists the files in the PEM folder on external storage.
 * Before each test, files writes two images, a recording with its thumbnail, and a text file, of
 * which the grid lists three. Tests open the activity, find adapter positions by file name, and
 * read the intent each tap starts. Media answers the platform's call under the MediaStore
 * authority, so the photo button can build its capture intent.
 */
package com.dorvaza.pem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvaza.contentframe.BaseFooterItemView;
import com.dorvaza.contentframe.DirListItemView;
import com.dorvaza.network.FileSDkCaller;
import com.dorvaza.player.PEMPlayView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** The snapshots screen over the files under /PEM/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapshotsTest {
	static File dir() {
		return new File(Environment.getExternalStorageDirectory(), "PEM");
	}

	private ActivityController<ImageGrid> c;
	private GridView grid;

	/** An image as the player's snapshot or the camera writes it. */
	static File image(String name, int w, int h) throws IOException {
		// mkdirs creates the folder on first use; later calls find it already there.
		dir().mkdirs();
		File f = new File(dir(), name);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(40, 120, 200));
		try (FileOutputStream o = new FileOutputStream(f)) {
			// The name's ending picks PNG; anything else, including a name with no ending, is
			// written as JPEG.
			b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	/** The media scanner that Android asks before it hands a file to the camera: the file's uri comes back. */
	public static class Media extends ContentProvider {
		/**
		 * path is the argument the caller passes, returned unchanged as a file uri under
		 * EXTRA_STREAM. The other methods return empty values.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return b;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void files() throws IOException {
		// Five files in all; the grid shows a.jpg, c.png and the .rcf, leaving out the thumbnail
		// and notes.txt.
		image("a.jpg", 64, 48);
		image("c.png", 40, 30);
		// a recording as the player leaves it: the .rcf and its thumbnail without the ending
		image("cam_20240101", 64, 48);
		new FileOutputStream(new File(dir(), "cam_20240101.rcf")).close();
		new FileOutputStream(new File(dir(), "notes.txt")).close();
	}

	private void open() {
		c = Robolectric.buildActivity(ImageGrid.class).setup();
		grid = (GridView) c.get().findViewById(R.id.snapimagegrid);
	}

	private int pos(String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((File) grid.getAdapter().getItem(i)).getName().equals(name))
				return i;
		// -1 means no file with that name is listed.
		return -1;
	}

	private View footer(int i) {
		// Child i of the footer bar: 0 toggles delete mode and 1 takes a photo.
		return ((BaseFooterItemView) ((LinearLayout) c.get().findViewById(R.id.basefooter)).getChildAt(i)).button;
	}

	private Intent tap(String name) {
		grid.performItemClick(null, pos(name), 0);
		// Null when the tap started no activity, which is how delete mode is detected.
		return shadowOf(c.get()).getNextStartedActivity();
	}

	@Test
	public void listsOpensImagesAndRecordingsAndTakesPhoto() throws IOException {
		open();
		assertEquals("录像与截图", ((android.widget.TextView) c.get().findViewById(R.id.basetitle)).getText());
		assertEquals(3, grid.getAdapter().getCount());
		Session.shot(c.get().getWindow().getDecorView(), "snapshots.png");
		// every image opens the viewer on the image paths only, at its own place among them
		for (String n : new String[] { "a.jpg", "c.png" }) {
			Intent i = tap(n);
			assertEquals(ImageViewer.class.getName(), i.getComponent().getClassName());
			ArrayList<String> fs = i.getStringArrayListExtra("fs");
			// fs holds only the two images, not the recording, and index is the tapped file's
			// place in that list.
			assertEquals(2, fs.size());
			assertEquals(new File(dir(), n).getAbsolutePath(), fs.get(i.getIntExtra("index", -1)));
		}
		Intent i = tap("cam_20240101.rcf");
		assertEquals(PEMPlayView.class.getName(), i.getComponent().getClassName());
		UserBaseInfo app = (UserBaseInfo) RuntimeEnvironment.getApplication();
		// Tapping a recording sets playList, index and FileSDkCaller on the app for the player to
		// read.
		assertEquals(new File(dir(), "cam_20240101.rcf").getAbsolutePath(), app.playList.childCha.get(app.index).phy);
		assertEquals(FileSDkCaller.class, app.getPlayCaller());
		// the photo button: the camera app writes to the given file, which shows on return
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		footer(1).performClick();
		i = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
		File out = new File(((Uri) i.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(dir().getAbsolutePath(), out.getParent());
		// Writes the file the camera app would. pause and resume then make the grid read the
		// folder again, so 3 files become 4.
		image(out.getName(), 80, 60);
		c.pause().resume();
		assertEquals(4, grid.getAdapter().getCount());
	}

	@Test
	public void headButtonSwitchesListAndGrid() {
		open();
		int cols = grid.getNumColumns();
		assertEquals(4, cols); // 320dp screen, one column per 80dp
		View sw = c.get().findViewById(R.id.baseheadbutton2);
		final int[] told = { 0 };
		// Counts change notifications, so one switch must give exactly one.
		grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				told[0]++;
			}
		});
		sw.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getNumColumns());
		assertEquals("the grid makes the shown items again", 1, told[0]);
		DirListItemView row = (DirListItemView) grid.getAdapter().getView(pos("a.jpg"), null, grid);
		assertEquals("a.jpg", row.maintv.getText());
		sw.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cols, grid.getNumColumns());
		// Back in grid mode, a list row passed in to be reused is not reused: a new ImageView is
		// returned.
		assertTrue(grid.getAdapter().getView(0, row, grid) instanceof ImageView);
	}

	@Test
	public void deleteModeRemovesFilesAndBackLeavesItFirst() {
		open();
		footer(0).performClick();
		// In delete mode a tap starts nothing and deletes the file. Deleting the .rcf also removes
		// its thumbnail without an ending, so 3 entries minus 2 leave 1.
		assertNull(tap("cam_20240101.rcf"));
		assertFalse(new File(dir(), "cam_20240101.rcf").exists());
		assertFalse("the thumbnail goes too", new File(dir(), "cam_20240101").exists());
		assertNull(tap("a.jpg"));
		assertFalse(new File(dir(), "a.jpg").exists());
		assertEquals(1, grid.getAdapter().getCount());
		View back = c.get().findViewById(R.id.basebackbutton);
		// The first back only leaves delete mode; the second finishes the activity.
		back.performClick();
		assertFalse(c.get().isFinishing());
		assertNotNull("out of delete mode a tap opens again", tap("c.png"));
		assertTrue(new File(dir(), "c.png").exists());
		back.performClick();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void missingFolderGivesEmptyList() {
		// The folder exists from files(), so listFiles returns its five entries, which must be
		// removed before the folder itself can be deleted.
		for (File f : dir().listFiles())
			f.delete();
		dir().delete();
		open();
		assertEquals(0, grid.getAdapter().getCount());
	}
}

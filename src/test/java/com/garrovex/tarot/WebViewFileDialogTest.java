/*
 * Drives the main activity's menu items and history button under Robolectric, then checks each
 * activity they start. The about and help pages must load their bundled asset URLs, and the file
 * dialog must open folders, return a picked or newly named path, refuse a blank name and cancel on
 * back. Each follow-on activity is built from the intent the previous one recorded as started, so
 * the order of click, then getNextStartedActivity, then build matters.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewFileDialogTest {
	@Test
	public void aboutAndHelpLoadTheirPages() throws Exception {
		EnterTarot main = AppStart.start().get();
		for (int item : new int[] { R.id.showAbout, R.id.showHelp }) {
			main.onOptionsItemSelected(new RoboMenuItem(item));
			// getNextStartedActivity pops the intent the menu item recorded, and setup runs the
			// page's lifecycle so its WebView has already loaded a URL.
			TarotWebView page = Robolectric.buildActivity(TarotWebView.class, shadowOf(main).getNextStartedActivity()).setup().get();
			String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
			assertEquals(item == R.id.showAbout ? "file:///android_asset/www/about.html" : "file:///android_asset/www/help.html", url);
		}
	}

	@Test
	public void fileDialogOpensFoldersPicksCreatesAndCancels() throws Exception {
		EnterTarot main = AppStart.start().get();
		Tarot tarot = (Tarot) main.getApplication();
		File folder = new File(tarot.getDataPath(), "fd");
		File file = new File(folder, "pick.xml");
		// mkdirs returns false if fd already exists, so the data path must not hold it yet; the
		// short-circuit then also skips creating the file.
		assertTrue(folder.mkdirs() && file.createNewFile());
		main.findViewById(R.id.showHistory).performClick();
		ReadingsList list = Robolectric.buildActivity(ReadingsList.class, shadowOf(main).getNextStartedActivity()).setup().get();

		// MODE_OPEN: New is off, Select only after a file is tapped in the opened folder
		FileDialog open = ReadingsListTest.fileDialog(list, R.string.menu_import);
		assertFalse(open.findViewById(R.id.fdButtonNew).isEnabled());
		ReadingsListTest.tap(open, folder);
		assertTrue(((TextView) open.findViewById(R.id.fdpath)).getText().toString().contains(folder.getPath()));
		assertFalse(open.findViewById(R.id.fdButtonSelect).isEnabled());
		ReadingsListTest.tap(open, file);
		open.findViewById(R.id.fdButtonSelect).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(open).getResultCode());
		assertEquals(file.getAbsolutePath(), shadowOf(open).getResultIntent().getStringExtra("RESULT_PATH"));

		// MODE_CREATE: an empty name is refused, a typed one is created in the current folder
		FileDialog create = ReadingsListTest.fileDialog(list, R.string.menu_export);
		ReadingsListTest.tap(create, folder);
		create.findViewById(R.id.fdButtonNew).performClick();
		assertEquals(View.VISIBLE, create.findViewById(R.id.fdLinearLayoutCreate).getVisibility());
		EditText name = (EditText) create.findViewById(R.id.fdEditTextFile);
		// A name of one space must be refused like an empty one, giving the fd_no_data toast and
		// leaving the dialog open.
		name.setText(" ");
		create.findViewById(R.id.fdButtonCreate).performClick();
		assertEquals(create.getString(R.string.fd_no_data), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		name.setText("new.xml");
		create.findViewById(R.id.fdButtonCreate).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// The result joins the tapped folder's absolute path and the typed name with a slash.
		assertEquals(folder.getAbsolutePath() + "/new.xml", shadowOf(create).getResultIntent().getStringExtra("RESULT_PATH"));

		// back leaves with RESULT_CANCELED and the caller does nothing
		FileDialog back = ReadingsListTest.fileDialog(list, R.string.menu_import);
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		ReadingsListTest.handBack(list, back);
		// The latest toast is still the one from the blank name, which shows the cancelled
		// hand-back raised no new toast.
		assertEquals(create.getString(R.string.fd_no_data), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}

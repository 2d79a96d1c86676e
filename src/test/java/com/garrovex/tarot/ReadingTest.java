/*
 * Tests the reading screen that DealTarot's "Deal for layout" opens: saving and editing a reading,
 * sending it, taking a screenshot and playing a deal sound. dealt builds the main screen and
 * DealTarot once per test and stores the application in `tarot`. Each call then starts a fresh
 * DisplayTarotLayout holding a new hand. edit fills EditReading, confirms it and hands its result
 * back to the caller through receiveResult, which is how the saved reading reaches the caller.
 * rows counts every stored reading.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest {
	/**
	 * Set by the first call to dealt and used by rows and the assertions.
	 */
	private Tarot tarot;
	private DealTarot deal;

	/** Main menu, DealTarot, "Deal for layout": the DisplayTarotLayout that DealTarot starts. */
	private DisplayTarotLayout dealt() throws Exception {
		// Later calls reuse the same DealTarot, so a second hand comes from the same deal screen.
		if (deal == null) {
			EnterTarot main = AppStart.start().get();
			tarot = (Tarot) main.getApplication();
			main.findViewById(R.id.dealTarot).performClick();
			deal = Robolectric.buildActivity(DealTarot.class, shadowOf(main).getNextStartedActivity()).setup().get();
		}
		deal.findViewById(R.id.dealForLayout).performClick();
		return Robolectric.buildActivity(DisplayTarotLayout.class, shadowOf(deal).getNextStartedActivity()).setup().get();
	}

	/** Fills in the EditReading that caller started, confirms it and hands its result back. */
	private void edit(Activity caller, String client, String question, String answer) {
		// Builds the editor the caller just started and fills it in.
		edit(caller, Robolectric.buildActivity(EditReading.class, shadowOf(caller).getNextStartedActivity()).setup().get(),
				client, question, answer);
	}

	private void edit(Activity caller, EditReading edit, String client, String question, String answer) {
		((EditText) edit.findViewById(R.id.clientNameEdit)).setText(client);
		((EditText) edit.findViewById(R.id.title)).setText(question);
		((EditText) edit.findViewById(R.id.body)).setText(answer);
		edit.findViewById(R.id.confirm).performClick();
		assertTrue(edit.isFinishing());
		// Delivers the editor's result code and data to the caller, using the editor's own start
		// intent as the request.
		shadowOf(caller).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	private int rows() {
		// Dates from 0 to Long.MAX_VALUE with an empty client filter cover every reading.
		return tarot.getmDbHelper().getReadingsByDate(0, Long.MAX_VALUE, "").size();
	}

	@Test
	public void saveNewReadingThenEditIt() throws Exception {
		DisplayTarotLayout display = dealt();
		int before = rows();
		display.onOptionsItemSelected(new RoboMenuItem(R.id.edit_reading_item2));
		edit(display, "Ann", "Will it work?", "Yes");
		// Saving from the menu marks the reading saved, keeps the screen open and leaves the
		// drawer visible.
		assertTrue(tarot.isReadingSaved());
		assertFalse(display.isFinishing());
		assertEquals(View.VISIBLE, display.findViewById(R.id.drawer).getVisibility());
		long id = tarot.getReading().getReadingId();
		Reading r = tarot.getmDbHelper().getReadingByReadingId(id);
		TLayout lt = tarot.getTarotLayouts().get(tarot.getSelectedLayoutIdx());
		// Joins five fields into one string, so a single failure shows all of them.
		assertEquals("Ann|Will it work?|Yes|" + lt.getLayoutId() + "|" + lt.getTlName(),
				r.getClient() + "|" + r.getQuestion() + "|" + r.getInterpretation() + "|" + r.getLayout() + "|" + r.getLtName());
		assertEquals(tarot.getCardsInHand(), r.getCardsList());
		assertEquals(before + 1, rows());

		// editing it again shows the stored values and updates the same row
		display.onOptionsItemSelected(new RoboMenuItem(R.id.edit_reading_item2));
		EditReading shown = Robolectric.buildActivity(EditReading.class, shadowOf(display).getNextStartedActivity()).setup().get();
		assertEquals("Ann|Will it work?", ((EditText) shown.findViewById(R.id.clientNameEdit)).getText() + "|"
				+ ((EditText) shown.findViewById(R.id.title)).getText());
		// Changes the client and answer on the already-saved reading.
		edit(display, shown, "Bob", "Will it work?", "No");
		assertEquals("Bob", tarot.getmDbHelper().getReadingByReadingId(id).getClient());
		assertEquals("No", tarot.getmDbHelper().getReadingByReadingId(id).getInterpretation());
		// The count stays at before + 1, so the second save updated the row rather than adding
		// one.
		assertEquals(before + 1, rows());

		// back on an unsaved hand asks to save; Yes opens the editor and saving closes the screen
		display.onBackPressed();
		assertTrue(display.isFinishing());
		display = dealt();
		// The fresh hand is unsaved, so back shows the save dialog; its Yes button opens the
		// editor.
		display.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		edit(display, "Cy", "Again?", "Maybe");
		// Confirming that editor saves the reading and also closes the screen.
		assertTrue(display.isFinishing());
		assertEquals("Cy", tarot.getmDbHelper().getReadingByReadingId(tarot.getReading().getReadingId()).getClient());
	}

	@Test
	public void sendReadingMailsCardsAndAnswerOnceSaved() throws Exception {
		DisplayTarotLayout display = dealt();
		display.onOptionsItemSelected(new RoboMenuItem(R.id.send_reading_item2));
		// Before any save, Send only shows a toast and starts nothing.
		assertEquals(display.getString(R.string.toast_edit_reading_first), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(display).getNextStartedActivity());

		display.onOptionsItemSelected(new RoboMenuItem(R.id.edit_reading_item2));
		// Client and question stay empty; an answer alone is enough for Send to go ahead.
		edit(display, "", "", "Good times");
		display.onOptionsItemSelected(new RoboMenuItem(R.id.send_reading_item2));
		Intent chooser = shadowOf(display).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		for (String card : tarot.getCardsInHand()) {
			// Hand entries look like "id" or "id:R"; the text before ':' is the card id used to
			// look up its name.
			assertTrue(text, text.contains(tarot.getCardById(card.split(":")[0]).getCardName()));
		}
		assertTrue(text, text.contains("Good times"));
	}

	@Test
	public void screenshotWritesPngToDataFolder() throws Exception {
		DisplayTarotLayout display = dealt();
		File png = new File(tarot.getDataPath(), display.getString(R.string.screenshot_file) + ".png");
		// Deleted first, so isFile proves this run wrote the file.
		png.delete();
		display.onOptionsItemSelected(new RoboMenuItem(R.id.take_screenshot_item2));
		assertTrue(png.isFile());
		byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
		// The first four bytes must be the PNG signature 0x89 'P' 'N' 'G'. ISO-8859-1 maps each
		// byte to one char.
		assertEquals("\u0089PNG", new String(head, StandardCharsets.ISO_8859_1));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" " + png.getAbsolutePath()));
	}

	@Test
	public void dealPlaysSoundWithExtraSoundsFile() throws Exception {
		// sound on and an extra sounds folder whose file gives sound 2 by child elements
		Context app = RuntimeEnvironment.getApplication();
		// Writes the sounds file and the preferences before dealt starts the app, so Tarot reads
		// them at start. commit writes synchronously.
		File dir = new File(app.getFilesDir(), "sounds");
		dir.mkdirs();
		Files.write(new File(dir, "mine.xml").toPath(), ("<sounds><sound><id>2</id>"
				+ "<path>www/sounds/0_deal.wav</path></sound></sounds>").getBytes(StandardCharsets.UTF_8));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_sound", true)
				.putString("extra_sounds", dir.getPath()).commit();
		dealt();
		// Reflection reads the application's private spool and Robolectric's list of played
		// sounds. Exactly one sound was played while dealing.
		Field spool = Tarot.class.getDeclaredField("spool");
		spool.setAccessible(true);
		Field played = ShadowSoundPool.class.getDeclaredField("playedSounds");
		played.setAccessible(true);
		assertEquals(1, ((List<?>) played.get(shadowOf((SoundPool) spool.get(tarot)))).size());
	}
}

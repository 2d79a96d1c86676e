/*
 * Needs native graphics mode so drawing the decor view yields real pixels; the PNG is written
 * first, then a depth-first walk prints the text of every TextView nested at any depth, buttons
 * included.
 */
package com.garrovex.tarot;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, writes target/main-menu.png and prints the menu entries.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		EnterTarot main = AppStart.start().get();
		View root = main.getWindow().getDecorView();
		// The decor view must already be laid out, because createBitmap rejects a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The target folder must already exist, since FileOutputStream does not create it;
		// try-with-resources closes the stream.
		try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print((ViewGroup) main.findViewById(R.id.mainScrollView));
	}

	/**
	 * Recurses into each child group and skips views that are neither groups nor text views.
	 */
	private static void print(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof ViewGroup) {
				print((ViewGroup) v);
			} else if (v instanceof TextView) {
				System.out.println(((TextView) v).getText());
			}
		}
	}
}

package com.brimerio.ice;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimerio.ice.data.PersonalView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): opens the manifest's launcher activity as a new user sees it, prints
 * the texts of the card and of every dialog over it, and writes each as a PNG under target/. It
 * taps nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Launch as a fresh install, so the licence dialog shows over the card.
		ICECardActivity card = AppStart.launch();
		show("card", card.getWindow().getDecorView());
		int n = 0;
		// Shown dialogs include dismissed ones, so only those still showing are written. They are
		// numbered in the order shown.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				show("dialog-" + (++n), d.getWindow().getDecorView());
			}
		}
	}

	static void show(String name, View root) throws Exception {
		System.out.println("== " + name + " ==");
		printTexts(root);
		// createBitmap throws on a zero width or height, so an unlaid-out root still gets a 1x1
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// target/ must already exist, or FileOutputStream throws.
		File png = new File("target", "start-" + name + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("(" + png.getPath() + ")");
	}

	static void printTexts(View v) {
		// Invisible and gone subtrees are skipped entirely.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// An empty TextView prints nothing and is not descended into.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		} else if (v instanceof PersonalView) {
			// PersonalView draws its texts on its canvas.
			v.draw(new Canvas() {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					System.out.println(text);
				}

				@Override
				public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				}
			});
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

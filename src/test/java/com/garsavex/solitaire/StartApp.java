/*
 * Each screen is captured by rendering its window's decor view into an ARGB bitmap and saving it
 * as a PNG; native graphics mode makes the Canvas draw real pixels. The new-features popup is
 * optional: when start-up shows no dialog, that picture is skipped and the lobby is captured twice
 * in the same state.
 */
package com.garsavex.solitaire;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android does (README: "Start the app"), and writes a picture of each screen it
 * reaches into target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		LobbyActivity lobby = AppStart.lobby();
		picture(lobby.getWindow().getDecorView(), "1-lobby-new-features");
		Dialog popup = ShadowDialog.getLatestDialog();
		if (popup != null) {
			picture(popup.getWindow().getDecorView(), "2-new-features-popup");
			popup.dismiss();
		}
		picture(lobby.getWindow().getDecorView(), "3-lobby");
		lobby.findViewById(R.id.lobby_play_button).performClick();
		Activity game = AppStart.next(lobby, GameActivityPort.class);
		AppStart.idle(2000);
		picture(game.getWindow().getDecorView(), "4-game");
	}

	private static void picture(View view, String name) throws IOException {
		// createBitmap rejects a zero width or height, so a view that has not been laid out yet
		// gives a 1x1 picture instead of an exception.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// mkdirs returns false when the folder already exists; the result is not needed.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/screens/" + name + ".png");
	}
}

package com.garsavex.solitaire;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garsavex.solitaire.options.Options;
import com.garsavex.solitaire.saves.FileManager;
import com.garsavex.solitaire.saves.GameSave;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Wins a normal draw-1 game as a player does: a save one move from the end, Play, continue, a tap on the last card. */
final class WonGame {

	private WonGame() {
	}

	/** From the lobby, with the win animation skipped; returns the game once the king has landed. */
	static MainActivity win(LobbyActivity lobby) {
		Options.skipAnims(true);
		save(lobby);
		lobby.findViewById(R.id.lobby_play_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_main_button).performClick();
		MainActivity game = AppStart.next(lobby, GameActivityPort.class);
		AppStart.idle(500);
		tap(game.getGameManager().getBoard().getColumns()[0].get(0).getView());
		AppStart.idle(2000);
		return game;
	}

	/** Normal draw-1 save: every foundation full but the king of hearts, alone on the first column. */
	static void save(Context context) {
		FileManager.writeSave(context, new GameSave("131/1", "", "", "121;132;133;134", 7, 500, 90, 1, 120000, false, true, 0, 0, 0, -1, new ArrayList<>()));
	}

	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}
}

/*
 * Picks solitaire deals from the games table by draw count, mode and a completion percent range
 * read from the app's config profile. Each method builds its own DataAdapter, runs createDatabase
 * and open, queries, then closes both cursor and adapter. chooseGame returns a random matching row
 * as "id/deck", with "/percent" added for daily challenges. getDailyChallengePlayableIds lists
 * daily challenge candidates, and getThisGame fetches one deal by id.
 */
package com.garsavex.solitaire.databank;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.dailychallenge.DCGameDescriptor;
import com.garsavex.solitaire.options.Options;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GameChooser {

	public static String chooseGame(Context c, boolean isVegas, boolean isOneDraw, boolean isDailyChallenge){
		Log.d("important", "Asked to choose a game "+isVegas+" / "+isOneDraw);
		DataAdapter mDbHelper = new DataAdapter(c);
		mDbHelper.createDatabase(c);
		mDbHelper.open();

		// These defaults stay if the config cannot be read. If max fails after min was read, the
		// new min is kept with the default max.
		int completionMin = 30;
		int completionMax = 70;

		try {
			JSONObject config = ((SolitaireApplication)c.getApplicationContext()).getConfigManager().getProfile().getJSONObject("Games").getJSONObject("settings");

			// Branch order decides the config key: Vegas comes first, then the winning hands
			// option, then daily challenge, then normal. For example, non-Vegas with winning hands
			// on and isDailyChallenge true reads "winning_deal".
			if(isVegas){

				config = config.getJSONObject("vegas_"+(isOneDraw ? "1" : "3"));
				config = config.getJSONObject("default");
				completionMin = config.getInt("min");
				completionMax = config.getInt("max");

			}else{

				if(Options.isWinningHandsEnabled()){
					config = config.getJSONObject("winning_deal");
					config = config.getJSONObject("default");
					completionMin = config.getInt("min");
					completionMax = config.getInt("max");
				}else{
					if(isDailyChallenge){
						config = config.getJSONObject("daily_challenge");
						config = config.getJSONObject("default");
						completionMin = config.getInt("min");
						completionMax = config.getInt("max");
					}else{
						config = config.getJSONObject("normal_"+(isOneDraw ? "1" : "3"));
						config = config.getJSONObject("default");
						completionMin = config.getInt("min");
						completionMax = config.getInt("max");
					}

				}

			}

		} catch (Exception e) {
			Log.e("important", "Could not read config file", e);
		}

		// Both percent bounds are inclusive.
		Cursor mCur = mDbHelper.getResultData("SELECT * FROM games WHERE cards = '"+ (isOneDraw ? 1 : 3) +"' AND mode = '"+(isVegas ? "vegas" : "normal") +"' AND percent >= "+completionMin+ " AND percent <= " + completionMax);
		int rows = mCur.getCount();
		// A range that holds no game of this draw count and mode falls back to all of its games.
		if(rows == 0){
			mCur.close();
			mCur = mDbHelper.getResultData("SELECT * FROM games WHERE cards = ? AND mode = ?", String.valueOf(isOneDraw ? 1 : 3), isVegas ? "vegas" : "normal");
			rows = mCur.getCount();
		}

		Log.d("important", "Request ("+(isVegas ? 'V' : 'N')+" ; "+ (isOneDraw ? 1 : 3) +"), completion between "+completionMin+" and "+completionMax+", gave "+rows+ " games");

		// Math.random is below 1, so offset falls in 0..rows-1. For example, 5 rows and 0.93 give
		// floor(4.65) = 4, the last row.
		int offset = (int) Math.floor(Math.random()*rows);

		mCur.moveToPosition(offset);

		String gameDeck = mCur.getString(mCur.getColumnIndex("deck"));

		int gameIndex = mCur.getInt(mCur.getColumnIndex("id"));
		String gameDesc = gameIndex+"/"+gameDeck;
		// The percent is read as a float, so a row with id 12 gives "12/<deck>/48.5".
		if(isDailyChallenge){
			gameDesc+="/"+mCur.getFloat(mCur.getColumnIndex("percent"));
		}

		Log.d("important", "Chose game "+gameIndex+" : "+gameDesc);

		mCur.close();
		mDbHelper.close();

		return gameDesc;

	}

	/**
	 * Only normal mode is searched. There is no fallback, so an empty range returns an empty
	 * array.
	 */
	public static DCGameDescriptor[] getDailyChallengePlayableIds(Context c, int cards){
		DataAdapter mDbHelper = new DataAdapter(c);
		mDbHelper.createDatabase(c);
		mDbHelper.open();

		int completionMin = 30;
		int completionMax = 70;
		
		JSONObject config = null;
		
		try {
			config = ((SolitaireApplication)c.getApplicationContext()).getConfigManager().getProfile().getJSONObject("Games").getJSONObject("settings");
			config = config.getJSONObject("daily_challenge");
			config = config.getJSONObject("default");
			completionMin = config.getInt("min");
			completionMax = config.getInt("max");
		} catch (Exception e) {
			Log.e("important", "Could not read config file", e);
		}

		Cursor mCur = mDbHelper.getResultData("SELECT id,percent FROM games WHERE cards = '"+ cards +"' AND mode = 'normal' AND percent >= "+completionMin+ " AND percent <= " + completionMax);
		
		List<DCGameDescriptor> games = new ArrayList<DCGameDescriptor>();
		
		// getResultData already moved onto the first row, so the loop reads that row before
		// advancing. An empty result starts after the last row and is skipped.
		while(!mCur.isAfterLast()){
			games.add(new DCGameDescriptor(mCur.getInt(mCur.getColumnIndex("id")), mCur.getFloat(mCur.getColumnIndex("percent"))));
			mCur.moveToNext();
		}
		mCur.close();
				
		mDbHelper.close();

		return games.toArray(new DCGameDescriptor[]{});

	}
	
	public static String getThisGame(Context c, int id){
		DataAdapter mDbHelper = new DataAdapter(c);
		mDbHelper.createDatabase(c);
		mDbHelper.open();

		Log.d("important", "Asking game "+id);

		// Reads the row that getResultData moved onto, as "id/deck" with no percent.
		Cursor mCur = mDbHelper.getResultData("SELECT * FROM games WHERE id = '"+ id +"'");

		String gameDeck = mCur.getString(mCur.getColumnIndex("deck"));

		int gameIndex = mCur.getInt(mCur.getColumnIndex("id"));
		String gameDesc = gameIndex+"/"+gameDeck;

		Log.d("important", "Chose game "+gameIndex+" : "+gameDesc);

		mCur.close();
		mDbHelper.close();

		return gameDesc;

	}

}

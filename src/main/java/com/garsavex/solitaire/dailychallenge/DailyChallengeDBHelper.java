/*
 * Stores and queries daily-challenge months in Realm. Months are generated one at a time from
 * GameChooser.chooseGame or a whole year at once from descriptor arrays, and each is written as a
 * DCMonth under year + "-" + month, with month zero-based as in GregorianCalendar. Every lookup
 * helper treats the month as present only when exactly one record matches that key, then scans its
 * days for the one whose value equals the one-based day number; changes to days go through Realm
 * transactions.
 */
package com.garsavex.solitaire.dailychallenge;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.garsavex.solitaire.databank.GameChooser;
import com.garsavex.solitaire.saves.GameSave;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.Arrays;
import java.util.GregorianCalendar;

public class DailyChallengeDBHelper {

    /**
     * True when at least one record has the key; with value as primary key that means exactly one.
     */
    public static boolean monthExists (Realm db, int year, int month){
        RealmResults<DCMonth> results = db.where(DCMonth.class).equalTo("value", year + "-" + month).findAll();

        return results.size() == 0 ? false : true;

    }

    /**
     * Each day flips a coin for one-card mode and asks chooseGame for a matching game, returned as
     * a slash-separated string whose first three parts are the id (parsed with Integer.decode),
     * the save and the win percentage; fewer parts throw.
     */
    public static void createMonth(Context context, Realm db, int year, int month){
        final RealmList<DCDay> dayList = new RealmList<DCDay>();

        for(int day = 0; day < getNumberOfDayForMonth(year, month) ; day++){
            DCDay aDay = new DCDay();
            aDay.setBegun(false);
            aDay.setFinished(false);
            int conf = (int) Math.floor(Math.random()*2);
            String game = GameChooser.chooseGame(context, false, (conf == 1), true);
            aDay.setVegas(false);
            aDay.setOneCard((conf == 1));
            aDay.setGameId(Integer.decode(game.split("/")[0]));
            aDay.setGameSave(game.split("/")[1]);
            aDay.setWinPercentage(Float.valueOf(game.split("/")[2]));
            // Day values are one-based, so loop index 0 is stored as day 1; every lookup by day
            // depends on this.
            aDay.setValue(day+1);

            dayList.add(aDay);
        }

        final DCMonth dcMonth = new DCMonth();
        dcMonth.setDays(dayList);
        dcMonth.setInitialized(true);
        dcMonth.setValue(year + "-" + month);

        // copyToRealmOrUpdate overwrites a month already stored under the same key, so calling
        // this again regenerates the month and drops its progress.
        db.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(dcMonth);
            }
        });
    }

    /**
     * Builds months 0 to 11, committing each in its own transaction, so an exception partway
     * leaves the earlier months stored. Both descriptor arrays are fetched once, for arguments 1
     * and 3, and reused for every day.
     */
    public static void createYear(Context context, Realm db, int year){

        DCGameDescriptor[] games1 = GameChooser.getDailyChallengePlayableIds(context, 1);
        DCGameDescriptor[] games3 = GameChooser.getDailyChallengePlayableIds(context, 3);

        for(int month = 0; month < 12 ; month++){

            final RealmList<DCDay> dayList = new RealmList<DCDay>();

            for(int day = 0; day < getNumberOfDayForMonth(year, month) ; day++){
                DCDay aDay = new DCDay();
                aDay.setBegun(false);
                aDay.setFinished(false);

                int conf = (int) Math.floor(Math.random()*2);
                boolean isOneCard = conf == 1;

                // One-card days draw from the array fetched with 1, the rest from the array
                // fetched with 3.
                DCGameDescriptor dcGameDescriptor = getRandomDescriptor(isOneCard ? games1 : games3);


                aDay.setVegas(false);
                aDay.setOneCard(isOneCard);
                aDay.setGameId(dcGameDescriptor.getId());
                aDay.setGameSave("");
                aDay.setWinPercentage(dcGameDescriptor.getPercentage());
                aDay.setValue(day+1);

                dayList.add(aDay);
            }

            final DCMonth dcMonth = new DCMonth();
            dcMonth.setDays(dayList);
            dcMonth.setInitialized(true);
            dcMonth.setValue(year + "-" + month);

            db.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(dcMonth);
                }
            });
        }
    }

    /**
     * Math.random() is below 1, so the floored index runs from 0 to length - 1; an empty array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static DCGameDescriptor getRandomDescriptor(DCGameDescriptor[] games){
        return games[(int)Math.floor(Math.random()*games.length)];
    }

    /**
     * Returns 0 when the month has not been created.
     */
    public static int getFinishedGames(Realm db, int year, int month){
        RealmResults<DCMonth> results = db.where(DCMonth.class).equalTo("value", year + "-" + month).findAll();
        int count = 0;
        if(results.size() == 1){
            RealmList<DCDay> dayList = results.get(0).getDays();
            for(int i = 0; i < dayList.size(); i++ ){
                if (dayList.get(i).isFinished())
                    count++;
            }
        }

        return count;
    }

    /**
     * One slot per calendar day at index day - 1, all false when the month is missing; a stored
     * day value outside 1..length would throw.
     */
    public static boolean[] areDaysFinished(Realm db, int year, int month){
        boolean[] ret = new boolean[getNumberOfDayForMonth(year, month)];
        Arrays.fill(ret, false);
        RealmResults<DCMonth> results = db.where(DCMonth.class).equalTo("value", year + "-" + month).findAll();
        if(results.size() == 1){
            RealmList<DCDay> dayList = results.get(0).getDays();
            for(int i = 0; i < dayList.size(); i++ ){
                if (dayList.get(i).isFinished())
                    ret[dayList.get(i).getValue()-1] = true;
            }
        }

        return ret;
    }

    /**
     * Same layout as areDaysFinished, flagging days whose begun flag writeSave has set.
     */
    public static boolean[] areDaysBegun(Realm db, int year, int month){
        boolean[] ret = new boolean[getNumberOfDayForMonth(year, month)];
        Arrays.fill(ret, false);
        RealmResults<DCMonth> results = db.where(DCMonth.class).equalTo("value", year + "-" + month).findAll();
        if(results.size() == 1){
            RealmList<DCDay> dayList = results.get(0).getDays();
            for(int i = 0; i < dayList.size(); i++ ){
                if (dayList.get(i).isBegun())
                    ret[dayList.get(i).getValue()-1] = true;
            }
        }

        return ret;
    }

    /**
     * Returns null when the month or day is missing, and the empty string when the day exists
     * without a save, such as after eraseSave or winSave.
     */
    public static String getGameSave(Realm db, int year, int month, int day){

        RealmResults<DCMonth> results = db.where(DCMonth.class).equalTo("value", year + "-" + month).findAll();
        if(results.size() == 1){
            RealmList<DCDay> days = results.get(0).getDays();
            for(int i=0; i < days.size(); i++){
                if(days.get(i).getValue() == day)
                    return days.get(i).getGameSave();
            }
        }

        return null;

    }

    /**
     * month is zero-based as GregorianCalendar expects: month 1 gives 28 or 29 depending on the
     * year, month 11 gives 31.
     */
    public static int getNumberOfDayForMonth(int year, int month){

        GregorianCalendar calendar = new GregorianCalendar(year, month, 1);
        return calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
    }

    /**
     * Only a null save is checked here; any other string goes to Gson as JSON.
     */
    public static GameSave readSave(Realm db, int year, int month, int day){
        String jsonGameSave = getGameSave(db, year, month, day);
        Log.d("Loading", String.valueOf(jsonGameSave));
        if(jsonGameSave != null){
            Gson gson = new Gson();
            return gson.fromJson(jsonGameSave, GameSave.class);
        }else
            return null;
    }

    /**
     * The change runs in executeTransaction because managed Realm objects may only be written
     * inside a write transaction; the log line reads the value after commit.
     */
    public static void eraseSave(Realm db, int year, int month, int day){
        RealmResults<DCMonth> results = db.where(DCMonth.class).equalTo("value", year + "-" + month).findAll();
        if(results.size() == 1){
            final RealmList<DCDay> days = results.get(0).getDays();
            for(int i=0; i < days.size(); i++){
                if(days.get(i).getValue() == day){
                    final int index = i;
                    db.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            days.get(index).setGameSave("");
                        }
                    });
                    Log.d("Realm", "test si delete marche: " + days.get(i).getGameSave().equals(""));
                }
            }
        }
    }

    /**
     * Marks the day finished and drops its save in one transaction, so a won day keeps no
     * resumable game.
     */
    public static void winSave(Realm db, int year, int month, int day){
        RealmResults<DCMonth> results = db.where(DCMonth.class).equalTo("value", year + "-" + month).findAll();
        if(results.size() == 1){
            final RealmList<DCDay> days = results.get(0).getDays();
            for(int i=0; i < days.size(); i++){
                if(days.get(i).getValue() == day){
                    final int index = i;
                    db.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            DCDay dcDay = days.get(index);
                            dcDay.setGameSave("");
                            dcDay.setFinished(true);
                        }
                    });
                    Log.d("Realm", "test si delete marche: " + days.get(i).getGameSave().equals(""));
                }
            }
        }
    }

    /**
     * The GameSave is serialised before the lookup, and setting begun with the save is what makes
     * areDaysBegun report the day.
     */
    public static void writeSave(Realm db, int year, int month, int day, GameSave gameSave){
        Gson gson = new Gson();
        final String json = gson.toJson(gameSave);
        RealmResults<DCMonth> results = db.where(DCMonth.class).equalTo("value", year + "-" + month).findAll();
        if(results.size() == 1){
            final RealmList<DCDay> days = results.get(0).getDays();
            for(int i=0; i < days.size(); i++){

                if(days.get(i).getValue() == day){
                    final int index = i;
                    db.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            DCDay dcDay = days.get(index);
                            dcDay.setGameSave(json);
                            dcDay.setBegun(true);
                        }
                    });
                    Log.d("Realm", "test si write marche: " + days.get(i).getGameSave());
                }
            }
        }
    }

    /**
     * Returns the managed DCDay, so changing it needs a write transaction, or null when the month
     * or day is absent.
     */
    public static DCDay getDay(Realm db, int year, int month, int day){
        RealmResults<DCMonth> results = db.where(DCMonth.class).equalTo("value", year + "-" + month).findAll();
        Log.d("getDay", "appel: " + year + "/" + month + "/" + day);
        if(results.size() == 1){
            RealmList<DCDay> days = results.get(0).getDays();
            for(int i=0; i < days.size(); i++){
                if(days.get(i).getValue() == day) {
                    Log.d("getDay", "days.get(" +i+ ").getValue() = " + days.get(i).getValue() + " / day = " + day);
                    return days.get(i);
                }
            }
        }
        return null;
    }

}

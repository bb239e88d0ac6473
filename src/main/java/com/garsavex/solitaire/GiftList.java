/*
 * Loads the reward catalogue from the rewards.xml asset into static lists shared by the whole app,
 * once per process. The constructor parses the asset once per reward type. It then pools the
 * rewards of every type into one list of big rewards and one of small rewards. After that the
 * hasBeenSet flag makes later constructions do nothing.
 */
package com.garsavex.solitaire;

import android.content.Context;

import com.garsavex.solitaire.appearance.AppearanceDictionnary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GiftList {

    public static List<Gift> cardbackList = new ArrayList<Gift>();
    public static List<Gift> frontList = new ArrayList<Gift>();
    public static List<Gift> colorList = new ArrayList<Gift>();
    public static List<Gift> patternList = new ArrayList<Gift>();
    public static List<Gift> soundList = new ArrayList<Gift>();

    //Recompense importante et non importante
    public static List<Gift> allBigGiftList = new ArrayList<Gift>();
    public static List<Gift> allSmallGiftList = new ArrayList<Gift>();

    //liste des categories
    public static HashMap<String,AppearanceDictionnary.CardBackCategory> listeCategorie = new HashMap<String,AppearanceDictionnary.CardBackCategory>();

    private Context context;

    /**
     * Set only after every list is filled, so an IOException from opening the asset leaves it
     * false and the next construction tries again; lists already reassigned before the failure
     * stay as they were.
     */
    public static boolean hasBeenSet = false;

    public GiftList(Context c){
        context =c;
        try {
            if(!hasBeenSet){

                // Each call opens a new stream and a new GiftManager because one parse reads the
                // stream to its end.
                cardbackList = new GiftManager(c.getAssets().open("rewards.xml")).chooseAllBackCard();
                frontList = new GiftManager(c.getAssets().open("rewards.xml")).chooseAllFront();
                colorList = new GiftManager(c.getAssets().open("rewards.xml")).chooseAllColor();
                patternList = new GiftManager(c.getAssets().open("rewards.xml")).chooseAllPattern();
                soundList = new GiftManager(c.getAssets().open("rewards.xml")).chooseAllSound();


                // Index 0 of the split holds the big rewards and index 1 the small ones; these
                // appends run only under the flag, so the pooled lists gain no duplicates from
                // later constructions.
                allBigGiftList.addAll(GiftManager.splitBigAndSmallReward(cardbackList)[0]);
                allBigGiftList.addAll(GiftManager.splitBigAndSmallReward(frontList)[0]);
                allBigGiftList.addAll(GiftManager.splitBigAndSmallReward(colorList)[0]);
                allBigGiftList.addAll(GiftManager.splitBigAndSmallReward(patternList)[0]);
                allBigGiftList.addAll(GiftManager.splitBigAndSmallReward(soundList)[0]);

                allSmallGiftList.addAll(GiftManager.splitBigAndSmallReward(cardbackList)[1]);
                allSmallGiftList.addAll(GiftManager.splitBigAndSmallReward(frontList)[1]);
                allSmallGiftList.addAll(GiftManager.splitBigAndSmallReward(colorList)[1]);
                allSmallGiftList.addAll(GiftManager.splitBigAndSmallReward(patternList)[1]);
                allSmallGiftList.addAll(GiftManager.splitBigAndSmallReward(soundList)[1]);



                hasBeenSet = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}

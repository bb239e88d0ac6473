/*
 * Parses the reward XML and draws rewards for the player, keeping what was drawn in shared
 * preferences. An instance wraps one input stream, and each parsing method walks it from the start
 * to END_DOCUMENT, so one instance serves one parse and callers open a fresh stream per call. The
 * static helpers filter parsed Gift lists by event, size or unlocked state. They pick random gifts
 * while steering away from the type picked last time. They record unlocks in the "reward_unlocked"
 * preference file and that last type in "lastGiftType".
 */
package com.garsavex.solitaire;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garsavex.solitaire.appearance.AppearanceDictionnary;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GiftManager {

    private XmlPullParserFactory factory;
    private XmlPullParser parser;
    private InputStream input;


    public GiftManager(InputStream s){
        // The stream is kept, not read, until a parsing method runs.
        input = s;
        try {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each chooseAll method differs only in the type string passed to fillGiftListWithType, which
     * must match a reward's type attribute exactly.
     */
    public List<Gift> chooseAllBackCard(){
        List<Gift> listGift = new ArrayList<Gift>();

        fillGiftListWithType(listGift,"cardback");

        return listGift;

    }

    public List<Gift> chooseAllPattern(){
        List<Gift> listGift = new ArrayList<Gift>();
        fillGiftListWithType(listGift,"pattern");
        return listGift;
    }

    public List<Gift> chooseAllColor(){
        List<Gift> listGift = new ArrayList<Gift>();

        fillGiftListWithType(listGift,"color");

        return listGift;
    }

    public List<Gift> chooseAllSound(){
        List<Gift> listGift = new ArrayList<Gift>();

        fillGiftListWithType(listGift,"sound");

        return listGift;
    }

    public List<Gift> chooseAllFront(){

        List<Gift> listGift = new ArrayList<Gift>();
        fillGiftListWithType(listGift,"front");
        return listGift;
    }

    /**
     * Walks every START_TAG in document order and appends a Gift for each <reward> whose type
     * attribute equals type; the list is filled in place, so it keeps document order and a parse
     * error leaves whatever was added before it.
     */
    private void fillGiftListWithType(List<Gift> listGift, String type){
        try {
            parser.setInput(input, null);
            int eventType = parser.getEventType();
            String name = null;
            // A reward is big when the nearest <big> or <small> tag opened before it is <big>;
            // rewards before either tag count as small.
            boolean big_reward = false;

            while (eventType != XmlPullParser.END_DOCUMENT){

                switch (eventType){

                    case XmlPullParser.START_TAG: // s'il rencontre une balise ouvrante
                        name = parser.getName(); //on récupère son nom

                        if(name.equals("big")){
                            big_reward = true;
                        }else if(name.equals("small")){
                            big_reward = false;
                        }

                        if (name.equals("reward")){ // s'il rencontre une balise ouvrante <reward>

                            // Every <reward> tag is expected to carry a type attribute, since the
                            // comparison is made on its value.
                            if(parser.getAttributeValue(null, "type").equals(type)){

                                Gift gift = new Gift();
                                gift.setName(parser.getAttributeValue(null,"name"));
                                gift.setType(parser.getAttributeValue(null,"type"));
                                // The event attribute may be absent, leaving the event name null,
                                // which giftWithoutEvent treats as no event.
                                gift.setEventName(parser.getAttributeValue(null,"event"));
                                gift.setIsBigReward(big_reward);

                                listGift.add(gift);

                            }

                        }


                        break;

                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a name-to-category map from <category> tags, not <reward> tags, reading their name
     * and category attributes.
     */
    public HashMap<String,AppearanceDictionnary.CardBackCategory> getCategoryListe(){

        HashMap<String,AppearanceDictionnary.CardBackCategory> liste = new HashMap<String,AppearanceDictionnary.CardBackCategory>();

        try {
            parser.setInput(input, null);
            int eventType = parser.getEventType();
            String name = null;

            while (eventType != XmlPullParser.END_DOCUMENT){

                switch (eventType){

                    case XmlPullParser.START_TAG: // s'il rencontre une balise ouvrante
                        name = parser.getName(); //on récupère son nom

                        if (name.equals("category")){ // s'il rencontre une balise ouvrante <category>

                            String reward_name=parser.getAttributeValue(null,"name");
                            String category = parser.getAttributeValue(null,"category");

                            Log.d("tag_found", reward_name + " " + category);

                            // Tags without a category attribute, and category strings not listed
                            // below, add nothing; a repeated name keeps the category of its last
                            // tag.
                            if(category!=null) {

                                switch (category) {

                                    case "classics":
                                        liste.put(reward_name, AppearanceDictionnary.CardBackCategory.CLASSICS);
                                        break;

                                    case "animals":
                                        liste.put(reward_name, AppearanceDictionnary.CardBackCategory.ANIMALS);
                                        break;

                                    case "holidays":
                                        liste.put(reward_name, AppearanceDictionnary.CardBackCategory.HOLIDAYS);
                                        break;

                                    case "food":
                                        liste.put(reward_name, AppearanceDictionnary.CardBackCategory.FOOD);
                                        break;

                                    case "fun":
                                        liste.put(reward_name, AppearanceDictionnary.CardBackCategory.FUN);
                                        break;

                                    case "nature":
                                        liste.put(reward_name, AppearanceDictionnary.CardBackCategory.NATURE);
                                        break;

                                    case "retro":
                                        liste.put(reward_name, AppearanceDictionnary.CardBackCategory.RETRO);
                                        break;

                                    case "sports":
                                        liste.put(reward_name, AppearanceDictionnary.CardBackCategory.SPORTS);
                                        break;

                                    case "travel":
                                        liste.put(reward_name, AppearanceDictionnary.CardBackCategory.TRAVEL);
                                        break;

                                    case "others":
                                        liste.put(reward_name, AppearanceDictionnary.CardBackCategory.OTHERS);
                                        break;
                                    case "celebration":
                                        liste.put(reward_name, AppearanceDictionnary.CardBackCategory.CELEBRATION);
                                        break;
                                }

                            }

                        }
                        break;

                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return liste;

    }

    /**
     * Maps each <category> tag's name to its event attribute; a tag without one maps its name to
     * null, and a repeated name keeps its last event.
     */
    public HashMap<String,String> getRewardEvent(){

        HashMap<String,String> liste = new HashMap<String,String>();

        try {
            parser.setInput(input, null);
            int eventType = parser.getEventType();
            String name = null;

            while (eventType != XmlPullParser.END_DOCUMENT){

                switch (eventType){

                    case XmlPullParser.START_TAG: // s'il rencontre une balise ouvrante
                        name = parser.getName(); //on récupère son nom

                        if (name.equals("category")){ // s'il rencontre une balise ouvrante <category>

                            String reward_name=parser.getAttributeValue(null,"name");
                            String event = parser.getAttributeValue(null,"event");

                            Log.d("tag_found", reward_name + " " + event);

                            liste.put(reward_name,event);

                        }
                        break;

                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return liste;

    }

    /**
     * Collects the distinct event names of <category> tags, skipping "none", and wraps each in an
     * Event with a number chosen by name.
     */
    public List<Event> getAllEventName(){

        HashMap<String,Integer> liste = new HashMap<String,Integer>();

        try {
            parser.setInput(input, null);
            int eventType = parser.getEventType();
            String name = null;

            while (eventType != XmlPullParser.END_DOCUMENT){

                switch (eventType){

                    case XmlPullParser.START_TAG: // s'il rencontre une balise ouvrante
                        name = parser.getName(); //on récupère son nom

                        if (name.equals("category")){ // s'il rencontre une balise ouvrante <category>

                            String event_name = parser.getAttributeValue(null,"event");

                            // Each <category> tag is expected to carry an event attribute; the map
                            // value 1 only marks presence, so a name seen twice is stored once.
                            if(!event_name.equals("none")){
                                if(liste.get(event_name)==null){
                                    liste.put(event_name,1);
                                }
                            }

                        }
                        break;

                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Events come out in the map's key order, not in document order.
        Set setEvent = liste.keySet();

        List<Event> toDoEvent = new ArrayList<Event>();

        for (Iterator iterateur = setEvent.iterator(); iterateur.hasNext();) {
            String event_name = (String)iterateur.next();

            // Four known names get a fixed number, for example "halloween2016" gets 9; any other
            // name gets -1.
            if(event_name.equals("noel2015") || event_name.equals("christmas2016")) {
                toDoEvent.add(new Event(event_name,11));
            }else if(event_name.equals("halloween2016")){
                toDoEvent.add(new Event(event_name,9));
            }else if(event_name.equals("valentine2016")){
                toDoEvent.add(new Event(event_name,1));
            }else{
                toDoEvent.add(new Event(event_name,-1));
            }
        }

        return  toDoEvent;

    }


    //quelques fonctions d'aide :

    //Garde les recompenses d'un event donne
    public static List<Gift> giftOnEvent(List<Gift> giftList, String eventName){
        // Returns a new list with the gifts whose event name equals eventName exactly; gifts with
        // no event are never kept, and the input is not changed.
        List<Gift> liste = new ArrayList<Gift>();
        for (Gift giftNeedClassified : giftList){
            if(giftNeedClassified.getEventName()!=null && giftNeedClassified.getEventName().equals(eventName)){
                liste.add(giftNeedClassified);
            }
        }
        return liste;
    }

    //Cette liste stocke tout les pack de recompense sans event
    public static List<Gift> giftWithoutEvent(List<Gift> giftList){
        // Keeps gifts with a null event or the literal "none", the two forms a reward without an
        // event takes after parsing or initSetEventName.
        List<Gift> liste = new ArrayList<Gift>();
        for (Gift giftNeedClassified : giftList){
            if(giftNeedClassified.getEventName()==null || giftNeedClassified.getEventName().equals("none")){
                liste.add(giftNeedClassified);
            }
        }
        return liste;
    }

    /**
     * Overwrites each gift's event name with the map entry for its name, such as the map
     * getRewardEvent returns; a gift whose name is missing from the map gets null.
     */
    public static void initSetEventName(List<Gift> giftList, HashMap<String,String> liste){

        for (Gift giftNeedClassified : giftList){
            giftNeedClassified.setEventName(liste.get(giftNeedClassified.getName()));
        }
    }

    //Cette liste stocke les pack importants et les autres
    public static List<Gift>[] splitBigAndSmallReward(List<Gift> giftList){

        // The raw array type is needed because Java cannot create a generic array; slot 0 gets big
        // rewards and slot 1 small ones, each in input order.
        List<Gift>[] liste = new List[2];
        liste[0] = new ArrayList<Gift>();
        liste[1] = new ArrayList<Gift>();
        for (Gift giftNeedClassified : giftList){
            if(giftNeedClassified.IsBigReward()){
                liste[0].add(giftNeedClassified);
            }else{
                liste[1].add(giftNeedClassified);
            }
        }
        return liste;
    }

    //controle le dernier pack recu
    public static boolean hasBeenChooseLastTime(String giftType, Context context){

        SharedPreferences last = context.getSharedPreferences("lastGiftType",Context.MODE_PRIVATE);
        // The default of a single space matches no real type, so before any type is stored this
        // returns false.
        String lastType = last.getString("lastType"," ");

        if(giftType.equals(lastType)){
            return  true;
        }else{
            return false;
        }

    }

    /**
     * Uses the same preference file and key that hasBeenChooseLastTime reads; commit writes
     * synchronously.
     */
    public void setLastGiftType(String lastType, Context context){

        SharedPreferences last = context.getSharedPreferences("lastGiftType", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = last.edit();

        editor.putString("lastType",lastType);
        editor.commit();

    }

    //Cette fonction choisit un cadeaux au hasard dans la liste de cadeaux fourni
    public static Gift giveRandomGift(List<Gift> listOfGift, Context context){

        // An empty list gives null. Otherwise the chosen gift is removed from the caller's list,
        // so repeated calls draw without repeats.
        if(listOfGift.size()>0) {

            Random rand = new Random();

            int rand_index = rand.nextInt(listOfGift.size());


            Gift gift_got = listOfGift.get(rand_index);

            SharedPreferences last = context.getApplicationContext().getSharedPreferences("lastGiftType", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = last.edit();

            // With two or more known types in the list, draws repeat until the type differs from
            // the one stored last time, and the new type is stored. Example: list [cardback,
            // cardback, sound] with "cardback" stored keeps drawing until index 2, then stores
            // "sound".
            if(!GiftManager.hasOneTypeGift(listOfGift))
            {
                while (GiftManager.hasBeenChooseLastTime(gift_got.getType(),context)){
                    rand_index = rand.nextInt(listOfGift.size());
                    gift_got = listOfGift.get(rand_index);
                }

                editor.putString("lastType",gift_got.getType());
                editor.commit();
            }else{
                // With a single type nothing can be avoided, so the first draw stands and the
                // stored type is left unchanged.
                gift_got = listOfGift.get(rand_index);
            }

            // rand_index always points at gift_got here, since both are updated together in the
            // loop.
            listOfGift.remove(rand_index);

            return gift_got;
        }else{
            return null;
        }

    }

    //Cette fonction choisit un son au hasard dans la liste de cadeaux fourni
    public static Gift giveSound(List<Gift> listOfGift,Context context){

        // A list without a sound gives none, as an empty list does.
        boolean hasSound = false;
        // Scans the whole list before drawing, so the retry loop below only runs when at least one
        // sound exists and can end.
        for (Gift gift : listOfGift){
            hasSound |= gift.getType().equals("sound");
        }

        if(hasSound) {

            Random rand = new Random();

            int rand_index = rand.nextInt(listOfGift.size());


            Gift gift_got= listOfGift.get(rand_index);


            // Draws until a sound comes up; unlike giveRandomGift this ignores and does not update
            // the stored last type.
            while (!gift_got.getType().equals("sound")) {
                rand_index = rand.nextInt(listOfGift.size());
                gift_got = listOfGift.get(rand_index);
            }

            // The sound is removed from the caller's list.
            listOfGift.remove(rand_index);

            return gift_got;
        }else{
            return null;
        }


    }


    /**
     * Returns true when the list holds gifts of at most one of the five known types; unknown types
     * are ignored. Example: [front, front] gives count 1 and true, [front, color] gives 2 and
     * false, an empty list gives 0 and true.
     */
    public static boolean hasOneTypeGift(List<Gift> listOfGift){
        boolean types[] = new boolean[5];

        Arrays.fill(types,false);

        for (Gift gift : listOfGift){

            if (gift.getType().equals("cardback")) {
                types[0] = true;
            } else if (gift.getType().equals("front")) {
                types[1] = true;
            } else if (gift.getType().equals("pattern")) {
                types[2] = true;
            } else if (gift.getType().equals("sound")) {
                types[3] = true;
            } else if (gift.getType().equals("color")) {
                types[4] = true;
            }
        }

        int count = 0;

        for (int i=0;i<5;i++){
            if(types[i]){
                count++;
            }
        }

        if(count==1 || count==0){
            return true;
        }else{
            return false;
        }

    }

    //cette fonction renvoie true si le pack a déjà été debloqué
    public static boolean isAlreadyUnlocked(String name, Context context)
    {
        // Unlock flags live in "reward_unlocked", keyed by gift name and written by saveGift; a
        // name never saved reads false.
        SharedPreferences settings = context.getSharedPreferences("reward_unlocked", Context.MODE_PRIVATE);
        boolean unlocked = settings.getBoolean(name,false);
        if(unlocked){
            return true;
        }
        return false;
    }

    //cette fonction est utilisé pour mémoriser un pack
    public static void saveGift(Context context,String name){
        SharedPreferences settings = context.getSharedPreferences("reward_unlocked", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name,true);
        editor.commit();
    }

    //Cette fonction permet d'écarter les elements deja débloqués
    public static void updateList(Context context, List<Gift> listToUpdate){

        SharedPreferences settings = context.getSharedPreferences("reward_unlocked", Context.MODE_PRIVATE);

        Log.d("test_manager","Something removed");
        // Removal goes through the iterator, since removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<Gift> i = listToUpdate.iterator();
        while (i.hasNext()) {
            if(settings.getBoolean(i.next().getName(),false)){
                i.remove();
            }
        }

    }

    //Indique si le joueur a choisi un pack d'un type déterminer
    public static boolean hasRewardDaily(Context context, String boolType){

        // Reads a per-type flag from the "typeAlreadyWin" file, false when absent.
        SharedPreferences settings = context.getSharedPreferences("typeAlreadyWin", Context.MODE_PRIVATE);
        boolean unlocked = settings.getBoolean(boolType,false);
        if(unlocked){
            return true;
        }

        return false;
    }


}

/*
 * Holds the seven tableau columns, built either from a dealt deck or from a state string in the
 * format getState writes. updateWithPoints places each column and creates card views through
 * MainActivity. Until it runs, cards dealt here have no view for the move methods to use. Removal
 * methods turn up and unlink the newly exposed card. canMoveToBoard checks the stacking rule, and
 * moveCardToBoard applies a move without checking it.
 */
package com.garsavex.solitaire.game;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.garsavex.solitaire.MainActivity;

public class Board {

	BoardColumn columns[] = new BoardColumn[7];

	private Context context;

	/**
	 * Column i gets i+1 consecutive cards and only its last is revealed, so 28 cards are used. For
	 * example, column 2 takes dealtdeck[3] and [4] hidden and [5] revealed.
	 */
	public Board(Context context, String dealtdeck[]){
		this.context = context;

		int whichCard = 0;
		for(int i = 0; i < columns.length; i++){
			Log.d("BoardCreation", "COLONNE "+i);
			columns[i] = new BoardColumn(context);

			while(columns[i].size() < (i+1)){
				if(columns[i].size() == i){
					columns[i].add(new Card(dealtdeck[whichCard++],true));
				}else{
					columns[i].add(new Card(dealtdeck[whichCard++],false));
				}
				Log.d("BoardCreation", "["+i+"]->"+columns[i].get(columns[i].size()-1).textValue());
			}
		}
	}

	/**
	 * Columns are split by ";" and cards by ",". Each card is "text/flag", where flag "1" means
	 * revealed. Missing or empty column strings leave that column empty.
	 */
	public Board(Context context, String state) {
		this.context = context;
		String[] columnsStr = state.split(";");
		for(int i = 0; i < columns.length; i++){
			columns[i] = new BoardColumn(context);

			if(i < columnsStr.length){
				
				if(columnsStr[i].length()>0){

					String[] cardsStr = columnsStr[i].split(",");

					if(cardsStr.length > 0){
						for(int j = 0; j < cardsStr.length; j++){
							columns[i].add(new Card(cardsStr[j].split("/")[0], cardsStr[j].split("/")[1].equals("1") ? true : false));
						}
					}
				}
			}


		}
	}

	public Point getPosition(int col){
		return columns[col].getPosition();
	}

	/**
	 * points needs one entry per column. The gap is added to each column's limitY on every call.
	 */
	public void updateWithPoints(Point[] points, int gap){
		for(int i = 0; i < columns.length; i++){

			Log.d("BoardShit", "for "+i+" : "+points[i].x+" / "+points[i].y );

			columns[i].setPosition(points[i], gap);
			for(int j = 0; j < columns[i].size(); j++){
				if(columns[i].get(j).isRevealed()){
					columns[i].get(j).setCardView(((MainActivity)context).createPhysicalCard(columns[i].getPositionForI(j), columns[i].get(j), true));
					// Links each revealed card from the revealed card just above it.
					if(j-1 >= 0 && columns[i].get(j-1).isRevealed()){
						columns[i].get(j-1).getView().setNextCard(columns[i].get(j).getView());
					}
				}else{
					columns[i].get(j).setCardView(((MainActivity)context).createPhysicalCard(columns[i].getPositionForI(j), columns[i].get(j), false));
				}
			}
			columns[i].resizeColumn(false);
		}
	}

	/**
	 * The card left underneath is turned face up and made draggable if it was hidden. Its
	 * next-card link is cleared. Returns null for an empty column.
	 */
	public Card removeUsableVisibleCard(int from) {

		if(columns[from] != null && columns[from].size()>0){

			if(columns[from].size() > 1){
				if(! columns[from].get(columns[from].size()-2).getView().isRevealed()){		
					columns[from].get(columns[from].size()-2).getView().flip(false, false,false);

					columns[from].get(columns[from].size()-2).getView().setIsDraggable(true);
				}
				columns[from].get(columns[from].size()-2).getView().setNextCard(null);
			}

			return columns[from].remove(columns[from].size()-1);
		}
		return null;
	}

	/**
	 * True only when at least two cards are present and the one under the top is face down.
	 */
	public boolean secondToLastCardIsHidden(int from) {
		if(columns[from] != null && columns[from].size()>1){
			return ! columns[from].get(columns[from].size()-2).isRevealed();
		}
		return false;
	}

	public boolean isGoingToFlip(int from) {
		if(columns[from] != null && columns[from].size()>1){
			return ! columns[from].get(columns[from].size()-2).isRevealed();
		}
		return false;
	}

	/**
	 * Finds the first card matching value and color. Returns false if none is found or the match
	 * is at the bottom.
	 */
	public boolean oneBeforeMovingCardsIsHidden(int from, Card cardFirst) {

		int index = -1;

		if(columns[from] != null && columns[from].size()>0){
			for(int i = 0; i < columns[from].size(); i++){
				if(columns[from].get(i).getValue() == cardFirst.getValue() && columns[from].get(i).getColor() == cardFirst.getColor()){
					index = i;
					break;
				}
			}
		}

		if(columns[from] != null && index>0){
			return ! columns[from].get(index-1).isRevealed();
		}
		return false;

	}

	/**
	 * Removes the matching card and every card above it, bottom first. For example, a match at
	 * index 2 of 5 returns indices 2, 3 and 4. A one-card column returns its card only if it
	 * matches. Otherwise the result is null.
	 */
	public Card[] removeThisCard(int from, int value, int color) {

		if(columns[from] != null  && columns[from].size()>0){
			if(columns[from].size() > 1){
				int index = -1;
				for(int i = 0; i<= columns[from].size()-1; i++){
					if(value == columns[from].get(i).getValue() && color == columns[from].get(i).getColor()){
						index = i;
						break;
					}
				}
				if(index != -1){

					if(index != 0){
						if(! columns[from].get(index-1).getView().isRevealed()){
							columns[from].get(index-1).getView().flip(false,false,false);
							columns[from].get(index-1).getView().setIsDraggable(true);
						}

						columns[from].get(index-1).getView().setNextCard(null);
					}


					Card[] ret = new Card[columns[from].size()-index];

					int i = 0;
					// remove(index) shifts later cards down, so the same index is taken each time
					// until the column ends there.
					while(index < columns[from].size()){
						ret[i++] = columns[from].remove(index);
					}

					columns[from].resizeColumn(true);

					return ret;
				}
			}else{
				if(value == columns[from].get(0).getValue() && color == columns[from].get(0).getColor()){
					return new Card[]{columns[from].remove(0)};
				}
			}
		}
		return null;
	}

	/**
	 * A non-empty column needs a top card one higher with the opposite red-ness: a red 8 accepts a
	 * non-red 7. An empty column takes only a king.
	 */
	public boolean canMoveToBoard(Card toBoard, int which) {

		Log.d("Board", "WHICH: "+which);

		if(columns[which].size() > 0){

			if(columns[which].get(columns[which].size()-1).getValue() == (toBoard.getValue() + 1) && columns[which].get(columns[which].size()-1).isRed() != toBoard.isRed()){

				Log.d("Board", "can go in board "+which);
				return true;

			}else{

				Log.d("Board", "CANNOT go in board "+which);
				return false;

			}
		}else{
			if(toBoard.getValue() == Card.KING){
				Log.d("Board", "can go in board "+which);
				return true;
			}else{
				Log.d("Board", "CANNOT go in board "+which);
				return false;
			}
		}

	}

	/**
	 * No rule check happens here, so callers check canMoveToBoard first.
	 */
	public void moveCardToBoard(Card toBoard, int which) {

		columns[which].add(toBoard);
		columns[which].resizeColumn(true);

		if(columns[which].size()>1){
			columns[which].get(columns[which].size()-2).getView().setNextCard(toBoard.getView());
		}
		if(toBoard.getView() != null){
			toBoard.getView().setFrom(columns[which].getPositionForI(columns[which].size()-1));
		}
	}

	/**
	 * Turns the top card face down in both model and view and stops it from being dragged.
	 */
	public void hideLastCard(int from) {

		if(columns[from] != null  && from <= columns.length && columns[from].size() != 0){

			columns[from].get(columns[from].size()-1).setRevealed(false);
			columns[from].get(columns[from].size()-1).getView().flip(true,false,false);
			columns[from].get(columns[from].size()-1).getView().setIsDraggable(false);

		}
	}


	public BoardColumn[] getColumns(){
		return columns;
	}

	/**
	 * Seven columns always give six ";" separators, with no trailing one, matching the parsing
	 * constructor.
	 */
	public String getState() {
		String result = "";

		for(int col = 0; col < columns.length; col++){
			for(int i = 0; i < columns[col].size(); i++){
				result += (i!= 0 ? "," : "")+columns[col].get(i).getString(true);
			}
			result+= (col != columns.length-1 ? ";" : "");
		}
		Log.d("boardState", result);
		return result;
	}



}

/*
 * A Deck for one tableau column that lays its cards out vertically, with hidden cards spaced by
 * gapNotRevealed and revealed cards by gapRevealed. resizeColumn shrinks these gaps so the
 * column's bottom stays within limitY. refreshColumn then moves every card view to its computed
 * spot.
 */
package com.garsavex.solitaire.game;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.garsavex.solitaire.utils.Tools;

import java.util.ArrayList;

public class BoardColumn extends Deck{

	private Point position;
	private int gapNotRevealed;
	private int gapRevealed;
	
	private int minGapNotRevealed;
	private int maxGapNotRevealed;
	private int maxGapRevealed;
	
	/**
	 * Starts at -8dp, and setPosition adds its gap on every call, so repeated calls accumulate.
	 */
	private int limitY; 

	public BoardColumn(Context c){
		gapNotRevealed = (int) Tools.convertDpToDoublePixel(8,c);
		minGapNotRevealed = (int) Tools.convertDpToDoublePixel(4,c);
		gapRevealed = (int) Tools.convertDpToDoublePixel(20,c);
		maxGapNotRevealed = gapNotRevealed;
		maxGapRevealed = gapRevealed;
		list = new ArrayList<>();
		
		limitY = (int) -Tools.convertDpToPixel(8, c);
	}

	public Point getPosition() {
		return position;
	}

	public Point getPositionForI(int i) {
		return new Point(position.x, (position.y+getGapY(i)));
	}

	public void setPosition(Point position, int gap) {
		this.position = position;
		this.limitY += gap;
	}

	/**
	 * Sums the gaps of the cards above index. For example, index 3 with two hidden cards then one
	 * revealed gives 2*gapNotRevealed + gapRevealed.
	 */
	public int getGapY(int index){

		int ret = 0;
		for(int j = 0; j < index; j++){
			if(list != null && list.size()>j && list.get(j) != null){
				ret += list.get(j).isRevealed() ? gapRevealed : gapNotRevealed;
			}
		}

		return ret;

	}

	public void resizeColumn(boolean animated) {
		
		int size = list.size();
		if(size == 0){
			return;
		}
		
		int hiddenCards = 0;
		int shownCards = 0;
		
		for(int i = 0; i < size; i++){
			if(list.get(i).isRevealed()){
				shownCards++;
			}else{
				hiddenCards++;
			}
		}

		// A view not yet laid out reports height 0, so the background's intrinsic height is used.
		int cardHeight = list.get(0).getView().getHeight();
		if(cardHeight == 0){
			cardHeight = list.get(0).getView().getFrontLayout().getBackground().getIntrinsicHeight();
		}

		// Projected bottom of the column using full gaps, measured from the first card's y.
		int total = cardHeight + ((shownCards - 1) *maxGapRevealed) + (hiddenCards * maxGapNotRevealed) + ((int) list.get(0).getView().getY());
		
		// Fits at full gaps: restore them, refreshing only if they had been shrunk.
		if(total <= limitY){
			if(gapRevealed != maxGapRevealed || gapNotRevealed != maxGapNotRevealed){
				gapRevealed = maxGapRevealed;
				gapNotRevealed = maxGapNotRevealed;
				refreshColumn(animated);
			}
			return;
		}
		
		// Tries shrinking only the hidden gaps to their minimum before touching revealed ones.
		if((total - (hiddenCards * (maxGapNotRevealed-minGapNotRevealed))) <= limitY){
			Log.d("ResizeCOLUMN", "NotRevealed");
			gapNotRevealed = minGapNotRevealed;
			gapRevealed = maxGapRevealed;
			refreshColumn(animated);
			return;
		}

		Log.d("ResizeCOLUMN", "Revealed");
		gapNotRevealed = minGapNotRevealed;
		
		// With one shown card there is no revealed gap to shrink.
		if(shownCards <= 1){
			refreshColumn(animated);
			return;
		}
		
		// Spreads the remaining overflow over the gaps between revealed cards, one fewer than the
		// shown cards. The +1 makes the shrink reach at least the overflow. For example, an
		// overflow of 50 with 4 shown cards (3 gaps) gives 1+16 = 17.
		int diff = 1+((total - (hiddenCards * (maxGapNotRevealed-minGapNotRevealed)) - limitY)/(shownCards - 1));

		Log.d("ResizeCOLUMN", "Revealeddiff: "+diff);
		
		gapRevealed = maxGapRevealed - diff;
		
		refreshColumn(animated);

	}

	/**
	 * Animated mode moves each view with goThere. Otherwise each view is placed at once by
	 * translation, and both modes record the new spot with setFrom.
	 */
	public void refreshColumn(boolean animated) {
		for(int i = 0; i < list.size(); i++){
			CardView currentCard = list.get(i).getView();
			if(animated){
				currentCard.goThere(getPositionForI(i), false, false);
				currentCard.setFrom(getPositionForI(i));
			}else{
				currentCard.setTranslationX(getPositionForI(i).x);
				currentCard.setTranslationY(getPositionForI(i).y);
				currentCard.setFrom(getPositionForI(i));
			}
		}
	}
	
	
}

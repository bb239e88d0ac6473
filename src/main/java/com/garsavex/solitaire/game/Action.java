/*
 * Records one move between piles: source and target pile codes with their indices, the moved
 * card's value and color, and a revealed flag. The int constants code the piles, and stringForm
 * turns a code into a display name.
 */
package com.garsavex.solitaire.game;

public class Action {

	/**
	 * Pile codes skip 2, so stringForm(2) falls to the default and returns "N/A".
	 */
	public static final int HEAP = 0;
	public static final int VISIBLE_HEAP = 1;
	public static final int STACK1 = 3;
	public static final int STACK2 = 4;
	public static final int STACK3 = 5;
	public static final int STACK4 = 6;
	public static final int COLUMN1 = 7;
	public static final int COLUMN2 = 8;
	public static final int COLUMN3 = 9;
	public static final int COLUMN4 = 10;
	public static final int COLUMN5 = 11;
	public static final int COLUMN6 = 12;
	public static final int COLUMN7 = 13;	

	private int fromWhich;
	private int fromIndex;
	private int toWhich;
	private int toIndex;
	private int value;
	private int color;
	private boolean revealed;

	public Action(int from, int fromInd, int to, int toInd, Card card, boolean revealed){
		this.fromWhich = from;
		this.fromIndex = fromInd;
		this.toWhich = to;
		this.toIndex = toInd;

		// A null card stores -1 for both value and color.
		if(card != null){
			this.value = card.getValue();
			this.color = card.getColor();
		}else{
			this.value = -1;
			this.color = -1;
		}
		this.revealed = revealed;

	}

	public int getFromWhich() {
		return fromWhich;
	}

	public void setFromWhich(int fromWhich) {
		this.fromWhich = fromWhich;
	}

	public int getToWhich() {
		return toWhich;
	}

	public void setToWhich(int toWhich) {
		this.toWhich = toWhich;
	}

	public int getFromIndex() {
		return fromIndex;
	}

	public void setFromIndex(int fromIndex) {
		this.fromIndex = fromIndex;
	}

	public int getToIndex() {
		return toIndex;
	}

	public void setToIndex(int toIndex) {
		this.toIndex = toIndex;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isRevealed() {
		return revealed;
	}

	public void setRevealed(boolean revealed) {
		this.revealed = revealed;
	}

	/**
	 * Maps a pile code to a readable name. Any code outside the constants gives "N/A".
	 */
	public static String stringForm(int which){

		switch (which) {

		case HEAP:
			return "Heap";
		case VISIBLE_HEAP:
			return "Visible Heap";
		case STACK1:
			return "Stack 1";
		case STACK2:
			return "Stack 2";
		case STACK3:
			return "Stack 3";
		case STACK4:
			return "Stack 4";
		case COLUMN1:
			return "Column 1";
		case COLUMN2:
			return "Column 2";
		case COLUMN3:
			return "Column 3";
		case COLUMN4:
			return "Column 4";
		case COLUMN5:
			return "Column 5";
		case COLUMN6:
			return "Column 6";
		case COLUMN7:
			return "Column 7";
		default:
			return "N/A";

		}

	}


}

/*
 * Pairs an event name with a month and reports whether the current month matches it.
 */
package com.garsavex.solitaire;

import java.util.Calendar;
import java.util.Date;

public class Event {

	private String nameEvent;
	private int month;

	public Event(String nameEvenement, int month){
		this.nameEvent = nameEvenement;
		this.month = month;
	}

	public int getMonth(){
		return month;
	}

	public String getNameEvent(){
		return nameEvent;
	}


	public boolean isEventGoing(){
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());

		// Calendar.MONTH is zero-based, so month must be 0 for January to 11.
		int todayMonth = cal.get(Calendar.MONTH);

		return (todayMonth == month);
	}
}

/*
 * Uses MainActivity's game screen unchanged, adding nothing of its own.
 */
package com.garsavex.solitaire;

public class GameActivityPort extends MainActivity {

}

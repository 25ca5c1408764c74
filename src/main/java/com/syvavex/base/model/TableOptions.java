/*
 * Holds one game table's settings, read once from a binary stream or copied from another instance,
 * with fourteen on/off rule flags packed into one int.
 */
package com.syvavex.base.model;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class TableOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Copies every field, including the private flag word.
	 */
	public TableOptions(TableOptions tableOptions) {
		timeGame = tableOptions.timeGame;
		timeGameAdd = tableOptions.timeGameAdd;
		timePerMove = tableOptions.timePerMove;
		ratingGame = tableOptions.ratingGame;
		cost = tableOptions.cost;
		reserved1 = tableOptions.reserved1;
		gameColor = tableOptions.gameColor;
		maxPoints = tableOptions.maxPoints;
		minPoints = tableOptions.minPoints;
		withTime = tableOptions.withTime;
		withTimePerMove = tableOptions.withTimePerMove;
		signs = tableOptions.signs;
	}

	/**
	 * Each constant is a distinct single bit within the packed flags int.
	 */
	public enum Sign {
		NOTAKEB(0x0001),
		LOSDEAL(0x0002),
		SPIN(0x0004),
		DBL1(0x0008),
		DOM9(0x0010),
		TOPMLD(0x0020),
		FROZ(0x0040),
		FROZ2(0x0080),
		RED3(0x0100),
		WILD(0x0200),
		BANK(0x0400),
		MANUAL(0x0800),
		DISCARD(0x1000),
		SANDBAG(0x2000)	;
		
		private int value;

		Sign(int value) {
			this.value = value;
		}
	}

	public final int timeGame;
	public final int timeGameAdd;
	public final int timePerMove;
	public final boolean ratingGame;
	public final int cost;
	public final int reserved1;
	public final int gameColor;
	public final int maxPoints;
	public final int minPoints;
	public final boolean withTime;
	public final boolean withTimePerMove;
	private final int signs;

	public boolean getSign(Sign sign) {
		// Masks out one bit; since every constant's value is a positive single bit, a set bit
		// gives a positive result.
		return (signs & sign.value) > 0;
	}

	/**
	 * Reads a fixed 23-byte record in wire order, which differs from field order: eight big-endian
	 * shorts, three one-byte booleans and a final four-byte int. Reordering any read misaligns
	 * every later field.
	 */
	public TableOptions(DataInputStream dis) throws IOException {
		timeGame = dis.readShort();
		timeGameAdd = dis.readShort();
		ratingGame = dis.readBoolean();
		cost = dis.readShort();
		reserved1 = dis.readShort();
		gameColor = dis.readShort();
		withTime = dis.readBoolean();
		timePerMove = dis.readShort();
		withTimePerMove = dis.readBoolean();
		maxPoints = dis.readShort();
		minPoints = dis.readShort();
		signs = dis.readInt();
	}
}

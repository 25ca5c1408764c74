/*
 * Gives each constant of two enums an integer serverCode and maps an integer back to its constant
 * by a linear scan, returning null when no constant carries it.
 */
package com.syvavex.base.model;

class Codes {

	public static enum SP {

		/**
		 * The codes are not contiguous: 127 comes first, and gaps such as 12 to 14 and 16 to 20
		 * have no constant, so lookups for them return null.
		 */
		YOU_ARE(127),

		ERROR(1),
		JOIN(2),
		LEAVE(3),
		TABLE_OPT(4),
		TABLE_PLAYER(5),
		MESSAGE(6),
		GAME(7),
		MOVE(8),
		STAT(9),
		LAG(10), 
		TABLE_LEAVE(11),
		WIN(15), 
		FINGER(21), 
		PROTOCOL_VERSION(22), 
		INVITE(23), 
		GAME_PROGRESS(24), 
		TABLE_OWN(25), 
		PLAYER_SWAP(26), 
		ALIVE(27), 
		COMMAND(28), 
		DEAL(29), 
		SCORE(30), 
		MONEY(31), 
		TIME(32);
		
		public final int serverCode;
		
		private SP(int code) {
			this.serverCode = code;
		}
		
		public static final SP fromServerCode(int code) {
			SP[] values = values();
			for (int i=0; i<values.length; i++) {
				SP item = values[i];
				if (item.serverCode == code) {
					return item;
				}
			}
			return null;
		 }

	}

	public static enum CP {
		/**
		 * The two enums reuse numbers such as 1 and 127 for different constants, so a code only
		 * has meaning together with its enum.
		 */
		LOGIN(127),
		MESSAGE(1),
		TABLE_LEAVE(2),
		TABLE_SERVE(3),
		PLAY(4),
		QUIT(5),
		PING(6),
		LAG(7),
		FINGER(9),
		SERVICE(10),
		INVITE(12), 
		MOVE(13), 
		ALIVE(14), 
		TABLE_OP(15), 
		GM_COMMAND(16);
		
		public final int serverCode;
		
		private CP(int code) {
			serverCode = code;
		}
		
		 public static final CP fromServerCode(int code) {
		        CP[] values = values();
		        for (int i=0; i<values.length; i++) {
					CP item = values[i];
					if (item.serverCode == code) {
						return item;
					}
				}
		        return null;
		    }

	}

}

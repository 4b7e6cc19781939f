/*
 * Maps a name's first character, or a list position, to a color resource for showing names. Both
 * methods are static lookups through the given context's resources and keep no state between
 * calls.
 */
package com.renrivo.android.chatapp.manager;

import android.content.Context;

import com.renrivo.android.chatapp.R;

public class UserColorManager {

	/**
	 * Divisor used by getNameColor; its switch covers remainders 0 to 24, so remainder 25 reaches
	 * the default branch.
	 */
	private static int USER_IMAGE_COLORS_COUNT = 26;

	/**
	 * Only uppercase A to Z are matched, and 'I' has no case. Lowercase letters, digits, 'I' and
	 * any other char return nameFallback, e.g. 'a' gets the fallback while 'A' gets nameA.
	 */
	public static int getUserColor(Context context, char firstCharName ) {
		switch (firstCharName) {
			case 'A':
				return context.getResources().getColor(R.color.nameA);
			case 'B':
				return context.getResources().getColor(R.color.nameB);
			case 'C':
				return context.getResources().getColor(R.color.nameC);
			case 'D':
				return context.getResources().getColor(R.color.nameD);
			case 'E':
				return context.getResources().getColor(R.color.nameE);
			case 'F':
				return context.getResources().getColor(R.color.nameF);
			case 'G':
				return context.getResources().getColor(R.color.nameG);
			case 'H':
				return context.getResources().getColor(R.color.nameH);
			case 'J':
				return context.getResources().getColor(R.color.nameJ);
			case 'K':
				return context.getResources().getColor(R.color.nameK);
			case 'L':
				return context.getResources().getColor(R.color.nameL);
			case 'M':
				return context.getResources().getColor(R.color.nameM);
			case 'N':
				return context.getResources().getColor(R.color.nameN);
			case 'O':
				return context.getResources().getColor(R.color.nameO);
			case 'P':
				return context.getResources().getColor(R.color.nameP);
			case 'Q':
				return context.getResources().getColor(R.color.nameQ);
			case 'R':
				return context.getResources().getColor(R.color.nameR);
			case 'S':
				return context.getResources().getColor(R.color.nameS);
			case 'T':
				return context.getResources().getColor(R.color.nameT);
			case 'U':
				return context.getResources().getColor(R.color.nameU);
			case 'V':
				return context.getResources().getColor(R.color.nameV);
			case 'W':
				return context.getResources().getColor(R.color.nameW);
			case 'X':
				return context.getResources().getColor(R.color.nameX);
			case 'Y':
				return context.getResources().getColor(R.color.nameY);
			case 'Z':
				return context.getResources().getColor(R.color.nameZ);
			default:
				// Reached for every char not listed above.
				return context.getResources().getColor(R.color.nameFallback);

		}
	}

	/**
	 * Picks a color by index rather than by name, so positions 0 to 24 each get a different group
	 * color and the pattern repeats every 26.
	 */
	public static int getNameColor(Context context, int position){

		int color = 0;
		// Position 27 gives 27 % 26 = 1 and therefore nameGroupB. A negative position gives a
		// negative remainder (for example -3 % 26 = -3), which no case matches.
		switch (position % USER_IMAGE_COLORS_COUNT){
			case 0:
				color = context.getResources().getColor(R.color.nameGroupA);
				break;
			case 1:
				color= context.getResources().getColor(R.color.nameGroupB);
				break;
			case 2:
				color= context.getResources().getColor(R.color.nameGroupC);
				break;
			case 3:
				color= context.getResources().getColor(R.color.nameGroupD);
				break;
			case 4:
				color= context.getResources().getColor(R.color.nameGroupE);
				break;
			case 5:
				color= context.getResources().getColor(R.color.nameGroupF);
				break;
			case 6:
				color= context.getResources().getColor(R.color.nameGroupG);
				break;
			case 7:
				color= context.getResources().getColor(R.color.nameGroupH);
				break;
			case 8:
				color= context.getResources().getColor(R.color.nameGroupJ);
				break;
			case 9:
				color= context.getResources().getColor(R.color.nameGroupK);
				break;
			case 10:
				color= context.getResources().getColor(R.color.nameGroupL);
				break;
			case 11:
				color= context.getResources().getColor(R.color.nameGroupM);
				break;
			case 12:
				color= context.getResources().getColor(R.color.nameGroupN);
				break;
			case 13:
				color= context.getResources().getColor(R.color.nameGroupO);
				break;
			case 14:
				color= context.getResources().getColor(R.color.nameGroupP);
				break;
			case 15:
				color= context.getResources().getColor(R.color.nameGroupQ);
				break;
			case 16:
				color= context.getResources().getColor(R.color.nameGroupR);
				break;
			case 17:
				color= context.getResources().getColor(R.color.nameGroupS);
				break;
			case 18:
				color= context.getResources().getColor(R.color.nameGroupT);
				break;
			case 19:
				color= context.getResources().getColor(R.color.nameGroupU);
				break;
			case 20:
				color= context.getResources().getColor(R.color.nameGroupV);
				break;
			case 21:
				color= context.getResources().getColor(R.color.nameGroupW);
				break;
			case 22:
				color= context.getResources().getColor(R.color.nameGroupX);
				break;
			case 23:
				color= context.getResources().getColor(R.color.nameGroupY);
				break;
			case 24:
				color= context.getResources().getColor(R.color.nameGroupZ);
				break;
			// Reached for remainder 25, e.g. positions 25 and 51, and for every negative position.
			default:
				color= context.getResources().getColor(R.color.nameGroupFallback);
		}

		return color;
	}

}

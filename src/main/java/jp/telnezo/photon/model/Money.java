/*
 * Codes for the three rounding modes, each with a Japanese label, plus a second map giving an
 * integer for each code.
 */
package jp.telnezo.photon.model;

import java.util.LinkedHashMap;

public class Money {

	public static class FractionDiv {

		/** 切り捨て */
		public final static String DOWN = "0";
		/** 四捨五入 */
		public final static String HALF_UP = "5";
		/** 切り上げ */
		public final static String UP = "9";

		/** 端数処理 */
		public final static LinkedHashMap<String,String> FRACTION_DIV_MAP = new LinkedHashMap<String,String>();
		static {

			FRACTION_DIV_MAP.put(DOWN, "切り捨て");
			FRACTION_DIV_MAP.put(HALF_UP, "四捨五入");
			FRACTION_DIV_MAP.put(UP, "切り上げ");
		}
	}

	public static class Fraction {

		/** 処理端数 */
		public final static LinkedHashMap<String,Integer> FRACTION_MAP = new LinkedHashMap<String,Integer>();

		static {

			// Keys are the FractionDiv codes in the same order, so both maps share one key set:
			// DOWN gives 1, HALF_UP gives 4 and UP gives 0.
			FRACTION_MAP.put(FractionDiv.DOWN, 1);
			FRACTION_MAP.put(FractionDiv.HALF_UP, 4);
			FRACTION_MAP.put(FractionDiv.UP, 0);
		}

	}
}

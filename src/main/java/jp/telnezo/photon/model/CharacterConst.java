/*
 * Holds fixed lookup data for character encodings and for converting Japanese text between
 * half-width and full-width forms. CharacterCd maps Java charset names to display labels.
 * TextConvert holds strings of character classes, plus ordered tables for several conversions:
 * half-width symbols and kana to full-width, two-character voiced kana to single full-width
 * characters, and full-width digits, letters and space to ASCII. Each map is filled in a static
 * initializer when its nested class first loads. HALF_KANA_TABLE_SF copies HALF_KANA_TABLE, so its
 * block must stay after that table's block.
 */
package jp.telnezo.photon.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class CharacterConst {

	// 文字コード用
	public static class CharacterCd {


		//UTF8
		public final static String UTF8 = "UTF-8";

		//SJIS
		public final static String SJIS = "Windows-31J";

		//EUCJP
		public final static String EUCJP = "EUC-JP";


		// 文字コード → 文字コード名
		public final static Map<String, String> CHARACTER_CD_MAP = new LinkedHashMap<String, String>();
		static {
			// Keys are the charset-name constants and values are labels. LinkedHashMap keeps
			// insertion order, so iteration always yields UTF-8, then Windows-31J, then EUC-JP.
			CHARACTER_CD_MAP.put(UTF8, "UTF-8");
			// The Windows-31J charset is listed under the shorter label "SJIS", so the key and its
			// label differ only for this entry.
			CHARACTER_CD_MAP.put(SJIS, "SJIS");
			CHARACTER_CD_MAP.put(EUCJP, "EUC-JP");

		}
	}


	// 文字標準化
	public static class TextConvert {

		//数字(半角)
		public final static String HALF_NUM = "0123456789";

		//半角アルファベット 大文字
		public final static String HALF_ALPHA_UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		//半角アルファベット 小文字
		public final static String HALF_ALPHA_LOWER = "abcdefghijklmnopqrstuvwxyz";

		//半角カナ記号
		public final static String HALF_KANA_KIGOU = "ﾞﾟ";

		//半角カナ文字
		public final static String HALF_KANA = "ｦｧｨｩｪｫｬｭｮｯｰｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜﾝ";

		//半角記号
		public final static String HALF_KIGOU = " !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~" +
		"｡｢｣､･ﾞﾟ";

		//半角記号→全角 テーブル
		public final static LinkedHashMap<String, String> HALF_KIGOU_TABLE = new LinkedHashMap<String, String>();
		static{
			//空白
			HALF_KIGOU_TABLE.put(" " ,"　");

			//半角記号
			HALF_KIGOU_TABLE.put("!" ,"！");
			// The double quote maps to a typographic right double quotation mark, not to the
			// full-width quotation mark.
			HALF_KIGOU_TABLE.put("\"" ,"”");
			HALF_KIGOU_TABLE.put("#" ,"＃");
			HALF_KIGOU_TABLE.put("$" ,"＄");
			HALF_KIGOU_TABLE.put("%" ,"％");
			HALF_KIGOU_TABLE.put("&" ,"＆");
			// The apostrophe likewise maps to a typographic right single quotation mark.
			HALF_KIGOU_TABLE.put("'" ,"’");
			HALF_KIGOU_TABLE.put("(" ,"（");
			HALF_KIGOU_TABLE.put(")" ,"）");
			HALF_KIGOU_TABLE.put("*" ,"＊");
			HALF_KIGOU_TABLE.put("+" ,"＋");
			HALF_KIGOU_TABLE.put("," ,"，");
			HALF_KIGOU_TABLE.put("-" ,"－");
			HALF_KIGOU_TABLE.put("." ,"．");
			HALF_KIGOU_TABLE.put("/" ,"／");
			HALF_KIGOU_TABLE.put(":" ,"：");
			HALF_KIGOU_TABLE.put(";" ,"；");
			HALF_KIGOU_TABLE.put("<" ,"＜");
			HALF_KIGOU_TABLE.put("=" ,"＝");
			HALF_KIGOU_TABLE.put(">" ,"＞");
			HALF_KIGOU_TABLE.put("?" ,"？");
			HALF_KIGOU_TABLE.put("@" ,"＠");
			HALF_KIGOU_TABLE.put("[" ,"［");
			// The key is one backslash character, escaped in the Java literal. Its value is the
			// full-width yen sign rather than a full-width backslash.
			HALF_KIGOU_TABLE.put("\\" ,"￥"); //特殊文字のバックスラッシュ
			HALF_KIGOU_TABLE.put("]" ,"］");
			HALF_KIGOU_TABLE.put("^" ,"＾");
			HALF_KIGOU_TABLE.put("_" ,"＿");
			HALF_KIGOU_TABLE.put("`" ,"｀");
			HALF_KIGOU_TABLE.put("{" ,"｛");
			HALF_KIGOU_TABLE.put("|" ,"｜");
			HALF_KIGOU_TABLE.put("}" ,"｝");
			// The tilde maps to the full-width macron, not to a full-width tilde.
			HALF_KIGOU_TABLE.put("~" ,"￣");

			//半角カナ記号
			HALF_KIGOU_TABLE.put("｡" ,"。");
			HALF_KIGOU_TABLE.put("｢" ,"「");
			HALF_KIGOU_TABLE.put("｣" ,"」");
			HALF_KIGOU_TABLE.put("､" ,"、");
			HALF_KIGOU_TABLE.put("･" ,"・");
			// The two sound marks are converted here as standalone symbols. A converter reaches a
			// single voiced character only through HALF_KANA_DAKUON_TABLE.
			HALF_KIGOU_TABLE.put("ﾞ" ,"゛");
			HALF_KIGOU_TABLE.put("ﾟ" ,"゜");

		}

		//半角カナ→全角 テーブル
		public final static LinkedHashMap<String, String> HALF_KANA_TABLE = new LinkedHashMap<String, String>();
		static{

			// Keys are single half-width characters. If this table is applied before
			// HALF_KANA_DAKUON_TABLE, ｶﾞ turns into カ followed by a bare ﾞ and no longer matches
			// the two-character key ｶﾞ.
			HALF_KANA_TABLE.put("ｦ", "ヲ");
			HALF_KANA_TABLE.put("ｧ", "ァ");
			HALF_KANA_TABLE.put("ｨ", "ィ");
			HALF_KANA_TABLE.put("ｩ", "ゥ");
			HALF_KANA_TABLE.put("ｪ", "ェ");
			HALF_KANA_TABLE.put("ｫ", "ォ");
			HALF_KANA_TABLE.put("ｬ", "ャ");
			HALF_KANA_TABLE.put("ｭ", "ュ");
			HALF_KANA_TABLE.put("ｮ", "ョ");
			HALF_KANA_TABLE.put("ｯ", "ッ");
			// The prolonged sound mark ｰ is handled as kana here and is absent from HALF_KIGOU,
			// matching its place in the HALF_KANA string.
			HALF_KANA_TABLE.put("ｰ", "ー");
			HALF_KANA_TABLE.put("ｱ", "ア");
			HALF_KANA_TABLE.put("ｲ", "イ");
			HALF_KANA_TABLE.put("ｳ", "ウ");
			HALF_KANA_TABLE.put("ｴ", "エ");
			HALF_KANA_TABLE.put("ｵ", "オ");
			HALF_KANA_TABLE.put("ｶ", "カ");
			HALF_KANA_TABLE.put("ｷ", "キ");
			HALF_KANA_TABLE.put("ｸ", "ク");
			HALF_KANA_TABLE.put("ｹ", "ケ");
			HALF_KANA_TABLE.put("ｺ", "コ");
			HALF_KANA_TABLE.put("ｻ", "サ");
			HALF_KANA_TABLE.put("ｼ", "シ");
			HALF_KANA_TABLE.put("ｽ", "ス");
			HALF_KANA_TABLE.put("ｾ", "セ");
			HALF_KANA_TABLE.put("ｿ", "ソ");
			HALF_KANA_TABLE.put("ﾀ", "タ");
			HALF_KANA_TABLE.put("ﾁ", "チ");
			HALF_KANA_TABLE.put("ﾂ", "ツ");
			HALF_KANA_TABLE.put("ﾃ", "テ");
			HALF_KANA_TABLE.put("ﾄ", "ト");
			HALF_KANA_TABLE.put("ﾅ", "ナ");
			HALF_KANA_TABLE.put("ﾆ", "ニ");
			HALF_KANA_TABLE.put("ﾇ", "ヌ");
			HALF_KANA_TABLE.put("ﾈ", "ネ");
			HALF_KANA_TABLE.put("ﾉ", "ノ");
			HALF_KANA_TABLE.put("ﾊ", "ハ");
			HALF_KANA_TABLE.put("ﾋ", "ヒ");
			HALF_KANA_TABLE.put("ﾌ", "フ");
			HALF_KANA_TABLE.put("ﾍ", "ヘ");
			HALF_KANA_TABLE.put("ﾎ", "ホ");
			HALF_KANA_TABLE.put("ﾏ", "マ");
			HALF_KANA_TABLE.put("ﾐ", "ミ");
			HALF_KANA_TABLE.put("ﾑ", "ム");
			HALF_KANA_TABLE.put("ﾒ", "メ");
			HALF_KANA_TABLE.put("ﾓ", "モ");
			HALF_KANA_TABLE.put("ﾔ", "ヤ");
			HALF_KANA_TABLE.put("ﾕ", "ユ");
			HALF_KANA_TABLE.put("ﾖ", "ヨ");
			HALF_KANA_TABLE.put("ﾗ", "ラ");
			HALF_KANA_TABLE.put("ﾘ", "リ");
			HALF_KANA_TABLE.put("ﾙ", "ル");
			HALF_KANA_TABLE.put("ﾚ", "レ");
			HALF_KANA_TABLE.put("ﾛ", "ロ");
			HALF_KANA_TABLE.put("ﾜ", "ワ");
			HALF_KANA_TABLE.put("ﾝ", "ン");

		}

		//半角カナ(濁点・半濁点) →全角 テーブル
		public final static LinkedHashMap<String, String> HALF_KANA_DAKUON_TABLE = new LinkedHashMap<String, String>();
		static{

			// Each key is two characters, a base kana plus the voiced mark ﾞ; for example, ｳﾞ
			// becomes the single character ヴ.
			HALF_KANA_DAKUON_TABLE.put("ｳﾞ","ヴ");
			HALF_KANA_DAKUON_TABLE.put("ｶﾞ","ガ");
			HALF_KANA_DAKUON_TABLE.put("ｷﾞ","ギ");
			HALF_KANA_DAKUON_TABLE.put("ｸﾞ","グ");
			HALF_KANA_DAKUON_TABLE.put("ｹﾞ","ゲ");
			HALF_KANA_DAKUON_TABLE.put("ｺﾞ","ゴ");
			HALF_KANA_DAKUON_TABLE.put("ｻﾞ","ザ");
			HALF_KANA_DAKUON_TABLE.put("ｼﾞ","ジ");
			HALF_KANA_DAKUON_TABLE.put("ｽﾞ","ズ");
			HALF_KANA_DAKUON_TABLE.put("ｾﾞ","ゼ");
			HALF_KANA_DAKUON_TABLE.put("ｿﾞ","ゾ");
			HALF_KANA_DAKUON_TABLE.put("ﾀﾞ","ダ");
			HALF_KANA_DAKUON_TABLE.put("ﾁﾞ","ヂ");
			HALF_KANA_DAKUON_TABLE.put("ﾂﾞ","ヅ");
			HALF_KANA_DAKUON_TABLE.put("ﾃﾞ","デ");
			HALF_KANA_DAKUON_TABLE.put("ﾄﾞ","ド");
			HALF_KANA_DAKUON_TABLE.put("ﾊﾞ","バ");
			HALF_KANA_DAKUON_TABLE.put("ﾋﾞ","ビ");
			HALF_KANA_DAKUON_TABLE.put("ﾌﾞ","ブ");
			HALF_KANA_DAKUON_TABLE.put("ﾍﾞ","ベ");
			HALF_KANA_DAKUON_TABLE.put("ﾎﾞ","ボ");

			// Semi-voiced keys end in ﾟ and exist only for the ﾊ row, giving five entries from ﾊﾟ
			// to ﾎﾟ.
			HALF_KANA_DAKUON_TABLE.put("ﾊﾟ","パ");
			HALF_KANA_DAKUON_TABLE.put("ﾋﾟ","ピ");
			HALF_KANA_DAKUON_TABLE.put("ﾌﾟ","プ");
			HALF_KANA_DAKUON_TABLE.put("ﾍﾟ","ペ");
			HALF_KANA_DAKUON_TABLE.put("ﾎﾟ","ポ");
		}


		//半角カナ→全角 SmartForm用
		public final static LinkedHashMap<String, String> HALF_KANA_TABLE_SF = new LinkedHashMap<String, String>();
		static{

			// putAll copies the entries present when this block runs. It depends on
			// HALF_KANA_TABLE's initializer appearing earlier in the class, and entries put into
			// HALF_KANA_TABLE later do not appear here.
			HALF_KANA_TABLE_SF.putAll(HALF_KANA_TABLE);
			//濁点・半濁点
	 		HALF_KANA_TABLE_SF.put("ﾞ","゛");
	 		// This table has no voiced-pair entries, so converting ｶﾞ one character at a time
	 		// gives カ゛, two characters, rather than ガ.
	 		HALF_KANA_TABLE_SF.put("ﾟ","゜");

	 		//半角句読点
	 		HALF_KANA_TABLE_SF.put("｡" ,"。");
			// The half-width punctuation entries repeat the same mappings that HALF_KIGOU_TABLE
			// holds for these characters.
			HALF_KANA_TABLE_SF.put("｢" ,"「");
			HALF_KANA_TABLE_SF.put("｣" ,"」");
			HALF_KANA_TABLE_SF.put("､" ,"、");
			HALF_KANA_TABLE_SF.put("･" ,"・");

		}

		//全角文字→半角文字 SmartForm用
		public final static LinkedHashMap<String, String> FULL_KANA_TABLE_SF = new LinkedHashMap<String, String>();
		static{

			// Unlike the other TextConvert tables, this one maps full-width characters to ASCII:
			// the hyphen, digits, letters and the ideographic space. It has no kana entries.
			FULL_KANA_TABLE_SF.put("－", "-");

			//数字
			FULL_KANA_TABLE_SF.put("０", "0");
			FULL_KANA_TABLE_SF.put("１", "1");
			FULL_KANA_TABLE_SF.put("２", "2");
			FULL_KANA_TABLE_SF.put("３", "3");
			FULL_KANA_TABLE_SF.put("４", "4");
			FULL_KANA_TABLE_SF.put("５", "5");
			FULL_KANA_TABLE_SF.put("６", "6");
			FULL_KANA_TABLE_SF.put("７", "7");
			FULL_KANA_TABLE_SF.put("８", "8");
			FULL_KANA_TABLE_SF.put("９", "9");

			//アルファベット大文字
			FULL_KANA_TABLE_SF.put("Ａ", "A");
			FULL_KANA_TABLE_SF.put("Ｂ", "B");
			FULL_KANA_TABLE_SF.put("Ｃ", "C");
			FULL_KANA_TABLE_SF.put("Ｄ", "D");
			FULL_KANA_TABLE_SF.put("Ｅ", "E");
			FULL_KANA_TABLE_SF.put("Ｆ", "F");
			FULL_KANA_TABLE_SF.put("Ｇ", "G");
			FULL_KANA_TABLE_SF.put("Ｈ", "H");
			FULL_KANA_TABLE_SF.put("Ｉ", "I");
			FULL_KANA_TABLE_SF.put("Ｊ", "J");
			FULL_KANA_TABLE_SF.put("Ｋ", "K");
			FULL_KANA_TABLE_SF.put("Ｌ", "L");
			FULL_KANA_TABLE_SF.put("Ｍ", "M");
			FULL_KANA_TABLE_SF.put("Ｎ", "N");
			FULL_KANA_TABLE_SF.put("Ｏ", "O");
			FULL_KANA_TABLE_SF.put("Ｐ", "P");
			FULL_KANA_TABLE_SF.put("Ｑ", "Q");
			FULL_KANA_TABLE_SF.put("Ｒ", "R");
			FULL_KANA_TABLE_SF.put("Ｓ", "S");
			FULL_KANA_TABLE_SF.put("Ｔ", "T");
			FULL_KANA_TABLE_SF.put("Ｕ", "U");
			FULL_KANA_TABLE_SF.put("Ｖ", "V");
			FULL_KANA_TABLE_SF.put("Ｗ", "W");
			FULL_KANA_TABLE_SF.put("Ｘ", "X");
			FULL_KANA_TABLE_SF.put("Ｙ", "Y");
			FULL_KANA_TABLE_SF.put("Ｚ", "Z");

			//スペース
			FULL_KANA_TABLE_SF.put("　", " ");

			//アルファベット小文字
			FULL_KANA_TABLE_SF.put("ａ", "A");
			// Lowercase full-width letters map to uppercase ASCII, so ｂ becomes B, not b. Every
			// letter this table produces is therefore uppercase.
			FULL_KANA_TABLE_SF.put("ｂ", "B");
			FULL_KANA_TABLE_SF.put("ｃ", "C");
			FULL_KANA_TABLE_SF.put("ｄ", "D");
			FULL_KANA_TABLE_SF.put("ｅ", "E");
			FULL_KANA_TABLE_SF.put("ｆ", "F");
			FULL_KANA_TABLE_SF.put("ｇ", "G");
			FULL_KANA_TABLE_SF.put("ｈ", "H");
			FULL_KANA_TABLE_SF.put("ｉ", "I");
			FULL_KANA_TABLE_SF.put("ｊ", "J");
			FULL_KANA_TABLE_SF.put("ｋ", "K");
			FULL_KANA_TABLE_SF.put("ｌ", "L");
			FULL_KANA_TABLE_SF.put("ｍ", "M");
			FULL_KANA_TABLE_SF.put("ｎ", "N");
			FULL_KANA_TABLE_SF.put("ｏ", "O");
			FULL_KANA_TABLE_SF.put("ｐ", "P");
			FULL_KANA_TABLE_SF.put("ｑ", "Q");
			FULL_KANA_TABLE_SF.put("ｒ", "R");
			FULL_KANA_TABLE_SF.put("ｓ", "S");
			FULL_KANA_TABLE_SF.put("ｔ", "T");
			FULL_KANA_TABLE_SF.put("ｕ", "U");
			FULL_KANA_TABLE_SF.put("ｖ", "V");
			FULL_KANA_TABLE_SF.put("ｗ", "W");
			FULL_KANA_TABLE_SF.put("ｘ", "X");
			FULL_KANA_TABLE_SF.put("ｙ", "Y");
			FULL_KANA_TABLE_SF.put("ｚ", "Z");

		}

	}
}

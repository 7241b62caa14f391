/*
 * Validates numeric strings for sales and stock fields against digit limits held in AoSetting.
 * Each check strips commas, then matches the value against a regular expression built from an
 * integer-digit count and, where the field has one, a decimal-digit count, so settings of 5 and 2
 * accept 12345.67 but not 123456. aoFormatCheck and getAoRange pick the setting pair from a field
 * kind given either as its Japanese label or as an ASCII code matched ignoring case and
 * underscores. The make methods reuse the check methods and return "1" in place of any quantity
 * that fails or is zero.
 */
package jp.telnezo.photon.util;

import java.util.HashMap;
import java.util.Map;

import jp.telnezo.photon.model.AoSetting;
import jp.telnezo.photon.model.Money;

import org.apache.commons.lang.StringUtils;

/**
 * AOフォーマットを判定するUtilクラス
 */
public class AoFormatCheckUtil {

	/**
	 * Map keys under which getAoRange returns the integer and decimal digit counts.
	 */
	public static final String KEY_DIGIT         = "digit";
	public static final String KEY_DECIMAL_DIGIT = "decimal_digit";
	
	/**
	 * Field kinds accepted by aoFormatCheck and getAoRange; those methods compare against their
	 * own ASCII literals and use only the _KN labels from here, so changing an ASCII constant does
	 * not change matching.
	 */
	public static class AoFormatDiv {
		public static final String SALES_QUANTITY_KN = "売上数量";
		public static final String SALES_QUANTITY    = "salesquantity";
		public static final String SALES_UNIT_PRICE_KN = "売上単価";
		public static final String SALES_UNIT_PRICE    = "unitprice";
		public static final String SALES_PRICE_KN    = "売上金額";
		public static final String SALES_PRICE       = "salesprice";
		public static final String STOCK_QUANTITY_KN = "在庫数量";
		public static final String STOCK_QUANTITY    = "stockquantity";
		public static final String UNIT_QUANTITY_KN  = "入数";
		public static final String UNIT_QUANTITY     = "unitquantity";
		public static final String CASE_QUANTITY_KN  = "ケース数";
		public static final String CASE_QUANTITY     = "casequantity";
	}
	
	/**
	 * 文字列からカンマを取り除く.
	 * 
	 * @param  input 文字列
	 * @return カンマを取り除いた文字列 
	 */
	public static String removeComma(String input) {
		// A null input becomes an empty string, every comma is removed and the ends are trimmed: "
		// 1,234 " becomes "1234".
		return StringUtils.defaultString(input).replace(",", "").trim();
	}
	
	/**
	 * 例外チェックを行うメソッド。<BR>
	 * 受け取ってきた値がフォーマットどおりになっているか判定する。
	 *
	 */
	public static boolean aoFormatCheck(String aoFormatDiv , String value , AoSetting aoSetting) {
		
		//入力チェック
		if(UtilTools.isEmpty(value)){
			return false;
		}
		// Commas are removed and the value must parse as a decimal before the kind is looked at,
		// so "1,234.5" is tested as "1234.5"; a kind matching none of the six branches returns
		// true after only that numeric test.
		value = value.replaceAll(",", "").trim();
		
		if(!CheckUtil.isBigDecimal(value)) {
			return false;
		}
		
		if(UtilTools.isEmpty(aoFormatDiv)){
			return false;
		}
		//巻取り文字列の処理
		//具体的な処理方法を下記に記述
		
		// ①[_]を無視しても[salesquantity]のとき
		// ②[売上数量]のとき
		// いずれでも、正規表現パターン生成の処理を共通化する
		if("salesquantity".equals(aoFormatDiv.replace("_","").toLowerCase()) || AoFormatDiv.SALES_QUANTITY_KN.equals(aoFormatDiv)){
			//値チェック(売上数量)
			String digit = aoSetting.getSalesQuantityDigitNum();
			// The kind is normalized by dropping underscores and lowercasing, so "Sales_Quantity"
			// and "SALESQUANTITY" both reach this branch.
			String decimalDigit = aoSetting.getSalesQuantityDecimalPointNum();
			String matchPattern = digitDecimalRegPattern(digit, decimalDigit);
			if(!value.matches(matchPattern)){
				return false;
			}
		//巻取り文字列の処理
		//具体的な処理方法を下記に記述
		} else if("unitprice".equals(aoFormatDiv.replace("_","").toLowerCase()) || AoFormatDiv.SALES_UNIT_PRICE_KN.equals(aoFormatDiv)){
			//値チェック(売上単価)
			String digit = aoSetting.getSalesUnitPriceDigitNum();
			String decimalDigit = aoSetting.getSalesUnitPriceDecimalPointNum();
			String matchPattern = digitDecimalRegPattern(digit, decimalDigit);
			if(!value.matches(matchPattern)){
				return false;
			}
		//巻取り文字列の処理
		//具体的な処理方法を下記に記述
		} else if("salesprice".equals(aoFormatDiv.replace("_","").toLowerCase()) || AoFormatDiv.SALES_PRICE_KN.equals(aoFormatDiv)){
			//値チェック(売上金額)
			String digit = aoSetting.getSalesPriceDigitNum();
			// Sales price is checked as a whole number only, so any decimal point fails; the
			// optional leading minus sign is still accepted.
			String matchPattern = digitRegPattern(digit);
			if(!value.matches(matchPattern)){
				return false;
			}
		//巻取り文字列の処理
		//具体的な処理方法を下記に記述
		} else if("stockquantity".equals(aoFormatDiv.replace("_","").toLowerCase()) || AoFormatDiv.STOCK_QUANTITY_KN.equals(aoFormatDiv)){
			//値チェック(在庫数量)
			String digit = aoSetting.getStockQuantityDigitNum();
			String decimalDigit = aoSetting.getStockQuantityDecimalPointNum();
			String matchPattern = digitDecimalRegPattern(digit, decimalDigit);
			if(!value.matches(matchPattern)){
				return false;
			}
		//巻取り文字列の処理
		//具体的な処理方法を下記に記述
		} else if("unitquantity".equals(aoFormatDiv.replace("_","").toLowerCase()) || AoFormatDiv.UNIT_QUANTITY_KN.equals(aoFormatDiv)){
			//値チェック(入数)
			String digit = aoSetting.getUnitQuantityDigitNum();
			String decimalDigit = aoSetting.getUnitQuantityDecimalPointNum();
			String matchPattern = digitDecimalRegPattern(digit, decimalDigit);
			if(!value.matches(matchPattern)){
				return false;
			}
		} else if("casequantity".equals(aoFormatDiv.replace("_","").toLowerCase()) || AoFormatDiv.CASE_QUANTITY_KN.equals(aoFormatDiv)) {
			//値チェック(ケース数)
			String digit = aoSetting.getCaseQuantityDigitNum();
			String decimalDigit = aoSetting.getCaseQuantityDecimalPointNum();
			String matchPattern = digitDecimalRegPattern(digit, decimalDigit);
			if(!value.matches(matchPattern)){
				return false;
			}
		}

		return true;
	}
	
	public static Map<String, String> getAoRange(String aoFormatDiv, AoSetting aoSetting) {
		// Returns the digit settings for a kind under KEY_DIGIT and KEY_DECIMAL_DIGIT, using the
		// same kind matching as aoFormatCheck. An empty kind gives an empty map; otherwise both
		// keys are present, with the decimal value null for sales price and both values null for
		// an unknown kind.
		Map<String, String> ret = new HashMap<String, String>();
		
		if (UtilTools.isEmpty(aoFormatDiv)) {
			//巻取り文字列が空の場合は何もしない
			return ret;
		}

		String digit = null;
		String decimalDigit = null;
		
		//巻取り文字列の処理
		//具体的な処理方法を下記に記述
		
		// ①[_]を無視しても[salesquantity]のとき
		// ②[売上数量]のとき
		// いずれでも、正規表現パターン生成の処理を共通化する
		if("salesquantity".equals(aoFormatDiv.replace("_","").toLowerCase()) || AoFormatDiv.SALES_QUANTITY_KN.equals(aoFormatDiv)){
			//値チェック(売上数量)
			digit = aoSetting.getSalesQuantityDigitNum();
			decimalDigit = aoSetting.getSalesQuantityDecimalPointNum();
		//巻取り文字列の処理
		//具体的な処理方法を下記に記述
		} else if("unitprice".equals(aoFormatDiv.replace("_","").toLowerCase()) || AoFormatDiv.SALES_UNIT_PRICE_KN.equals(aoFormatDiv)){
			//値チェック(売上単価)
			digit = aoSetting.getSalesUnitPriceDigitNum();
			decimalDigit = aoSetting.getSalesUnitPriceDecimalPointNum();
		//巻取り文字列の処理
		//具体的な処理方法を下記に記述
		} else if("salesprice".equals(aoFormatDiv.replace("_","").toLowerCase()) || AoFormatDiv.SALES_PRICE_KN.equals(aoFormatDiv)){
			//値チェック(売上金額)
			digit = aoSetting.getSalesPriceDigitNum();
		//巻取り文字列の処理
		//具体的な処理方法を下記に記述
		} else if("stockquantity".equals(aoFormatDiv.replace("_","").toLowerCase()) || AoFormatDiv.STOCK_QUANTITY_KN.equals(aoFormatDiv)){
			//値チェック(在庫数量)
			digit = aoSetting.getStockQuantityDigitNum();
			decimalDigit = aoSetting.getStockQuantityDecimalPointNum();
		//巻取り文字列の処理
		//具体的な処理方法を下記に記述
		} else if("unitquantity".equals(aoFormatDiv.replace("_","").toLowerCase()) || AoFormatDiv.UNIT_QUANTITY_KN.equals(aoFormatDiv)){
			//値チェック(入数)
			digit = aoSetting.getUnitQuantityDigitNum();
			decimalDigit = aoSetting.getUnitQuantityDecimalPointNum();
		}
		else if("casequantity".equals(aoFormatDiv.replace("_","").toLowerCase()) || AoFormatDiv.CASE_QUANTITY_KN.equals(aoFormatDiv)) {
			//値チェック(ケース数)
			digit = aoSetting.getCaseQuantityDigitNum();
			decimalDigit = aoSetting.getCaseQuantityDecimalPointNum();
		}
		
		ret.put(KEY_DIGIT        , digit);
		ret.put(KEY_DECIMAL_DIGIT, decimalDigit);

		return ret;
	}

	/**
	 * 整数型の正規表現を生成する
	 * 
	 * @param  digit 桁数
	 * @return 正規表現
	 */
	public static String digitRegPattern(String digit){
		// The sign is optional and there must be 1 to digit digits: with "3", "-120" matches while
		// "1200" and "1.5" do not.
		return "^\\-?([0-9]{1," + digit + "})$";
	}
	
	/**
	 * 小数点の正規表現を生成する
	 * 
	 * @param  digit        桁数
	 * @param  decimalDigit 小数のけた数
	 * @return 正規表現 
	 */
	public static String digitDecimalRegPattern(String digit, String decimalDigit){
		// Accepts either 1 to digit integer digits with a point and 0 to decimalDigit fraction
		// digits, or the integer part alone, each with an optional leading minus; with "5" and
		// "2", "12." and "-12.34" match while "12.345" does not.
		return "^\\-?((["
		 + "0-9]{1,"
		 + digit
		 + "}\\.[0-9]{0,"
		 + decimalDigit
		 + "})|(["
		 + "0-9]{1,"
		 + digit
		 + "}))$";
	}
	
	/**
	 * 数量の値を生成する.<BR>
	 * 引数の数量を検証し、最終的な数量を返す。
	 * 
	 * @param  salesQuantity 売上数量
	 * @param  aoSetting     売上設定
	 * @return 数量
	 */
	public static String makeQuantity(String salesQuantity, String unitPrice, AoSetting aoSetting, Map<String, Object> userForm){
		
		// An empty, malformed or zero quantity becomes "1"; a valid one is returned without
		// commas, so "1,200" gives "1200" when within the settings and "0" gives "1".
		salesQuantity = removeComma(salesQuantity);

		//チェックロジック
		//値が正しくない、もしくは「0」の場合は「1」を設定する
		if(!checkMakeQuantity(salesQuantity, unitPrice, aoSetting, userForm)){
			return "1";
		}
		return salesQuantity;
	}
	
	/**
	 * 数量をチェックする.<BR>
	 *
	 * @param  salesQuantity 売上数量
	 * @param  aoSetting     売上設定
	 * @return true:チェックOK
	 *         false:チェックNG
	 */
	public static boolean checkMakeQuantity(String salesQuantity, String unitPrice, AoSetting aoSetting, Map<String, Object> userForm){
		
		// Both inputs are cleaned the same way before the quantity format and the computed sales
		// price are checked.
		salesQuantity = removeComma(salesQuantity);
		unitPrice = removeComma(unitPrice);

		if(StringUtils.isEmpty(salesQuantity)){
			return false;
		}
		
		//数量のフォーマットチェック
		//フォーマットが正しくない場合チェックNG
		if(!checkQuantityPriceFormat(salesQuantity, unitPrice, aoSetting, userForm)){
			return false;
		}
		//「0」の場合チェックNG
		if(Double.parseDouble(salesQuantity) == 0){
			// Reached only for zero, such as "0" or "0.00"; the earlier format check ensures
			// parseDouble got an unsigned digit string and could not throw.
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * 数量のフォーマットのみチェックする.<BR>
	 *
	 * @param  salesQuantity 売上数量
	 * @param  aoSetting     売上設定
	 * @return true:チェックOK
	 *         false:チェックNG
	 */
	public static boolean checkQuantityFormat(String salesQuantity, AoSetting aoSetting){
		
		// Uses the sales quantity digit settings; unlike the make methods it neither strips commas
		// nor trims, so "1,000" fails here.
		return checkQuantityFormat(salesQuantity, aoSetting.getSalesQuantityDigitNum(), aoSetting.getSalesQuantityDecimalPointNum());
	}
	
	/**
	 * 数量をチェックする(0数量もNG).<BR>
	 *
	 * @param  salesQuantity 売上数量
	 * @param  aoSetting     売上設定
	 * @return true:チェックOK
	 *         false:チェックNG
	 */
	public static boolean checkMakeQuantityFormat(String salesQuantity, AoSetting aoSetting){
		
		// Same flow as checkMakeQuantity without the sales price check, so the unit price and user
		// form are not needed.
		salesQuantity = removeComma(salesQuantity);

		if(StringUtils.isEmpty(salesQuantity)){
			return false;
		}
		
		//数量のフォーマットチェック
		//フォーマットが正しくない場合チェックNG
		if(!checkQuantityFormat(salesQuantity, aoSetting)){
			return false;
		}
		//「0」の場合チェックNG
		if(Double.parseDouble(salesQuantity) == 0){
			return false;
		}
		return true;
	}

	/**
	 * 数量チェック.<BR>
	 * 
	 * @param  salesQuantity          数量
	 * @param  quantityDigitNum       数量桁数
	 * @param  quantityDecimalPointNum数量の小数点よりさき桁数
	 * @return                        true:チェックOK
	 *                                false:チェックNG
	 */
	public static boolean checkQuantityFormat(String salesQuantity, String quantityDigitNum, String quantityDecimalPointNum){
		
		//フォーマットの判定
		String salesQuantityMatchPattern = "^(([0-9]{1,"
											 + quantityDigitNum
											 + "}\\.[0-9]{0,"
											 + quantityDecimalPointNum
											 + "})|(["
											 + "0-9]{1,"
											 + quantityDigitNum
											 + "}))$";
		// Unlike digitDecimalRegPattern, this pattern has no minus sign, so any negative quantity
		// fails; salesQuantity must be non-null because matches is called on it.
		if(!salesQuantity.matches(salesQuantityMatchPattern)){
			return false;
		}
		return true;
	}
	
	/**
	 * 数量と売上単価のフォーマットチェック.<BR>
	 * 
	 * @param  salesQuantity        数量
	 * @param  aoSetting            AoSetting
	 * @param  userForm             ユーザフォーム
	 * @return                      true:チェックOK
	 *                              false:チェックNG
	 */
	private static boolean checkQuantityPriceFormat(String salesQuantity, String unitPrice, AoSetting aoSetting, Map<String, Object> userForm){
		
		if(!checkQuantityFormat(salesQuantity, aoSetting)){
			return false;
		}
		
		// AoUtil derives a sales price from the quantity and unit price, without commas and
		// rounded per the "price_fraction_div" entry of userForm or Money.FractionDiv.DOWN when
		// that entry is absent; the result must be an unsigned integer within the sales price
		// digit count.
		String salesPriceDigitNum = aoSetting.getSalesPriceDigitNum();
		
		//計算後の売上金額チェック
		String price = AoUtil.convAoRoundingSalesPrice(salesQuantity, unitPrice, AoUtil.DispPattern.PATTERN_NO_COMMA, salesPriceDigitNum, StringUtil.defaultString(userForm.get("price_fraction_div"), Money.FractionDiv.DOWN));

		String priceMatchPattern = "^([0-9]{1,"
									 + salesPriceDigitNum
									 + "})$";
		if(!price.matches(priceMatchPattern)){
			return false;
		}
		
		return true;
	}

	/**
	 * 単価の値をチェックする.<BR>
	 *
	 * @param  unitPrice    単価
	 * @param  aoSetting    売上設定
	 * @return              true:チェックOK
	 *                      false:チェックNG
	 */
	public static boolean checkMakePrice(String unitPrice, AoSetting aoSetting){
		
		// Commas are stripped and the ends trimmed as removeComma does, then the price must be an
		// unsigned integer within the sales price digit count: with "6", "12,000" passes and
		// "12000.5" fails.
		unitPrice = StringUtils.defaultString(unitPrice);
		unitPrice = unitPrice.replace(",", "").trim();
		if(UtilTools.isEmpty(unitPrice)){
			return false;
		}
		
		//単価チェック
		if(!checkPriceFormat(unitPrice, aoSetting)){
			return false;
		}
		
		return true;
	}
	
	/**
	 * 単価チェック.<BR>
	 * 
	 * @param  unitPrice            単価
	 * @param  aoSetting            AoSetting
	 * @return                      true:チェックOK
	 *                              false:チェックNG
	 */
	private static boolean checkPriceFormat(String unitPrice, AoSetting aoSetting){
		
		// The limit comes from the sales price setting, not the unit price ones, and no sign or
		// decimal point is allowed.
		String salesPriceDigitNum = aoSetting.getSalesPriceDigitNum();
		
		String priceMatchPattern = "^([0-9]{1,"
								     + salesPriceDigitNum
								     + "})$";
		
		if(!unitPrice.matches(priceMatchPattern)){
			return false;
		}
		
		return true;
	}

	
	/**
	 * ケース数の値を生成する.<BR>
	 * 引数のケース数を検証し、最終的なケース数を返す。
	 *
	 * @param  caseQuantity ケース数
	 * @param  aoSetting    売上設定
	 * @return ケース数
	 */
	public static String makeCaseQuantity(String caseQuantity, AoSetting aoSetting){
		
		// Mirrors makeQuantity for case counts, with no price check: an empty, malformed or zero
		// count becomes "1".
		caseQuantity = removeComma(caseQuantity);

		//チェックロジック
		//値が正しくない、もしくは「0」の場合は「1」を設定する
		if(!checkMakeCaseQuantityFormat(caseQuantity, aoSetting)){
			return "1";
		}
		return caseQuantity;
	}

	/**
	 * ケース数をチェックする.<BR>
	 *
	 * @param  caseQuantity ケース数
	 * @param  aoSetting    売上設定
	 * @return              true:チェックOK
	 *                      false:チェックNG
	 */
	public static boolean checkMakeCaseQuantityFormat(String caseQuantity, AoSetting aoSetting){
		
		// Checks a case count after comma removal: an empty count, one outside the case quantity
		// digit settings, or zero gives false.
		caseQuantity = removeComma(caseQuantity);

		if(StringUtils.isEmpty(caseQuantity)){
			return false;
		}
		
		//数量のフォーマットチェック
		//フォーマットが正しくない場合チェックNG
		if(!checkCaseQuantityFormat(caseQuantity, aoSetting)){
			return false;
		}
		//「0」の場合チェックNG
		if(Double.parseDouble(caseQuantity) == 0){
			return false;
		}
		return true;
	}
	
	/**
	 * ケース数をチェックする.<BR>
	 *
	 * @param  caseQuantity 数量
	 * @param  aoSetting    売上設定
	 * @return              true:チェックOK
	 *                      false:チェックNG
	 */
	private static boolean checkCaseQuantityFormat(String caseQuantity, AoSetting aoSetting){
		
		// Delegates to the shared unsigned quantity pattern with the case quantity digit and
		// decimal settings.
		return checkQuantityFormat(caseQuantity, aoSetting.getCaseQuantityDigitNum(), aoSetting.getCaseQuantityDecimalPointNum());
	}
}

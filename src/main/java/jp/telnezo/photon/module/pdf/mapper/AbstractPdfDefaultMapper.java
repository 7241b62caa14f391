/*
 * Turns PDF input into a list of flat parameter rows. Both setupData overloads build each row
 * through createRow, which layers the data, then the user's fixed tax and price fields, then the
 * options into one LinkedHashMap. With no data there is a single row; with data there is one row
 * per "list" entry, or the data map itself becomes the row. Subclasses can override setupData and
 * post-process the rows it returns.
 */
package jp.telnezo.photon.module.pdf.mapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.model.User;
import jp.telnezo.photon.module.pdf.PdfDefaultMapper;

/**
 * 帳票(PDF)の既定マッピング。
 * ユーザー情報とデータを、DAOに渡すパラメータ(1明細1行のMap)にする。
 * PdfMapperFactory が帳票IDに専用のマッパーがないときにそのまま使う。
 */
public class AbstractPdfDefaultMapper implements PdfDefaultMapper {

	/** 共通設定(common) */
	protected Map<String, Object> common;

	/**
	 * common is kept for subclasses, which read settings from it; nothing in this class reads it.
	 */
	public AbstractPdfDefaultMapper(Map<String, Object> common) {
		this.common = common;
	}

	/**
	 * ユーザー情報とオプションを1行にする
	 */
	@Override
	public List<Map<String, Object>> setupData(User user, Map<String, Object> options) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(createRow(null, user, options));
		return rows;
	}

	/**
	 * データの明細(list)ごとに1行、明細がなければデータ自体を1行にする。各行にユーザー情報とオプションを加える
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> setupData(Map<String, Object> dataMap, User user, Map<String, Object> options)
			throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Object list = dataMap.get("list");
		// A "list" that is missing or not a List makes the whole data map one row. An empty List
		// gives zero rows.
		if (list instanceof List) {
			for (Map<String, Object> detail : (List<Map<String, Object>>) list) {
				rows.add(createRow(detail, user, options));
			}
		} else {
			rows.add(createRow(dataMap, user, options));
		}
		return rows;
	}

	/**
	 * 1行分のパラメータ(データ→ユーザー情報→オプションの順に上書き)
	 */
	protected Map<String, Object> createRow(Map<String, Object> data, User user, Map<String, Object> options) {
		// Later puts override earlier ones. A detail key "tax_div" is replaced by the user's
		// value, and an option with the same key replaces both.
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		if (data != null) {
			row.putAll(data);
		}
		// A null user adds none of the five user keys, so they are absent from the row rather than
		// set to null.
		if (user != null) {
			row.put("user_cd", user.getUserCd());
			row.put("tax_div", user.getTaxDiv());
			row.put("tax_calc_div", user.getTaxCalcDiv());
			row.put("tax_fraction_div", user.getTaxFractionDiv());
			row.put("price_fraction_div", user.getPriceFractionDiv());
		}
		if (options != null) {
			row.putAll(options);
		}
		return row;
	}
}

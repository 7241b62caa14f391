/*
 * Extends the default rows for estimates. After super.setupData builds one row per detail, the
 * header map "first" is merged into each row, then record_no and shop_name are set on every row.
 */
package jp.telnezo.photon.module.pdf.mapper;

import java.util.List;
import java.util.Map;

import jp.telnezo.photon.model.User;

/**
 * 見積書(PDF)のマッピング。
 * 見積ヘッダ(first)の項目を明細(list)の各行に付け、明細番号(record_no)と店舗名(shop_name)を加える。
 */
public class PdfEstimateMapper extends AbstractPdfDefaultMapper {

	public PdfEstimateMapper(Map<String, Object> common) {
		super(common);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> setupData(Map<String, Object> dataMap, User user, Map<String, Object> options)
			throws Exception {
		List<Map<String, Object>> rows = super.setupData(dataMap, user, options);
		Object header = dataMap.get("first");
		for (int i = 0; i < rows.size(); i++) {
			Map<String, Object> row = rows.get(i);
			// putIfAbsent lets detail values win over header values with the same key. A header
			// that is missing or not a map adds nothing.
			if (header instanceof Map) {
				((Map<String, Object>) header).forEach(row::putIfAbsent);
			}
			// record_no counts from 1, so the first row gets 1. It is put unconditionally, so it
			// overrides any record_no from the data, header or options.
			row.put("record_no", i + 1);
			row.put("shop_name", getShopName());
		}
		return rows;
	}

	/**
	 * 店舗名(common.systemsetting.shopName.note)
	 */
	@SuppressWarnings("unchecked")
	private Object getShopName() {
		// Each missing or non-Map level (null common, systemsetting or shopName) gives a null
		// shop_name instead of an exception.
		Object systemsetting = common == null ? null : common.get("systemsetting");
		Object shopName = systemsetting instanceof Map ? ((Map<String, Object>) systemsetting).get("shopName") : null;
		return shopName instanceof Map ? ((Map<String, Object>) shopName).get("note") : null;
	}
}

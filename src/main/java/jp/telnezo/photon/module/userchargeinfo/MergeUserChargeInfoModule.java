/*
 * Creates or updates one userchargeinfo record for tenantId, userCd and userChargeId, and fills
 * its delivery name, address and phone fields from one of two sources. The supplied deliveryInfo
 * is used only when the delivery privilege is "2". That privilege comes from deliveryPrivilege, or
 * from the user's system authority row for "delivery" when it is empty. For any other privilege,
 * the fields are built from the user record found by userCd. When the delivery has a code, a SQL
 * file looks up a registered delivery with matching name and address and takes its code. The map
 * is then written as JSON by insert or update. Each helper replaces the shared dao field before
 * using it.
 */
package jp.telnezo.photon.module.userchargeinfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * 担当者マージモジュール
 */
public class MergeUserChargeInfoModule implements PhotonModule {

	/** 権限区分 */
	public static class AuthorityDiv {
		private static String EDITABLE = "2"; // 編集可
		private static String VIEW_ONLY = "1"; // 参照のみ
		private static String NONE = "0"; // 権限なし
	}

	/** テナントID */
	@ModuleParam(required = true)
	private String tenantId;

	/** 担当者識別ID */
	@ModuleParam(required = true)
	private String userChargeId;

	/** 担当者名 */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "static", transferVal = "")
	private String userChargeName;

	/** 得意先コード */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "static", transferVal = "")
	private String userCd;

	/** 納入先情報 */
	@ModuleParam(required = false)
	private Map<String, Object> deliveryInfo;

	/** 納入先情報の権限区分 */
	@ModuleParam(required = false)
	private String deliveryPrivilege;

	/** SQLファイル格納ディレクトリ */
	@ModuleParam(required = false)
	@DefaultParamSetting(transferType = "dto", transferVal = "common.systemsetting.exSqlFileDir.note")
	private String sqlFileDirPath;

	/** データアクセスオブジェクト */
	private JsonDataDao dao;

	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {

		// 納入先情報の編集権限を持っていない場合は得意先情報から納入先情報を取得
		Map<String, Object> userDelivery = new HashMap<String, Object>();
		// A null or empty deliveryInfo leaves an empty map, so an editable caller without
		// deliveryInfo writes null address fields and is treated as its own company.
		if (!MapUtils.isEmpty(deliveryInfo)) {
			userDelivery = deliveryInfo;
		}
		// An explicit deliveryPrivilege overrides the database, which is queried only when the
		// value is null or empty.
		String privilege = deliveryPrivilege;
		if (StringUtils.isEmpty(privilege)) {
			privilege = getPrivilege();
		}
		// Any value but "2" discards the supplied deliveryInfo. This includes "1", "0" and the
		// null returned when no matching authority row exists.
		if (!AuthorityDiv.EDITABLE.equals(privilege)) {
			userDelivery = getDeliveryFromUserCd();
		}
		// 担当者情報を登録
		addUserChargeInfo(context, userDelivery);
		// 結果の取得
		return new ModuleResult();
	}

	/**
	 * 納入先機能の権限区分を取得
	 *
	 * @return 権限区分
	 */
	private String getPrivilege() {

		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		// Each helper assigns a new dao to the shared field, and the lambdas below read that field
		// when they run.
		dao = new JsonDataDaoImpl();
		// ユーザー権限を取得
		String defValue = AuthorityDiv.EDITABLE;
		boolean adminDisp = false;
		String targetFunctionCd = "delivery";
		// The "2" default, adminDisp false and userChargeId go to the lookup, which runs inside
		// tm.required.
		List<Map<String, Object>> userSystemAuthorityList = tm
				.required(() -> dao.getUserSystemAuthority(tenantId, defValue, adminDisp, userChargeId));
		if (!CollectionUtils.isEmpty(userSystemAuthorityList)) {
			// The first row whose user_function_cd is "delivery" decides, and its authority_div is
			// returned unchanged.
			for (Map<String, Object> userSystemAuthority : userSystemAuthorityList) {
				if (targetFunctionCd.equals((String) userSystemAuthority.get("user_function_cd"))) {
					return (String) userSystemAuthority.get("authority_div");
				}
			}
		}
		// No rows, or no "delivery" row, gives null, which execute handles as not editable.
		return null;
	}

	/**
	 * 担当者の得意先コードをもとに納入先情報を取得
	 *
	 * @return 納入先情報(得意先がなければ空)
	 */
	private Map<String, Object> getDeliveryFromUserCd() {
		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		dao = new JsonDataDaoImpl();

		// 得意先情報をもとに納入先情報をつくる
		Map<String, Object> userInfo = tm
				.required(() -> dao.getUserByUserCdForUserSite(tenantId, userCd, null));
		Map<String, Object> deliveryInfo = null;
		if (!MapUtils.isEmpty(userInfo)) {
			deliveryInfo = new HashMap<String, Object>();
			// A null code makes addUserChargeInfo treat this derived delivery as its own company,
			// so the SQL code lookup is skipped.
			deliveryInfo.put("user_delivery_cd", null);
			deliveryInfo.put("user_delivery_name1", (String) userInfo.get("user_name1"));
			deliveryInfo.put("user_delivery_name2", (String) userInfo.get("user_name2"));
			// Blank parts become empty before joining. For example, user_name1 "ABC" and
			// user_name2 null give "ABC", and two blank parts give "".
			deliveryInfo.put("user_delivery_name", StringUtils.defaultIfBlank((String) userInfo.get("user_name1"), StringUtils.EMPTY)
					+ StringUtils.defaultIfBlank((String) userInfo.get("user_name2"), StringUtils.EMPTY));
			deliveryInfo.put("zip", (String) userInfo.get("zip"));
			deliveryInfo.put("city_name1", (String) userInfo.get("city_name1"));
			deliveryInfo.put("city_name2", (String) userInfo.get("city_name2"));
			deliveryInfo.put("city_name3", (String) userInfo.get("city_name3"));
			deliveryInfo.put("tel", (String) userInfo.get("tel"));
			deliveryInfo.put("fax", (String) userInfo.get("fax"));
		}
		// Never null. When no user matches, the empty map is treated as its own company and the
		// address fields are stored as null.
		return deliveryInfo != null ? deliveryInfo : new HashMap<String, Object>();
	}

	/**
	 * 担当者情報を登録
	 *
	 * @param context モジュールコンテキスト
	 * @param userDelivery 納入先情報
	 * @throws PhotonModuleException 例外
	 */
	private void addUserChargeInfo(ModuleContext context, Map<String, Object> userDelivery) throws PhotonModuleException {

		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		SqlSelectQueryFactory selectFactory = SqlSelectQueryFactory.newInstance();
		this.dao = new JsonDataDaoImpl();

		// 同じ得意先コードを持つ担当者IDがあるかどうか
		Map<String, Object> userChargeInfo = tm
				.required(() -> dao.getUserChargeInfoByUserCdUserChargeId(tenantId, userCd, userChargeId));

		// 自社を選択しているかどうかのチェック
		boolean isMyCompany = StringUtils.isEmpty((String) userDelivery.get("user_delivery_cd"));

		if (userChargeInfo == null) {
			userChargeInfo = new HashMap<String, Object>();
		}

		// Decided before the puts below, which would make any map non-empty.
		boolean newRegist = MapUtils.isEmpty(userChargeInfo);
		userChargeInfo.put("user_cd", userCd);
		userChargeInfo.put("user_charge_id", userChargeId);
		if (!isMyCompany) {
			userChargeInfo.put("user_delivery_cd", (String) userDelivery.get("user_delivery_cd"));
		} else {
			userChargeInfo.put("user_delivery_cd", null);
		}
		// The name is split at 30 bytes in Windows-31J and only the first two pieces are kept. An
		// empty name leaves the existing name1 and name2 unchanged on update.
		if (!StringUtils.isEmpty((String) userDelivery.get("user_delivery_name"))) {
			String[] name = StringUtil.lengthSplitBytes((String) userDelivery.get("user_delivery_name"), 30,
					"Windows-31J");
			userChargeInfo.put("user_delivery_name1", name[0]);
			// A single piece clears name2 to an empty string, so a stale second line is not kept.
			if (name.length >= 2) {
				userChargeInfo.put("user_delivery_name2", name[1]);
			} else {
				userChargeInfo.put("user_delivery_name2", StringUtils.EMPTY);
			}
		}
		// Address and phone fields are always overwritten, becoming null when userDelivery lacks
		// them.
		userChargeInfo.put("zip", (String) userDelivery.get("zip"));
		userChargeInfo.put("city_name1", (String) userDelivery.get("city_name1"));
		userChargeInfo.put("city_name2", (String) userDelivery.get("city_name2"));
		userChargeInfo.put("city_name3", (String) userDelivery.get("city_name3"));
		userChargeInfo.put("tel", (String) userDelivery.get("tel"));
		userChargeInfo.put("fax", (String) userDelivery.get("fax"));

		// 自社取込以外なら納入先コードを取得
		if (!isMyCompany) {
			//クエリの実行
			HashMap<String, Object> checkParams = createDeliveryParams(userDelivery);
			// The query text is read from getCheckData.sql under sqlFileDirPath and bound with the
			// wrapped parameters from createDeliveryParams.
			SqlSelectQuery checkQuery = selectFactory.createSelectQueryFromFile(checkParams, context.getDto(), sqlFileDirPath,
					"aec20/user_delivery/getCheckData.sql");
			checkQuery.prepare();
			List<Map<String, Object>> checkDeliveryList = tm.required(() -> {
				SelectCommand<List<Map<String, Object>>> command = new SelectCommand<List<Map<String, Object>>>(checkQuery,
						new MapResultListHandler(MapKeyNamingType.NONE));
				return command.execute();
			});
			// The code is replaced only on exactly one match. Zero or several matches keep the
			// code taken from userDelivery above.
			if (checkDeliveryList != null && (checkDeliveryList.size() == 1)) {
				Map<String, Object> deliveryData = checkDeliveryList.get(0);
				userChargeInfo.put("user_delivery_cd", (String) deliveryData.get("user_delivery_cd"));
			}
		}
		//DBへ担当者情報の登録・更新
		String data = JsonUtil.mapToJson(userChargeInfo);
		// Any nonzero "ret" from insert or update becomes -1.
		int retCd = tm.required(() -> {
			Map<String, Object> ret = null;
			if (newRegist) {
				ret = dao.insertEditTableData(tenantId, "userchargeinfo", userChargeName,
						data);
			} else {
				ret = dao.updateEditTableData(tenantId, "userchargeinfo", userChargeName,
						data);
			}
			Integer retVal = (Integer) ret.get("ret");
			if (retVal != 0) {
				return -1;
			} else {
				return 0;
			}
		});
		// A failed write surfaces as a module exception instead of an empty ModuleResult.
		if (retCd != 0) {
			throw new PhotonModuleException("担当者情報の登録に失敗しました", null);
		}
	}

	/**
	 * 静的なマップに変換
	 *
	 * @param val 値
	 * @return マップ
	 */
	private Map<String, Object> toSubMap(String val) {

		// Each value is wrapped as {"type":"static","val":value}, with insertion order kept.
		Map<String, Object> subMap = new LinkedHashMap<String, Object>();
		subMap.put("type", "static");
		subMap.put("val", val);
		return subMap;
	}

	/**
	 * 登録済みの納入先情報を、sqlファイルで検索するためのパラメータを作成
	 *
	 * @param userDelivery 納入先情報
	 * @return sqlファイルで検索するためのパラメータ
	 */
	private HashMap<String, Object> createDeliveryParams(Map<String, Object> userDelivery) {
		// All values, including null ones from userDelivery, are wrapped. Keys are the names
		// handed to the query factory.
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("tenantId", toSubMap(tenantId));
		paramMap.put("userCd", toSubMap(userCd));
		paramMap.put("name", toSubMap((String) userDelivery.get("user_delivery_name")));
		paramMap.put("zip", toSubMap((String) userDelivery.get("zip")));
		paramMap.put("cityName1", toSubMap((String) userDelivery.get("city_name1")));
		paramMap.put("cityName2", toSubMap((String) userDelivery.get("city_name2")));
		paramMap.put("cityName3", toSubMap((String) userDelivery.get("city_name3")));
		paramMap.put("tel", toSubMap((String) userDelivery.get("tel")));
		paramMap.put("fax", toSubMap((String) userDelivery.get("fax")));
		return paramMap;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getUserChargeId() {
		return userChargeId;
	}

	public void setUserChargeId(String userChargeId) {
		this.userChargeId = userChargeId;
	}

	public String getUserChargeName() {
		return userChargeName;
	}

	public void setUserChargeName(String userChargeName) {
		this.userChargeName = userChargeName;
	}

	public String getUserCd() {
		return userCd;
	}

	public void setUserCd(String userCd) {
		this.userCd = userCd;
	}

	public Map<String, Object> getDeliveryInfo() {
		return deliveryInfo;
	}

	public void setDeliveryInfo(Map<String, Object> deliveryInfo) {
		this.deliveryInfo = deliveryInfo;
	}

	public String getDeliveryPrivilege() {
		return deliveryPrivilege;
	}

	public void setDeliveryPrivilege(String deliveryPrivilege) {
		this.deliveryPrivilege = deliveryPrivilege;
	}

	public String getSqlFileDirPath() {
		return sqlFileDirPath;
	}

	public void setSqlFileDirPath(String sqlFileDirPath) {
		this.sqlFileDirPath = sqlFileDirPath;
	}

}

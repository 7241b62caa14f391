/*
 * Saves one edited payment method for the current tenant and then refreshes dependent data, all
 * inside a single Doma transaction opened with `TransactionManager.required`. First the general
 * payment row is updated. Then every payment row for the tenant is read back and flattened into a
 * quoted choice string, which is written into a custom form field. Depending on the payment code,
 * provider settings, COD fee tiers and the enabled convenience-store or credit options are
 * rewritten. The injected parameter fields are shared state read by `execute`, so they must be
 * populated before it runs.
 */
package jp.telnezo.photon.module.order;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.doma.PhotonSqlUpdateQuery;
import jp.telnezo.photon.doma.PhotonUpdateCommand;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.doma.SqlUpdateQueryFactory;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.ChargeFee;
import jp.telnezo.photon.model.ConveniencePayment;
import jp.telnezo.photon.model.CreditNumberOfPayment;
import jp.telnezo.photon.model.CreditPayment;
import jp.telnezo.photon.model.Payment;
import jp.telnezo.photon.model.SmbcPayment;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.CryptUtil;
import jp.telnezo.photon.util.JsonUtil;
import jp.telnezo.photon.util.SQLUtil;
import jp.telnezo.photon.util.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * 決済情報を修正するModuleです
 */
public class PaymentUpdateModule implements PhotonModule {

	public PaymentUpdateModule() {
	}

	/**
	 * Grouped parameter whose code, display flag and description go into the "payment" row; its
	 * payment code also selects which later blocks of `execute` run.
	 */
	@ModuleParam( required=true, paramGroup=true )
	private Payment payment=new Payment();
	/**
	 * Grouped parameter whose fields are written to the "smbcpayment" row only when the payment
	 * code is "03" or "04".
	 */
	@ModuleParam( required=true, paramGroup=true )
	private SmbcPayment smbcPayment=new SmbcPayment();
	/**
	 * Parallel to `codFeeFee`: entry i of each array forms one fee tier, and the tiers are saved
	 * only when both arrays have the same length.
	 */
	@ModuleParam( required=true )
	@DefaultParamSetting(transferType="param_multi", transferVal="cod_fee_setting.threshold")
	private String[] codFeeThreshold;
	@ModuleParam( required=true )
	@DefaultParamSetting(transferType="param_multi", transferVal="cod_fee_setting.fee")
	private String[] codFeeFee;
	/**
	 * Submitted method codes; each known convenience method whose code appears here is stored with
	 * `payment_method_div` set to 1, and every other known method with 0.
	 */
	@ModuleParam( required=true )
	@DefaultParamSetting(transferType="param_multi", transferVal="convenience_payment_setting")
	private String[] conveniencePaymentSetting;
	@ModuleParam( required=true )
	@DefaultParamSetting(transferType="param_multi", transferVal="credit_payment_method_setting")
	private String[] creditPaymentMethodSetting;
	@ModuleParam( required=true )
	@DefaultParamSetting(transferType="param_multi", transferVal="credit_numberof_payment_method_setting")
	private String[] creditNumberOfPaymentSetting;
	/**
	 * Optional directory passed to both query factories alongside the relative SQL paths below.
	 */
	@ModuleParam( required=false )
	@DefaultParamSetting(transferType="dto", transferVal="common.systemsetting.exSqlFileDir.note")
    private String sqlFileDirPath;
	/**
	 * @return the creditNumberOfPaymentSetting
	 */
	public String[] getCreditNumberOfPaymentSetting() {
		return creditNumberOfPaymentSetting;
	}
	/**
	 * @param creditNumberOfPaymentSetting the creditNumberOfPaymentSetting to set
	 */
	public void setCreditNumberOfPaymentSetting(String[] creditNumberOfPaymentSetting) {
		this.creditNumberOfPaymentSetting = creditNumberOfPaymentSetting;
	}
	/**
	 * @return the creditPaymentMethodSetting
	 */
	public String[] getCreditPaymentMethodSetting() {
		return creditPaymentMethodSetting;
	}
	/**
	 * @param creditPaymentMethodSetting the creditPaymentMethodSetting to set
	 */
	public void setCreditPaymentMethodSetting(String[] creditPaymentMethodSetting) {
		this.creditPaymentMethodSetting = creditPaymentMethodSetting;
	}
	/**
	 * @return the conveniencePaymentSetting
	 */
	public String[] getConveniencePaymentSetting() {
		return conveniencePaymentSetting;
	}
	/**
	 * @param conveniencePaymentSetting the conveniencePaymentSetting to set
	 */
	public void setConveniencePaymentSetting(String[] conveniencePaymentSetting) {
		this.conveniencePaymentSetting = conveniencePaymentSetting;
	}
	/**
	 * @return the payment
	 */
	public Payment getPayment() {
		return payment;
	}
	/**
	 * @param payment the payment to set
	 */
	public void setPayment(Payment payment) {
		this.payment = payment;
	}
	/**
	 * @return the smbcPayment
	 */
	public SmbcPayment getSmbcPayment() {
		return smbcPayment;
	}
	/**
	 * @param smbcPayment the smbcPayment to set
	 */
	public void setSmbcPayment(SmbcPayment smbcPayment) {
		this.smbcPayment = smbcPayment;
	}
	/**
	 * @return the codFeeThreshold
	 */
	public String[] getCodFeeThreshold() {
		return codFeeThreshold;
	}
	/**
	 * @param codFeeThreshold the codFeeThreshold to set
	 */
	public void setCodFeeThreshold(String[] codFeeThreshold) {
		this.codFeeThreshold = codFeeThreshold;
	}
	/**
	 * @return the codFeeFee
	 */
	public String[] getCodFeeFee() {
		return codFeeFee;
	}
	/**
	 * @param codFeeFee the codFeeFee to set
	 */
	public void setCodFeeFee(String[] codFeeFee) {
		this.codFeeFee = codFeeFee;
	}

    /**
     * @return sqlFileDirPath
     */
    public String getSqlFileDirPath() {
        return sqlFileDirPath;
    }

    /**
     * @param sqlFileDirPath セットする sqlFileDirPath
     */
    public void setSqlFileDirPath(String sqlFileDirPath) {
        this.sqlFileDirPath = sqlFileDirPath;
    }
    /**
     * getSearchPaymentList.sql と関連する SQL 情報を定義する
     *
     */
    public static final class GetSearchPaymentListSQL {
        /** SQL ファイルのパス */
        public static final String SQL_PATH = "aec20/admin_payment/getSearchPaymentList.sql";
        /** SQL ファイルの動的置換パラメータ */
        public static final HashMap<Integer, String> SQL_PARAMS = new HashMap<Integer, String>() {
            {
                // Index 0 is looked up by `execute` to name the tenant parameter of the select.
                put(0, "tenantId");
            }
        };
        /** SQL の戻り値フィールド名 */
        public static final HashMap<Integer, String> SQL_RETURNS = new HashMap<Integer, String>() {
            {
                // Both entries are read by column name from each result row; index 0 is also
                // reused as the form field code in the update.
                put(0, "payment_cd");
                put(1, "payment_name");
            }
        };
    }
    /**
     * updateFormFieldPaymentList.sql と関連する SQL 情報を定義する
     *
     */
    public static final class UpdateFormFieldPaymentListSQL {
        /** SQL ファイルのパス */
        public static final String SQL_PATH = "aec20/admin_payment/updateFormFieldPaymentList.sql";
        /** SQL ファイルの動的置換パラメータ */
        public static final HashMap<Integer, String> SQL_PARAMS = new HashMap<Integer, String>() {
            {
                // `execute` looks these names up by index 0–4 and binds tenant, form code, field
                // code, choice list and user name in that order.
                put(0, "tenantId");
                put(1, "formCd");
                put(2, "formFieldCd");
                put(3, "choiceList");
                put(4, "updateUserName");
            }
        };
        /**
         * Provides the form code plus the separator and quote characters used to build the choice
         * list.
         */
        public static final class EcuserOrderHisList {
            public static String ECUSER_ORDERHIS_LIST = "ecuser_orderhis_list";
            public static String ECUSER_ORDERHIS_LIST_SEPARATOR = ",";
            public static String ECUSER_ORDERHIS_LIST_QUOTE = "\"";
        }
    }
	/*
	 * (非 Javadoc)
	 *
	 * @see jp.telnezo.photon.module.PhotonModule#execute(jp.telnezo.photon.module.ModuleContext)
	 */
	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
		// The result is only marked "success" after the whole transaction lambda returns. Any
		// exception propagates out before that point.
		ModuleResult result = new ModuleResult();
		ActionDto dto = context.getDto();

		TransactionManager tm = DomaConfig.singleton().getTransactionManager();
		JsonDataDao dao = new JsonDataDaoImpl();

		SQLUtil.getNowDatetime();
		// Recorded as the updating user on every insert and update below.
		final String updateUserName = SQLUtil.getLoginAdminUserName(dto);
		final String tenantId = dto.getTenantId();
		// Everything in this lambda runs in one transaction. The nested `tm.required` calls join
		// it rather than committing on their own, so a failure in any later step also undoes the
		// "payment" update.
		int resNum = tm.required(() -> {
			//概要決済設定の保存
			Map<String, Object> paymentMap = new HashMap<String, Object>();
			// Only these three fields are sent. Other fields of `payment` are not part of the JSON
			// passed to `updateEditTableData`.
			paymentMap.put("payment_cd", payment.getPaymentCd());
			paymentMap.put("disp_flg", payment.getDispFlg());
			paymentMap.put("description", payment.getDescription());
			String paymentJson = JsonUtil.mapToJson(paymentMap);
			dao.updateEditTableData(tenantId, "payment", updateUserName, paymentJson);

            try {
                //決済情報一覧の取得
                SqlSelectQueryFactory factory = SqlSelectQueryFactory.newInstance();
                HashMap<String, Object> paramsGetSearchPaymentListSQL = new HashMap<String, Object>();
                // Calling `toString()` on `tenantId` requires it to be non-null; otherwise this
                // throws before any query is built.
                paramsGetSearchPaymentListSQL.put(GetSearchPaymentListSQL.SQL_PARAMS.get(0), toSubMap(tenantId.toString()));
                SqlSelectQuery getSearchPaymentListQuery = factory.createSelectQueryFromFile(paramsGetSearchPaymentListSQL, context.getDto(), sqlFileDirPath, GetSearchPaymentListSQL.SQL_PATH);
                // `prepare()` must run before the query is handed to `SelectCommand`.
                getSearchPaymentListQuery.prepare();
                List<Map<String, Object>> paymentList = tm.required(() -> {
                    // `MapKeyNamingType.NONE` keeps the column names as returned, so the
                    // `payment_cd` and `payment_name` lookups below depend on the exact column
                    // labels in the SQL file.
                    SelectCommand<List<Map<String, Object>>> command = new SelectCommand<>(getSearchPaymentListQuery, new MapResultListHandler(MapKeyNamingType.NONE));
                    return command.execute();
                });
                
                // The string is built as one quoted run of alternating code and name, all joined
                // by the same comma. For example, rows (01, A) and (03, B) give "01,A,03,B"
                // wrapped in double quotes. An empty result gives just the two quote characters. A
                // null column value is appended as the text "null".
                String choiceList = "";
                int paymentCount = 0;
                choiceList+=UpdateFormFieldPaymentListSQL.EcuserOrderHisList.ECUSER_ORDERHIS_LIST_QUOTE;
                for (Map<String, Object> info : paymentList) {
                    // The separator goes between rows only, so there is no leading or trailing
                    // comma inside the quotes.
                    if (paymentCount != 0) {
                        choiceList+=UpdateFormFieldPaymentListSQL.EcuserOrderHisList.ECUSER_ORDERHIS_LIST_SEPARATOR;
                    }
                    choiceList+=(String)info.get(GetSearchPaymentListSQL.SQL_RETURNS.get(0));
                    choiceList+=UpdateFormFieldPaymentListSQL.EcuserOrderHisList.ECUSER_ORDERHIS_LIST_SEPARATOR;
                    choiceList+=(String)info.get(GetSearchPaymentListSQL.SQL_RETURNS.get(1));
                    paymentCount++;
                }
                choiceList+=UpdateFormFieldPaymentListSQL.EcuserOrderHisList.ECUSER_ORDERHIS_LIST_QUOTE;

    			//カスタムフォーム情報設定選択項目の更新
                SqlUpdateQueryFactory updateFactory = SqlUpdateQueryFactory.newInstance();
                HashMap<String, Object> paramsUpdateFormFieldPaymentListSQL = new HashMap<String, Object>();
                paramsUpdateFormFieldPaymentListSQL.put(UpdateFormFieldPaymentListSQL.SQL_PARAMS.get(0), toSubMap(tenantId.toString()));
                paramsUpdateFormFieldPaymentListSQL.put(UpdateFormFieldPaymentListSQL.SQL_PARAMS.get(1), toSubMap(UpdateFormFieldPaymentListSQL.EcuserOrderHisList.ECUSER_ORDERHIS_LIST));
                // The field code is the same "payment_cd" name used as the select's first return
                // column.
                paramsUpdateFormFieldPaymentListSQL.put(UpdateFormFieldPaymentListSQL.SQL_PARAMS.get(2), toSubMap(GetSearchPaymentListSQL.SQL_RETURNS.get(0)));
                paramsUpdateFormFieldPaymentListSQL.put(UpdateFormFieldPaymentListSQL.SQL_PARAMS.get(3), toSubMap(choiceList));
                paramsUpdateFormFieldPaymentListSQL.put(UpdateFormFieldPaymentListSQL.SQL_PARAMS.get(4), toSubMap(updateUserName));
                PhotonSqlUpdateQuery updateFormFieldPaymentListQuery = updateFactory.createUpdateQueryFromFile(paramsUpdateFormFieldPaymentListSQL, context.getDto(), sqlFileDirPath, UpdateFormFieldPaymentListSQL.SQL_PATH);
                // Prepared before the update command executes, mirroring the select above.
                updateFormFieldPaymentListQuery.prepare();
                tm.required( () -> {
                    PhotonUpdateCommand command = new PhotonUpdateCommand( updateFormFieldPaymentListQuery );
                    return command.execute();
                } );
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

			// Both code "03" and code "04" share this provider settings row. The code-specific
			// option tables are handled further down.
			if ( "03".equals(payment.getPaymentCd()) || "04".equals(payment.getPaymentCd()) ) {
				//SMBCのデータを保存
				Map<String, Object> settingMap = new HashMap<String, Object>();
				settingMap.put("payment_cd", payment.getPaymentCd());
				settingMap.put("shop_cd", smbcPayment.getShopCd());
				settingMap.put("receipt_co_cd", smbcPayment.getReceiptCoCd());
				settingMap.put("base_cd", smbcPayment.getBaseCd());
				// The password is passed through `CryptUtil.getBase64EncodedStr` before being
				// stored, not saved as submitted.
				settingMap.put("shop_password", CryptUtil.getBase64EncodedStr(smbcPayment.getShopPassword()));
				settingMap.put("payment_limit_day", smbcPayment.getPaymentLimitDay());
				settingMap.put("security_cd_input_div", StringUtil.defaultString(smbcPayment.getSecurityCdInputDiv(), "0"));
				String settingJson = JsonUtil.mapToJson(settingMap);
				dao.updateEditTableData(tenantId, "smbcpayment", updateUserName, settingJson);
		    }
			// When the two arrays differ in length, this block is skipped silently and the
			// existing fee tiers stay as they were. Both arrays must be non-null here, or
			// `.length` throws.
			if ( "01".equals(payment.getPaymentCd()) && codFeeFee.length == codFeeThreshold.length ) {
				//COD送料設定テーブルの保存
				//既存のcod送料を削除
				List<Map<String, Object>> codMapList = dao.getChargeFeeSettingList(tenantId);
				for(Map<String, Object> codMap : codMapList) {
					ChargeFee chargeFee = ChargeFee.valueOf(codMap);
					Map<String, Object> settingMap = new HashMap<String, Object>();
					settingMap.put("payment_cd", payment.getPaymentCd());
					settingMap.put("sort_no", chargeFee.getSortNo());
					String json = JsonUtil.mapToJson(settingMap);
					dao.deleteEditTableData(tenantId, "codfeesetting", json);
				}
				// `sort_no` is the array index, so skipped blank pairs leave gaps. For example,
				// thresholds ["1000", "", "5000"] with fees ["300", "", "0"] insert only `sort_no`
				// 0 and 2. A pair is skipped if either side is empty.
				for(int i = 0; i < codFeeFee.length; i++) {
					if(StringUtils.isEmpty(codFeeThreshold[i]) || StringUtils.isEmpty(codFeeFee[i])) {
						continue;
					}
					Map<String, Object> settingMap = new HashMap<String, Object>();
					settingMap.put("payment_cd", payment.getPaymentCd());
					settingMap.put("sort_no", i);
					settingMap.put("threshold", codFeeThreshold[i]);
					settingMap.put("fee", codFeeFee[i]);
					String settingJson = JsonUtil.mapToJson(settingMap);
					dao.insertEditTableData(tenantId, "codfeesetting", updateUserName, settingJson);
				}
			}
			// Rows are rebuilt only for methods returned by `getConveniencePayment`. Submitted
			// codes that match none of them are ignored.
			if ( "03".equals(payment.getPaymentCd()) ) {
				//クレジット決済設定(コンビニ)の保存
				List<Map<String, Object>> conveniencePaymentListMap = dao.getConveniencePayment(tenantId);
				for(Map<String, Object> conveniencePaymentMap : conveniencePaymentListMap) {
					ConveniencePayment convenience = ConveniencePayment.valueOf(conveniencePaymentMap);
					Map<String, Object> settingMap = new HashMap<String, Object>();
					settingMap.put("payment_cd", payment.getPaymentCd());
					settingMap.put("payment_method_cd", convenience.getPaymentMethodCd());
					String json = JsonUtil.mapToJson(settingMap);
					// The old row is deleted and then reinserted, so each known method ends with
					// exactly one row whose flag reflects the current submission.
					dao.deleteEditTableData(tenantId, "conveniencepaymentmethodsetting", json);
					settingMap = new HashMap<String, Object>();
					settingMap.put("payment_cd", payment.getPaymentCd());
					settingMap.put("payment_method_cd", convenience.getPaymentMethodCd());
					
					// `Arrays.asList(...).contains` compares with `equals`; a null
					// `conveniencePaymentSetting` throws a `NullPointerException` here. For
					// example, submitting ["11"] stores 1 for method "11" and 0 for every other
					// listed method.
					int value = Arrays.asList(conveniencePaymentSetting).contains(convenience.getPaymentMethodCd()) ? 1 : 0;
					settingMap.put("payment_method_div", value);
					String settingJson = JsonUtil.mapToJson(settingMap);
					dao.insertEditTableData(tenantId, "conveniencepaymentmethodsetting", updateUserName, settingJson);
				}
			}
			// Code "04" rewrites two independent option tables, payment methods and numbers of
			// payments, using the same delete-and-reinsert pattern.
			if ( "04".equals(payment.getPaymentCd()) ) {
				//クレジット決済設定(クレジット支払い方法)の保存
				List<Map<String, Object>> creditPaymentListMap = dao.getCreditPaymentMethod(tenantId);
				for(Map<String, Object> creditPaymentMap : creditPaymentListMap) {
					CreditPayment credit = CreditPayment.valueOf(creditPaymentMap);
					Map<String, Object> settingMap = new HashMap<String, Object>();
					settingMap.put("payment_cd", payment.getPaymentCd());
					settingMap.put("payment_method_cd", credit.getPaymentMethodCd());
					String json = JsonUtil.mapToJson(settingMap);
					dao.deleteEditTableData(tenantId, "creditpaymentmethodsetting", json);
					settingMap = new HashMap<String, Object>();
					settingMap.put("payment_cd", payment.getPaymentCd());
					settingMap.put("payment_method_cd", credit.getPaymentMethodCd());
					
					// The flag is 1 when the method code appears in `creditPaymentMethodSetting`
					// and 0 otherwise. The array must be non-null.
					int value = Arrays.asList(creditPaymentMethodSetting).contains(credit.getPaymentMethodCd()) ? 1 : 0;
					settingMap.put("payment_method_div", value);
					String settingJson = JsonUtil.mapToJson(settingMap);
					dao.insertEditTableData(tenantId, "creditpaymentmethodsetting", updateUserName, settingJson);
				}
				//クレジット決済設定(クレジット支払い回数)の保存
				List<Map<String, Object>> creditNumberOfPaymentListMap = dao.getCreditNumberOfPaymentMethod(tenantId);
				// Each known number-of-payments option is deleted and reinserted, so options
				// absent from the submission are kept with a 0 flag rather than removed.
				for(Map<String, Object> creditNumberOfPaymentMap : creditNumberOfPaymentListMap) {
					CreditNumberOfPayment credit = CreditNumberOfPayment.valueOf(creditNumberOfPaymentMap);
					Map<String, Object> settingMap = new HashMap<String, Object>();
					settingMap.put("payment_cd", payment.getPaymentCd());
					settingMap.put("number_of_payment_cd", credit.getNumberOfPaymentCd());
					String json = JsonUtil.mapToJson(settingMap);
					dao.deleteEditTableData(tenantId, "creditnumberofpaymentsetting", json);
					settingMap = new HashMap<String, Object>();
					settingMap.put("payment_cd", payment.getPaymentCd());
					settingMap.put("number_of_payment_cd", credit.getNumberOfPaymentCd());
					
					// The flag is stored under `number_of_payment_div` instead of
					// `payment_method_div`. It is 1 only for codes present in
					// `creditNumberOfPaymentSetting`.
					int value = Arrays.asList(creditNumberOfPaymentSetting).contains(credit.getNumberOfPaymentCd()) ? 1 : 0;
					settingMap.put("number_of_payment_div", value);
					String settingJson = JsonUtil.mapToJson(settingMap);
					dao.insertEditTableData(tenantId, "creditnumberofpaymentsetting", updateUserName, settingJson);
				}
			}
			// The returned value carries no information. It only satisfies the lambda's return
			// type for `tm.required`.
			return 0;
		}).intValue();
		result.setResultCode("success");
		return result;
	}
	/**
     * @param val
     * @return SQL パラメータの Map
     * <pre>
     * SQL パラメータ文字列より type : "static" の Map を生成して返却する。
     * </pre>
     */
    private Map<String, Object> toSubMap(String val) {
        // A `LinkedHashMap` keeps "type" ahead of "val" when iterated. Every value bound by
        // `execute` is wrapped this way with type "static" before being passed to the query
        // factories.
        Map<String, Object> subMap = new LinkedHashMap<String, Object>();
        subMap.put("type", "static");
        subMap.put("val", val);
        return subMap;
    }
}

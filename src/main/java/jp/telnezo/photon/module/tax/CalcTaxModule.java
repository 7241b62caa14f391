/*
 * Computes consumption tax for a cart's detail lines and for an optional delivery fee and charge
 * fee, then publishes the formatted total and the codes of items that failed. execute loads the
 * user, copies the user's rounding settings into fields, and calls getTaxPrice. getTaxPrice picks
 * per-line or per-slip calculation from the user's tax calculation division and rewrites tax_rate
 * and tax_price into the detail maps in place. Tax rates come from the tax-rate-by-date lookup or
 * from the item's tax bracket code, depending on the version string in verNo. Every database read
 * runs inside the transaction manager's required block and uses one timestamp taken per call.
 */
package jp.telnezo.photon.module.tax;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.message.ActionDtoMessage;
import jp.telnezo.photon.model.AoSetting;
import jp.telnezo.photon.model.CartItem;
import jp.telnezo.photon.model.Item;
import jp.telnezo.photon.model.Tax;
import jp.telnezo.photon.model.TaxSetting;
import jp.telnezo.photon.model.User;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.AoUtil;
import jp.telnezo.photon.util.StringUtil;
import jp.telnezo.photon.util.UtilTools;

import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * A module whose parameter fields are filled before execute runs; it keeps per-call state
 * (ngItemList and the two fraction divisions), so one instance must not run two executes at once.
 */
public class CalcTaxModule implements PhotonModule{
	/**
	 * Cart detail rows; each map needs item_cd and the price fields that the subtotal helpers
	 * read, and getTaxPrice replaces or updates its elements in place.
	 */
	@ModuleParam(required=true)
	@DefaultParamSetting(transferType="dto", transferVal="cart.list")
	private List<Map<String, Object>> detailList;
	
	@ModuleParam(required=true)
	@DefaultParamSetting(transferType="dto", transferVal="got_session.userForm.user_cd")
	private String userCd;
	
	/**
	 * Supplies the digit counts and decimal places used to round unit prices, subtotals and the
	 * final tax total.
	 */
	@ModuleParam(required=true)
	@DefaultParamSetting(transferType="dto", transferVal="common.aladdinsetting")
	private AoSetting aoSetting;
	
	/**
	 * Optional fee row; when present it is taxed like a detail line, gets tax_rate and tax_price
	 * written into it, and is echoed back under delivery_fee.
	 */
	@ModuleParam(required=false)
	@DefaultParamSetting(transferType="dto", transferVal="delivery_fee.delivery_fee")
	private Map<String, Object> deliveryFee;
	
	/**
	 * Optional fee row handled exactly like deliveryFee and echoed back under charge_fee.
	 */
	@ModuleParam(required=false)
	@DefaultParamSetting(transferType="dto", transferVal="charge_fee.charge_fee")
	private Map<String, Object> chargeFee;
	
	/**
	 * Message id attached under error_page whenever execute catches a PhotonModuleException.
	 */
	public static final String CART_ERROR_MSG_ID = "calcTaxErrMes";
	
	//対象商品がエラー時に商品コードを詰めて返すリスト
	private List<String> ngItemList;
	
	/**
	 * Passed to CartItem.getSubTotalPriceFormat, which only the per-slip branch uses to build
	 * subtotals.
	 */
	@ModuleParam(required=true)
	@DefaultParamSetting(transferType="dto", transferVal="user.first")
	private Map<String, Object> userForm;
	
	/**
	 * Version string that selects the tax-rate source and whether the item's tax-exempt flag is
	 * honoured; when it is null, getVerNo treats it as "1.3".
	 */
	@ModuleParam(required=true)
	@DefaultParamSetting(transferType="dto", transferVal="common.systemsetting.verNo.note")
	private String verNo;
	
	//販売単価の端数処理
	private int unitPriceFractionDiv;
	//販売金額の端数処理
	private int priceFractionDiv;
	
	public Map<String, Object> getUserForm() {
		return userForm;
	}

	public void setUserForm(Map<String, Object> userForm) {
		this.userForm = userForm;
	}

	public Map<String, Object> getChargeFee() {
		return chargeFee;
	}

	public void setChargeFee(Map<String, Object> chargeFee) {
		this.chargeFee = chargeFee;
	}

	public Map<String, Object> getDeliveryFee() {
		return deliveryFee;
	}

	public void setDeliveryFee(Map<String, Object> deliveryFee) {
		this.deliveryFee = deliveryFee;
	}

	public AoSetting getAoSetting() {
		return aoSetting;
	}

	public void setAoSetting(AoSetting aoSetting) {
		this.aoSetting = aoSetting;
	}

	public String getUserCd() {
		return userCd;
	}

	public void setUserCd(String userCd) {
		this.userCd = userCd;
	}

	public List<Map<String, Object>> getDetailList() {
		return detailList;
	}

	public void setDetailList(List<Map<String, Object>> detailList) {
		this.detailList = detailList;
	}

	/**
	 * True only for the exact string "1.2notax"; null or any other value gives false.
	 */
	public static boolean isVer12(String verNo) {
		return "1.2notax".equals(verNo);
		
	}
	
	/**
	 * 軽減税率対応前、消費税１２区分システムかどうか
	 */
	public boolean isVer12() {
		return isVer12(getVerNo());
		
	}
	
	/**
	 * True only for the exact string "1.2intax"; the two version checks never both hold for the
	 * same string.
	 */
	public static boolean isVer12ReducedRate(String verNo) {
		return "1.2intax".equals(verNo);
		
	}
	
	/**
	 * 軽減税率対応前、消費税１０区分システムかどうか
	 */
	public boolean isVer12ReducedRate() {
		return isVer12ReducedRate(getVerNo());
		
	}
	
	/**
	 * Falls back to "1.3", which matches neither 1.2 check, so a missing setting takes the
	 * bracket-code rate path.
	 */
	public String getVerNo() {
		return (verNo ==null)?"1.3":verNo;
	}

	public void setVerNo(String verNo) {
		this.verNo = verNo;
	}

	public int getUnitPriceFractionDiv() {
		return unitPriceFractionDiv;
	}

	public void setUnitPriceFractionDiv(int unitPriceFractionDiv) {
		this.unitPriceFractionDiv = unitPriceFractionDiv;
	}

	/**
	 * Uses 0 when the user or its unit price fraction division is null, so the rounding helpers
	 * always get a value.
	 */
	public void setUnitPriceFractionDiv(User user) {
		this.unitPriceFractionDiv =  (user != null && user.getUnitPriceFractionDiv() != null)? user.getUnitPriceFractionDiv(): 0;
	}

	public int getPriceFractionDiv() {
		return priceFractionDiv;
	}

	public void setPriceFractionDiv(int priceFractionDiv) {
		this.priceFractionDiv = priceFractionDiv;
	}

	public void setPriceFractionDiv(User user) {
		this.priceFractionDiv =  (user != null && user.getPriceFractionDiv() != null)? user.getPriceFractionDiv(): 0;
	}

	/**
	 * Runs the whole calculation and always returns a result, because a PhotonModuleException is
	 * converted into an error code and message instead of being propagated.
	 */
	@Override
	public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        ModuleResult result = new ModuleResult();
        
        // Reset on each call so item codes from an earlier failure are not reported again.
        ngItemList = new ArrayList<String>();
		
        try {
			//ユーザマスタ取得
        	User user = User.getUser(context.getDto(), userCd);
        	// Both fraction divisions must be set before getTaxPrice, because getSubTotalPrice and
        	// getCalcWholeSalePrice read these fields rather than the user.
        	setUnitPriceFractionDiv(user);
        	setPriceFractionDiv(user);
            
            //消費税計算
            String taxPriceSum = getTaxPrice(context, user, result);
            // Rounds the summed tax to the sales price digit count using the user's price fraction
            // division, with "0" when that division is null.
            String taxPriceSumFormat = AoUtil.convAoRoundingSalesPrice(taxPriceSum, aoSetting.getSalesPriceDigitNum(), StringUtil.defaultString(user.getPriceFractionDiv(), "0"));
            
            //納品書のデータ格納
            if(deliveryFee != null){
            	result.getReturnData().put("delivery_fee", deliveryFee);
            }
            //請求書のデータ格納
            if(chargeFee != null){
            	result.getReturnData().put("charge_fee", chargeFee);
            }
            //get_sessionに格納する値
            result.getReturnData().put("total_tax_price", taxPriceSumFormat.replace(",", ""));
            
            //課税対象外取引の場合は、一見積や一受注の画面で合計消費税額は表示しない
            if(!Tax.TaxDiv.INCLUDING.equals(StringUtil.defaultString(user.getTaxDiv(), ""))){
            	// 画面の消費税表示
				result.getReturnData().put("total_tax_price_for_sum", taxPriceSumFormat);
            } else {
				// 画面の消費税表示
            	result.getReturnData().put("total_tax_price_for_sum", "0");
            }

        } catch (PhotonModuleException e) {
        	// Any lookup or calculation failure lands here; the return data put before the failure
        	// stays in place, and ng_item_list still names the failing item in per-line mode.
        	result.setResultCode("error");
        	
        	List<ActionDtoMessage> errorMessages = new ArrayList<ActionDtoMessage>();
            ActionDtoMessage msg = new ActionDtoMessage();
            msg.setMessageId(CART_ERROR_MSG_ID);
            errorMessages.add(msg);
        	
        	result.getMessages().put("error_page", errorMessages);
        }
        
        // Put on both the success path and the error path; it is empty unless a per-line
        // calculation failed.
        result.getReturnData().put("ng_item_list", ngItemList);
        return result;
        
	}

	/**
	 * Returns the total tax as a decimal string. Per-line mode taxes and rounds each row, then
	 * adds the results. Per-slip mode adds subtotals into one bucket per tax rate and taxes each
	 * bucket once. For any other calculation division the result is "0" and the maps are left
	 * unchanged.
	 */
	public String getTaxPrice(ModuleContext context, User user, ModuleResult result) throws PhotonModuleException{
        JsonDataDao dao = new JsonDataDaoImpl();
        //日付の取得
        Timestamp nowDate = new Timestamp(System.currentTimeMillis());
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        
        // Start value for UtilTools.addBigDecimal, which adds amounts held as strings.
        String taxPriceSum = "0";
        //計算区分が明細毎の消費税計算の場合
        if(Tax.TaxCalcDiv.ORDER_DETAIL.equals(String.valueOf(user.getTaxCalcDiv()))){
            
            // Index-based so each row can be replaced with the updated map returned by
            // calcTaxPrice.
            for (int i = 0; i < detailList.size(); i++) {
            	Map<String, Object> detailMap = detailList.get(i);

        		try {
                    //各明細の消費税計算
                    Map<String, Object> detailItem = this.calcTaxPrice(context, detailMap, user, nowDate);

                    //合計消費税の計算
                    taxPriceSum = UtilTools.addBigDecimal(taxPriceSum, String.valueOf(detailItem.get("tax_price")));

                    //見積明細にテーブルのデータを格納する
                    detailList.set(i, detailItem);
        		} catch (PhotonModuleException e) {
        			//エラー異常の時は、該当の商品のコードを格納して返す
        			ngItemList.add(String.valueOf(detailMap.get("item_cd")));
        			
        			// Rethrown after recording the code, so later rows are not processed and
        			// execute switches to the error result; only the first failing item is listed.
        			throw e;
        		}

            }
            
            //納品先手数料の計算
            if(deliveryFee != null){
        		// A fee map with no matching item is given rate 0 and tax 0 inside calcTaxPrice
        		// instead of failing; only a failure on a detail row adds to ngItemList.
        		Map<String, Object> detailItem = this.calcTaxPrice(context, deliveryFee, user, nowDate);
                //合計消費税の計算
                taxPriceSum = UtilTools.addBigDecimal(taxPriceSum, String.valueOf(detailItem.get("tax_price")));
            }
            
            //請求先手数料の計算
            if(chargeFee != null){
        		Map<String, Object> detailItem = this.calcTaxPrice(context, chargeFee, user, nowDate);
                //合計消費税の計算
                taxPriceSum = UtilTools.addBigDecimal(taxPriceSum, String.valueOf(detailItem.get("tax_price")));
            }
        //計算区分が伝票毎の消費税計算の場合 
        } else if(Tax.TaxCalcDiv.ORDER_TOTAL.equals(String.valueOf(user.getTaxCalcDiv()))){
    		//税率
    		String taxRate = "";
    		
            //伝票毎の消費税計算で必要な、税率ごとの金額を格納する
    		List<TaxSetting> taxList = new ArrayList<TaxSetting>();
            // In "1.2notax" mode the rates come from the tax-rate-by-date lookup; otherwise they
            // come from the reduced-rate lookup, and each returned rate becomes one bucket.
            List<Map<String,Object>> taxListMap = null;
    		
            if(isVer12()){
            	//最新の税率を取得する
            	taxListMap = tm.required(() -> dao.getTaxRateByDate(context.getDto().getTenantId(), nowDate));
            }else{
            	taxListMap = tm.required(() -> dao.getTaxReducedRateByDate(context.getDto().getTenantId(), nowDate));
            }
            
    		// An empty rate list leaves no buckets, so the loop at the end adds nothing and the
    		// total stays "0".
    		for(Map<String,Object> taxMap:taxListMap){
    			taxList.add(TaxSetting.valueOf(taxMap));
    		}

    		//伝票毎に使用する各消費税率ごとの小計の合計をまとめるマップを定義
    		Map<String, String> noTaxPriceMap = new HashMap<String, String>();
    		//各消費税率ごとの小計の合計を格納するマップにマップの初期化としてレコードを格納する
    		for(int i = 0; i < taxList.size(); i++){
    			// Bucket keys are the Double string form of the rate, for example "8.0" or "10.0",
    			// and must match what getTaxRateForOrderSum returns.
    			noTaxPriceMap.put(taxList.get(i).getTaxRate().toString(), "0");
    		}
    		
            // Rows are updated in place; the tax is added per rate after the loop, not per row.
            for (int i = 0; i < detailList.size(); i++) {
            	Map<String, Object> detailMap = detailList.get(i);
        		Item item = tm.required(() -> {
           			List<Map<String,Object>> itemList  = dao.getItemForOrder(context.getDto().getTenantId(), String.valueOf(detailMap.get("item_cd")), user.getUserCd());
        			return (itemList == null || itemList.isEmpty()) ? null : Item.valueOf(itemList.get(0));
        		});

                // Unlike fee maps, a detail row whose item is not found stops the whole
                // calculation.
                if(item == null){
                	throw new PhotonModuleException("item is invalid", null);
                }
                
                //明細の小計の計算
        		BigDecimal subTotalPrice = BigDecimal.ZERO; 
        		// By operator precedence this reads (neither 1.2 mode) or (item not exempt). So in
        		// "1.3" an exempt item still gets its subtotal, and in either 1.2 mode an exempt
        		// item adds 0.
        		if(!isVer12() && !isVer12ReducedRate() || !Tax.TaxExemptDiv.ON.equals(String.valueOf(item.getTaxExemptDiv()))){
        			//小計を計算
            		subTotalPrice = CartItem.getSubTotalPriceFormat(aoSetting, detailMap, userForm);
        		}
        		
                //対象の税率を取得する
                taxRate = getTaxRateForOrderSum(context, detailMap, user, nowDate);
                //対象の税率を各配列に加算していく
                for(TaxSetting rate:taxList){
                	// A subtotal goes into the bucket whose key equals the row's rate; in
                	// "1.2notax" mode it is added to every bucket whatever the row's rate. A rate
                	// of "0" from a missing item matches no key such as "0.0", so that amount is
                	// dropped.
                	if(rate.getTaxRate().toString().equals(taxRate) || isVer12()){
                		noTaxPriceMap.put(rate.getTaxRate().toString(), UtilTools.addBigDecimal(noTaxPriceMap.get(rate.getTaxRate().toString()), subTotalPrice.toString()));
                	}
                }
                
                //明検については、税額を0にする
        		detailMap.put("tax_price", new BigDecimal("0"));
        		// Records the rate on the row for display, while tax_price stays 0 because the tax
        		// is worked out per rate bucket.
        		detailMap.put("tax_rate", Double.valueOf(taxRate));
                
                //明細データを変更されたものに変更する
        		detailList.set(i, detailMap);
            }
            
            //納品先手数料の計算
            if(deliveryFee != null){
            	//小計を計算
            	BigDecimal subTotalPrice = CartItem.getSubTotalPriceFormat(aoSetting, deliveryFee, userForm);
                
                //対象の税率を取得する
                taxRate = getTaxRateForOrderSum(context, deliveryFee, user, nowDate);
                //対象の税率を各配列に加算していく
                for(TaxSetting rate:taxList){
                	// Same bucket rule as for detail rows; a fee with no item gets rate "0" and
                	// adds nothing to any bucket, even though its subtotal is computed without an
                	// exemption check.
                	if(rate.getTaxRate().toString().equals(taxRate) || isVer12()){
                		noTaxPriceMap.put(rate.getTaxRate().toString(), UtilTools.addBigDecimal(noTaxPriceMap.get(rate.getTaxRate().toString()), subTotalPrice.toString()));
                	}
                }
                //明検については、税額を0にする
        		deliveryFee.put("tax_price", new BigDecimal("0"));
        		deliveryFee.put("tax_rate", Double.valueOf(taxRate));
            }
            
            //請求先手数料の計算
            if(chargeFee != null){
            	//小計を計算
            	BigDecimal subTotalPrice = CartItem.getSubTotalPriceFormat(aoSetting, chargeFee, userForm);
                
                //対象の税率を取得する
                taxRate = getTaxRateForOrderSum(context, chargeFee, user, nowDate);
                //対象の税率を各配列に加算していく
                for(TaxSetting rate:taxList){
                	// Same bucket rule applied to the charge fee.
                	if(rate.getTaxRate().toString().equals(taxRate) || isVer12()){
                		noTaxPriceMap.put(rate.getTaxRate().toString(), UtilTools.addBigDecimal(noTaxPriceMap.get(rate.getTaxRate().toString()), subTotalPrice.toString()));
                	}
                }
                //明検については、税額を0にする
        		chargeFee.put("tax_price", new BigDecimal("0"));
        		chargeFee.put("tax_rate", Double.valueOf(taxRate));
            }
            
            //税率ごとの割戻消費税を求める
            for(TaxSetting rate:taxList){
            	// Each bucket's sum is taxed once with the user's tax division and rounding
            	// settings, then added; for example, buckets 8.0 → 1000 and 10.0 → 2000 give
            	// tax(1000 at 8%) plus tax(2000 at 10%).
            	taxPriceSum = UtilTools.addBigDecimal(taxPriceSum, Tax.taxCalcPrice(noTaxPriceMap.get(rate.getTaxRate().toString()), rate.getTaxRate().toString(), String.valueOf(user.getTaxDiv()), String.valueOf(user.getTaxFractionDiv()), String.valueOf(user.getTaxFractionDigitDiv())));
            }
        }
		
		// The caller rounds and formats this value; it is not yet formatted here.
		return taxPriceSum;
	}
	
	/**
	 * 商品コードから税率を取得する
	 * @param context
	 * @param itemCd
	 * @return
	 * @throws PhotonModuleException
	 */
	public static Double getTaxRateFromItemCd(ModuleContext context, String itemCd, String userCd, String verNo) throws PhotonModuleException{

        // Static so it can be called without a module instance; it therefore takes the user code
        // and version string as arguments instead of reading the fields.
        JsonDataDao dao = new JsonDataDaoImpl();
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        Timestamp nowDate = new Timestamp(System.currentTimeMillis());
        
		//商品を取得
		Item item = tm.required(() -> {
			List<Map<String,Object>> itemList  = dao.getItemForOrder(context.getDto().getTenantId(), itemCd, userCd);
			
			return (itemList == null || itemList.isEmpty()) ? null : Item.valueOf(itemList.get(0));
		});

        // An unknown item code is an error here; there is no fee fallback as in the per-line
        // helpers.
        if(item == null){
        	throw new PhotonModuleException("item is invalid", null);
        }
		
        //税率を取得する
        if(isVer12(verNo)){
        	//一律で軽減税率前の消費税を設定する
        	if(Tax.TaxExemptDiv.ON.equals(String.valueOf(item.getTaxExemptDiv()))){
        		// In "1.2notax" mode an exempt item returns 0 before any rate lookup.
        		return 0D;
        	}
        	
        	//最新の税率を取得する
        	TaxSetting taxSetting = tm.required(() -> {
        		// Exactly one row must come back; both zero rows and several rows map to null and
        		// so to the exception below.
        		List<Map<String,Object>> taxList = dao.getTaxRateByDate(context.getDto().getTenantId(), nowDate);
        		if(taxList == null || taxList.isEmpty()){
        			return null;
        		} else if(taxList.size() > 1){
        			return null;
        		} else {
        			return TaxSetting.valueOf(taxList.get(0));
        		}
        	});
        	
        	if(taxSetting == null){
            	throw new PhotonModuleException("tax seting is not found", null);
        	}
        	
        	// In "1.2notax" mode every taxable item gets the same current rate, whatever its
        	// bracket code.
        	return taxSetting.getTaxRate();
        }else if(isVer12ReducedRate(verNo)){
        	//商品が非課税の場合は、0を返す
        	if(Tax.TaxExemptDiv.ON.equals(String.valueOf(item.getTaxExemptDiv()))){
        		// In "1.2intax" mode an exempt item returns 0; a taxable one falls through to the
        		// bracket-code lookup below, as in "1.3".
        		return 0D;
        	}
        }
		//商品時の税区画コードに応じた税率を取得する
    	TaxSetting taxSetting = tm.required(() -> {
    		// The rate is chosen by the item's tax bracket code as of now, and exactly one
    		// matching row is required.
    		List<Map<String,Object>> taxList = dao.getTaxSettingByTaxDivCd(context.getDto().getTenantId(), String.valueOf(item.getTaxBracketCd()), nowDate);
    		if(taxList == null || taxList.isEmpty()){
    			return null;
    		} else if(taxList.size() > 1){
    			return null;
    		} else {
    			return TaxSetting.valueOf(taxList.get(0));
    		}
    	}); 
    	
    	if(taxSetting == null){
        	throw new PhotonModuleException("tax seting is not found", null);
    	}
 
		return taxSetting.getTaxRate();
	}

	/**
	 * Chooses the single-rate calculation for "1.2notax" and the bracket-code calculation for
	 * every other version; both mutate and return the same map they receive.
	 */
	private Map<String, Object> calcTaxPrice(ModuleContext context, Map<String, Object> detailItem,
			User user, Timestamp nowDate) throws PhotonModuleException {
		
		Map<String, Object> rtnItem = null;

		//消費税１２区分システムの場合
		if(isVer12()){
			rtnItem = calcTaxPriceForOrderDetail(context, detailItem, user, nowDate);
		}else{
			//消費税１０区分システムの場合
			rtnItem = calcTaxPriceForOrderDetailReducedRate(context, detailItem, user, nowDate);
		}
		
		return rtnItem;
	}

	/**
	 * 明検についての消費税計算
	 * @return 
	 * @throws PhotonModuleException 
	 */
	private Map<String, Object> calcTaxPriceForOrderDetail(ModuleContext context, Map<String, Object> detailItem,
			User user, Timestamp nowDate) throws PhotonModuleException {

        // Taxes one row at the single current rate; the exempt flag, not the bracket code, decides
        // whether any tax is charged.
        JsonDataDao dao = new JsonDataDaoImpl();
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        
		//商品を取得
		Item item = tm.required(() -> {
			List<Map<String,Object>> itemList  = dao.getItemForOrder(context.getDto().getTenantId(), String.valueOf(detailItem.get("item_cd")), user.getUserCd());
			return (itemList == null || itemList.isEmpty()) ? null : Item.valueOf(itemList.get(0));
		});

		//商品のない手数料は、非課税と判断する
        if(item == null && (detailItem == deliveryFee || detailItem == chargeFee)){
        	// The check uses identity (==), so only the module's own deliveryFee or chargeFee
        	// objects get this fallback, not an equal copy.
        	detailItem.put("tax_rate", 0D);
        	detailItem.put("tax_price", BigDecimal.ZERO);
        	return detailItem;
        }
        // Any other row whose item is missing fails, and the per-line loop records its code in
        // ngItemList.
        if(item == null){
        	throw new PhotonModuleException("item is invalid", null);
        }
		
		//最新の税率を取得する
		TaxSetting taxSetting = tm.required(() -> {
			// Same single-row rule as in getTaxRateFromItemCd: zero rows or several rows both lead
			// to "tax seting is not found".
			List<Map<String,Object>> taxList = dao.getTaxRateByDate(context.getDto().getTenantId(), nowDate);
			if(taxList == null || taxList.isEmpty()){
				return null;
			} else if(taxList.size() > 1){
				return null;
			} else {
				return TaxSetting.valueOf(taxList.get(0));
			}
		});
		
		if(taxSetting == null){
        	throw new PhotonModuleException("tax seting is not found", null);
		}
		
		//税率を変更したデータを詰める
		detailItem.put("tax_rate", taxSetting.getTaxRate());
		
		//商品が非課税の場合は、税額を0にする
		if(Tax.TaxExemptDiv.ON.equals(String.valueOf(item.getTaxExemptDiv()))){
			// The rate is still written before this point, so an exempt row shows the current rate
			// with a tax of 0.
			detailItem.put("tax_price", BigDecimal.ZERO);
		} else {
			//税額を計算する
			String taxPrice = getTaxPrice(detailItem, taxSetting, user);
			//取得したデータを返す
			detailItem.put("tax_price", new BigDecimal(taxPrice));
		}
		
		return detailItem;
	}

	/**
	 * 明検についての消費税計算
	 * @return 
	 * @throws PhotonModuleException 
	 */
	private Map<String, Object> calcTaxPriceForOrderDetailReducedRate(ModuleContext context, Map<String, Object> detailItem,
			User user, Timestamp nowDate) throws PhotonModuleException {

        // Taxes one row using the rate tied to the item's tax bracket code; this is used for
        // "1.2intax" and for every newer version.
        JsonDataDao dao = new JsonDataDaoImpl();
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        
		//商品を取得
		Item item = tm.required(() -> {
			List<Map<String,Object>> itemList  = dao.getItemForOrder(context.getDto().getTenantId(), String.valueOf(detailItem.get("item_cd")), user.getUserCd());
			return (itemList == null || itemList.isEmpty()) ? null : Item.valueOf(itemList.get(0));
		});

		//商品のない手数料は、非課税と判断する
        if(item == null && (detailItem == deliveryFee || detailItem == chargeFee)){
        	// Same identity-based fee fallback as in the single-rate variant.
        	detailItem.put("tax_rate", 0D);
        	detailItem.put("tax_price", BigDecimal.ZERO);
        	return detailItem;
        }
        if(item == null){
        	throw new PhotonModuleException("item is invalid", null);
        }
		
		//商品時の税区画コードに応じた税率を取得する
    	TaxSetting taxSetting = tm.required(() -> {
    		// Zero or several bracket-code rows both raise an error, so each bracket code must
    		// have exactly one setting valid at nowDate.
    		List<Map<String,Object>> taxList = dao.getTaxSettingByTaxDivCd(context.getDto().getTenantId(), String.valueOf(item.getTaxBracketCd()), nowDate);
    		if(taxList == null || taxList.isEmpty()){
    			return null;
    		} else if(taxList.size() > 1){
    			return null;
    		} else {
    			return TaxSetting.valueOf(taxList.get(0));
    		}
    	}); 
    	
    	if(taxSetting == null){
        	throw new PhotonModuleException("tax seting is not found", null);
    	}
		
		//税率を変更したデータを詰める
		detailItem.put("tax_rate", taxSetting.getTaxRate());
		
		//消費税１２区分から１０区分に変更したときは、軽減に関係なく非課税にする。
		if(isVer12ReducedRate() && Tax.TaxExemptDiv.ON.equals(String.valueOf(item.getTaxExemptDiv()))){
			// The exempt flag is honoured only in "1.2intax" mode; in "1.3" an exempt item is
			// taxed at its bracket-code rate.
			detailItem.put("tax_price", BigDecimal.ZERO);
		} else {
			
			//税額を計算する
			String taxPrice = getTaxPrice(detailItem, taxSetting, user);
			//取得したデータを返す
			detailItem.put("tax_price", new BigDecimal(taxPrice));
		}
		
		return detailItem;
	}
	

	/**
	 * 各消費税区分ごとの総計を求める際の税率取得
	 * @param context
	 * @param detailItem
	 * @param user
	 * @param nowDate
	 * @return
	 * @throws PhotonModuleException
	 */
	private String getTaxRateForOrderSum(ModuleContext context, Map<String, Object> detailItem,
			User user, Timestamp nowDate) throws PhotonModuleException {

        // Used only by the per-slip branch; it returns the rate as a string so it can be compared
        // with the bucket keys.
        JsonDataDao dao = new JsonDataDaoImpl();
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        
		//商品を取得
		Item item = tm.required(() -> {
			List<Map<String,Object>> itemList  = dao.getItemForOrder(context.getDto().getTenantId(), String.valueOf(detailItem.get("item_cd")), user.getUserCd());
			return (itemList == null || itemList.isEmpty()) ? null : Item.valueOf(itemList.get(0));
		});

		//手数料時は、非課税と判断する
        if(item == null){
        	// Any row without a matching item, whether a fee or a detail row, gets "0" here; the
        	// per-slip loop has already rejected detail rows with no item.
        	return "0";
        }
		
		//商品時の税区画コードに応じた税率を取得する
    	TaxSetting taxSetting = tm.required(() -> {
    		// The lookup is by bracket code only; the exempt flag is not considered here, because
    		// the caller already zeroes exempt subtotals.
    		List<Map<String,Object>> taxList = dao.getTaxSettingByTaxDivCd(context.getDto().getTenantId(), String.valueOf(item.getTaxBracketCd()), nowDate);
    		if(taxList == null || taxList.isEmpty()){
    			return null;
    		} else if(taxList.size() > 1){
    			return null;
    		} else {
    			return TaxSetting.valueOf(taxList.get(0));
    		}
    	}); 
    	
    	if(taxSetting == null){
        	throw new PhotonModuleException("tax seting is not found", null);
    	}
		
		// Double string form, such as "10.0", so it matches keys built from TaxSetting rates.
		return taxSetting.getTaxRate().toString();
	}

	/**
	 * Rounds wholesale_price (taken as "0" when it is absent) to the sales unit price digits and
	 * decimal places, using the user's unit price fraction division.
	 */
	private String getCalcWholeSalePrice(Map<String, Object> detailItem){
		return AoUtil.convAoRoundingSalesUnitPrice(StringUtil.defaultString(detailItem.get("wholesale_price"), "0"), AoUtil.DispPattern.PATTERN_NO_COMMA, aoSetting.getSalesUnitPriceDigitNum(), aoSetting.getSalesUnitPriceDecimalPointNum(), StringUtil.defaultString(getUnitPriceFractionDiv(), "0"));
	}
	/**
	 * アラジンを利用して端数処理を適用した小計を求める
	 * @param detailItem
	 * @return
	 */
	private String getSubTotalPrice(Map<String, Object> detailItem) {
		// Multiplies the rounded unit price by order_quantity (taken as "0" when it is absent) and
		// rounds the product with the price fraction division; the result has no commas, so it can
		// be fed straight into the tax calculation.
		return AoUtil.convAoRoundingSalesPrice(getCalcWholeSalePrice(detailItem),
				StringUtil.defaultString(detailItem.get("order_quantity"), "0"),
				AoUtil.DispPattern.PATTERN_NO_COMMA,
				aoSetting.getSalesPriceDigitNum(),
				StringUtil.defaultString(getPriceFractionDiv(), "0"));
	}
	/**
	 * 消費税を計算する
	 * @return
	 */
	private String getTaxPrice(Map<String, Object> detailItem, TaxSetting taxSetting, User user) {
		// Applies the rate to the rounded subtotal using the user's tax division and tax rounding
		// settings, with null settings passed through StringUtil.defaultString.
		return Tax.taxCalcPrice(getSubTotalPrice(detailItem), taxSetting.getTaxRate().toString(),
				StringUtil.defaultString(user.getTaxDiv()),
				StringUtil.defaultString(user.getTaxFractionDiv()),
				StringUtil.defaultString(user.getTaxFractionDigitDiv()));
	}
}

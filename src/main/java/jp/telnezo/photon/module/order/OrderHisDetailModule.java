/*
 * Loads the detail rows of one order through the inherited SQL-file select, then enriches the
 * result for display. Each row is flagged as shown or hidden and given a rounded subtotal. Rows
 * carrying the charge-fee, delivery-fee or web-campaign item codes also copy their unit price into
 * the result. If no delivery or campaign row exists, a zero-priced one is built inside a
 * transaction and appended. The tax division of the last row then decides whether COD thresholds,
 * campaign discount border, delivery-fee rate and postage-free threshold are scaled by one plus
 * the relevant item's tax rate. The execute flow stores the delivery and campaign flags on the
 * instance and may overwrite postageFreeThreshold.
 */
package jp.telnezo.photon.module.order;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.DefaultParamSetting;
import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.AoSetting;
import jp.telnezo.photon.model.CartItem;
import jp.telnezo.photon.model.DeliveryFee;
import jp.telnezo.photon.model.Item;
import jp.telnezo.photon.model.OrderCampaign;
import jp.telnezo.photon.model.OrderDetail;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.model.Tax;
import jp.telnezo.photon.model.TaxSetting;
import jp.telnezo.photon.model.User;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.db.SqlFileSelectModule;
import jp.telnezo.photon.module.tax.CalcTaxModule;
import jp.telnezo.photon.util.AoUtil;
import jp.telnezo.photon.util.CheckUtil;
import jp.telnezo.photon.util.DateUtil;
import jp.telnezo.photon.util.StringUtil;
import jp.telnezo.photon.util.UtilTools;

import org.seasar.doma.jdbc.tx.TransactionManager;

public class OrderHisDetailModule extends SqlFileSelectModule {

    /**
     * Returned by the overridden getSearchForm, so the inherited select in execute reads this form
     * rather than a parent field.
     */
    @ModuleParam(required = true, domainObject = true)
    private SearchForm searchForm;

    /**
     * Together with sqlFilePath this names the SQL run by super.execute, whose result must carry a
     * "list" of row maps with item_cd, wholesale_price, order_quantity, tax_div, tax_calc_div,
     * order_no and tax_rate.
     */
    @ModuleParam(required = true)
    private String sqlFileDirPath;

    @ModuleParam(required = true)
    private String sqlFilePath; // 注文詳細情報の取得

    /**
     * Optional and filled from the dto path by default; the getter turns null into an empty string
     * before execute compares codes with it.
     */
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "dto",
            transferVal = "common.systemsetting.serviceChargeCd.note")
    private String chargeFeeItemCd; // 手数料商品コード

    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "dto",
            transferVal = "common.systemsetting.deliveryFeeItemCd.note")
    private String deliveryFeeItemCd; // 送料商品コード

    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "dto",
            transferVal = "common.systemsetting.webOrderCampaignItemCd.note")
    private String webOrderCampaignCd; // Web注文キャンペーン

    /**
     * Supplies the sales-price digit count used when rounding each subtotal, and is handed to
     * every OrderDetail built for an appended row.
     */
    @ModuleParam(required = true)
    @DefaultParamSetting(transferType = "dto", transferVal = "common.aladdinsetting")
    private AoSetting aoSetting;// AO担当各種設定

    /**
     * The keys read here are user_cd for the user and item lookups, order_date for the campaign
     * lookup, and city_name1 to city_name3 for the delivery-fee match.
     */
    @ModuleParam(required = true)
    @DefaultParamSetting(transferType = "dto", transferVal = "order.first")
    private Map<String, Object> orderMap;//注文テーブルマップ

    // 送料無料の注文金額
    @ModuleParam(required = false)
    @DefaultParamSetting(transferType = "dto",
            transferVal = "common.systemsetting.postageFreeThreshold.note")
    private String postageFreeThreshold;

    /**
     * The value "1.2notax" makes getTaxSetting look up rates by date only; it is also passed to
     * every CalcTaxModule rate lookup.
     */
    @ModuleParam(required = true)
    @DefaultParamSetting(transferType = "dto",
            transferVal = "common.systemsetting.verNo.note")
    private String verNo;
    /**
     * @return postageFreeThreshold
     */
    public String getPostageFreeThreshold() {
        return postageFreeThreshold;
    }

    /**
     * @param postageFreeThreshold セットする postageFreeThreshold
     */
    public void setPostageFreeThreshold(String postageFreeThreshold) {
        this.postageFreeThreshold = postageFreeThreshold;
    }

    /**
     * @return orderMap
     */
    public Map<String, Object> getOrderMap() {
        return orderMap;
    }

    /**
     * @param orderMap セットする orderMap
     */
    public void setOrderMap(Map<String, Object> orderMap) {
        this.orderMap = orderMap;
    }

    /**
     * @return verNo
     */
    public String getVerNo() {
        return verNo;
    }

    /**
     * @param verNo セットする verNo
     */
    public void setVerNo(String verNo) {
        this.verNo = verNo;
    }

    /**
     * @return aoSetting
     */
    public AoSetting getAoSetting() {
        return aoSetting;
    }

    /**
     * @param aoSetting セットする aoSetting
     */
    public void setAoSetting(AoSetting aoSetting) {
        this.aoSetting = aoSetting;
    }

    @Override
    public SearchForm getSearchForm() {
        return searchForm;
    }

    @Override
    public void setSearchForm(SearchForm searchForm) {
        this.searchForm = searchForm;
    }

    /* (非 Javadoc)
     * @see jp.telnezo.photon.module.db.SqlFileSelectModule#getSqlFileDirPath()
     */
    @Override
    public String getSqlFileDirPath() {
        return sqlFileDirPath;
    }

    /* (非 Javadoc)
     * @see jp.telnezo.photon.module.db.SqlFileSelectModule#setSqlFileDirPath(java.lang.String)
     */
    @Override
    public void setSqlFileDirPath(String sqlFileDirPath) {
        this.sqlFileDirPath = sqlFileDirPath;
    }

    /* (非 Javadoc)
     * @see jp.telnezo.photon.module.db.SqlFileSelectModule#getSqlFilePath()
     */
    @Override
    public String getSqlFilePath() {
        return sqlFilePath;
    }

    /* (非 Javadoc)
     * @see jp.telnezo.photon.module.db.SqlFileSelectModule#setSqlFilePath(java.lang.String)
     */
    @Override
    public void setSqlFilePath(String sqlFilePath) {
        this.sqlFilePath = sqlFilePath;
    }

    /**
     * @return chargeFeeItemCd
     */
    public String getChargeFeeItemCd() {
        // Null becomes an empty string and is stored back, so itemCd.equals and the DAO lookups in
        // execute always receive a non-null code.
        if (chargeFeeItemCd == null) {
            chargeFeeItemCd = "";
        }
        return chargeFeeItemCd;
    }

    /**
     * @param chargeFeeItemCd セットする chargeFeeItemCd
     */
    public void setChargeFeeItemCd(String chargeFeeItemCd) {
        this.chargeFeeItemCd = chargeFeeItemCd;
    }

    /**
     * @return deliveryFeeItemCd
     */
    public String getDeliveryFeeItemCd() {
        if (deliveryFeeItemCd == null) {
            deliveryFeeItemCd = "";
        }
        return deliveryFeeItemCd;
    }

    /**
     * @param deliveryFeeItemCd セットする deliveryFeeItemCd
     */
    public void setDeliveryFeeItemCd(String deliveryFeeItemCd) {
        this.deliveryFeeItemCd = deliveryFeeItemCd;
    }

    /**
     * @return webOrderCampaignCd
     */
    public String getWebOrderCampaignCd() {
        if (webOrderCampaignCd == null) {
            webOrderCampaignCd = "";
        }
        return webOrderCampaignCd;
    }

    /**
     * @param webOrderCampaignCd セットする webOrderCampaignCd
     */
    public void setWebOrderCampaignCd(String webOrderCampaignCd) {
        this.webOrderCampaignCd = webOrderCampaignCd;
    }

    /**
     * 送料の配送注文フラグ
     */
    private boolean isExistDelivery = false;
    /**
     * Web注文キャンペーンの配送注文フラグ
     */
    private boolean isExistCampaign = false;

    @SuppressWarnings("unchecked")
    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {

        // The parent runs the configured SQL; everything below reads and extends the row list it
        // returns under "list".
        ModuleResult result = super.execute(context);

        List<Map<String, Object>> detailList = (List<Map<String, Object>>) result
                .getReturnData().get("list");
        // These defaults survive only when the list has no rows, because each loop pass overwrites
        // both.
        String orderTaxDiv = Tax.TaxDiv.EXCLUDING;
        String orderTaxCalcDiv = Tax.TaxCalcDiv.ORDER_DETAIL;
        String totalWholeSalePrice = "0";                       //小計 合計
        String chargeFeeItemCd = getChargeFeeItemCd();
        String deliveryFeeItemCd = getDeliveryFeeItemCd();
        String webOrderCampaignCd = getWebOrderCampaignCd();
        String userCd = (String) orderMap.get("user_cd");
        // When no user map is found, the fraction rule stays "0" and user_map is never added to
        // the result.
        Map<String, Object> userMap = User.getUserMap(context.getDto(), userCd);

        for (int i = 0; i < detailList.size(); i++) {
            Map<String, Object> detailMap = detailList.get(i);
            String itemCd = (String) detailMap.get("item_cd");

            // 「手数料・送料」「Web注文キャンペーン」 表示用フラグ
            if (OrderHisListModule.isSpecialDetail(itemCd, chargeFeeItemCd, deliveryFeeItemCd,
                    webOrderCampaignCd)) {
                detailMap.put("is_display", "false");
            } else {
                detailMap.put("is_display", "true");
            }

            // Reset each pass, but the value comes from the same user map every time, so every row
            // uses one rounding rule.
            String priceFractionDiv = "0";
            if (null != userMap) {
                priceFractionDiv = StringUtil.defaultString(
                        userMap.getOrDefault("price_fraction_div", "0"), "0");
                // userMap を返却値に加える
                result.getReturnData().put("user_map", userMap);
            }

            // Multiplies unit wholesale price by order quantity and rounds to aoSetting's digit
            // count using the user's fraction rule, without commas; for example 123.45 times 2
            // yields a value near 246.9 before that rounding.
            String subTotalPrice = AoUtil.convAoRoundingSalesPrice(
                    String.valueOf(detailMap.get("wholesale_price")),
                    String.valueOf(detailMap.get("order_quantity")),
                    AoUtil.DispPattern.PATTERN_NO_COMMA, aoSetting.getSalesPriceDigitNum(),
                    priceFractionDiv);
            detailMap.put("sub_total", subTotalPrice);
            totalWholeSalePrice =
                    UtilTools.addBigDecimal(totalWholeSalePrice, subTotalPrice);

            // 注文データから手数料・送料・Webキャンペーン情報を取得
            if (itemCd.equals(chargeFeeItemCd)) {
                detailMap.put("charge_fee", "true");
                result.getReturnData().put("charge_fee",
                        String.valueOf(detailMap.get("wholesale_price")));
            } else if (itemCd.equals(deliveryFeeItemCd)) {
                isExistDelivery = true;
                detailMap.put("delivery_fee", "true");
                result.getReturnData().put("delivery_fee",
                        String.valueOf(detailMap.get("wholesale_price")));
            } else if (itemCd.equals(webOrderCampaignCd)) {
                isExistCampaign = true;
                detailMap.put("campaign_price", "true");
                result.getReturnData().put("campaign_price",
                        String.valueOf(detailMap.get("wholesale_price")));
            }

            // 軽減税率が考慮されているか
            // 取得データが同じタイミングのものであるから判定は最後の行目の値で表示される。
            orderTaxDiv = String.valueOf(detailMap.get("tax_div"));
            // 税計算区分
            orderTaxCalcDiv = String.valueOf(detailMap.get("tax_calc_div"));

        }

        //注文詳細。手数料・送料・キャンペーン情報を追加する。
        JsonDataDao dao = new JsonDataDaoImpl();
        // Doma's required runs each lambda inside a transaction, joining one already in progress
        // or starting a new one.
        TransactionManager tm = DomaConfig.singleton().getTransactionManager();

        // The flags live in instance fields because the loop reassigns them, and a lambda can
        // capture only effectively final locals.
        tm.required(() -> {
            User user = User.valueOf(userMap);
            // New rows are numbered after the fetched ones: with three rows, the delivery row gets
            // 4 and the campaign row 5, or 4 if the delivery row was skipped.
            int recordNo = detailList.size();

            // The labeled block lets a missing item skip only the delivery row, so the campaign
            // check still runs.
            delivery: if (!isExistDelivery) {
                // Quantity 1 with all prices zero, so the appended row contributes no amount and
                // only carries the item's identity and tax data.
                CartItem deliveryFeeItem = new CartItem();
                deliveryFeeItem.setItemCd(deliveryFeeItemCd);
                deliveryFeeItem.setOrderQuantity(new BigDecimal(1));
                deliveryFeeItem.setOrderCaseQuantity(new BigDecimal(0));
                deliveryFeeItem.setRetailPrice(new BigDecimal(0));
                deliveryFeeItem.setWholesalePrice(new BigDecimal(0));
                deliveryFeeItem.setQuantityPerCase(new BigDecimal(0));

                List<Map<String, Object>> itemList =
                        dao.getItemForOrder(context.getDto().getTenantId(), deliveryFeeItemCd,
                                userCd);
                // No item for this code and user means no delivery row is appended.
                if (null == itemList || itemList.isEmpty()) {
                    break delivery;
                }

                Item item = Item.valueOf(itemList.get(0));
                TaxSetting taxSetting = getTaxSetting(item, tm, dao, context);

                // The order number is taken from the first fetched row, so this step relies on the
                // query returning at least one row.
                OrderDetail detail = new OrderDetail(
                        (String) detailList.get(0).get("order_no"), ++recordNo,
                        deliveryFeeItem, item, user, aoSetting, userMap);
                Map<String, Object> deliveryDetailMap = detail.toMap();

                deliveryDetailMap.put("delivery_fee", "true");
                deliveryDetailMap.put("is_display", "false");
                deliveryDetailMap.put("sub_total", "0");
                // A tax setting found for the item wins; otherwise the rate is copied from the
                // first fetched row.
                deliveryDetailMap.put("tax_rate",
                        taxSetting != null ? taxSetting.getTaxRate().toString()
                                : (String) detailList.get(0).get("tax_rate"));
                deliveryDetailMap.put("tax_price", "0");
                detailList.add(deliveryDetailMap);
            }

            // Same construction as the delivery row, for the web-campaign item code.
            if (!isExistCampaign) {
                CartItem campaignItem = new CartItem();
                campaignItem.setItemCd(webOrderCampaignCd);
                campaignItem.setOrderQuantity(new BigDecimal(1));
                campaignItem.setOrderCaseQuantity(new BigDecimal(0));
                campaignItem.setRetailPrice(new BigDecimal(0));
                campaignItem.setWholesalePrice(new BigDecimal(0));
                campaignItem.setQuantityPerCase(new BigDecimal(0));

                List<Map<String, Object>> itemList =
                        dao.getItemForOrder(context.getDto().getTenantId(), webOrderCampaignCd,
                                userCd);
                if (null == itemList || itemList.isEmpty()) {
                    // Returning ends the whole lambda; since this is the last block, nothing else
                    // is skipped.
                    return;
                }

                Item item = Item.valueOf(itemList.get(0));
                TaxSetting taxSetting = getTaxSetting(item, tm, dao, context);

                OrderDetail detail = new OrderDetail(
                        (String) detailList.get(0).get("order_no"), ++recordNo,
                        campaignItem, item, user, aoSetting, userMap);
                Map<String, Object> campaignDetailMap = detail.toMap();

                campaignDetailMap.put("campaign_price", "true");
                campaignDetailMap.put("is_display", "false");
                campaignDetailMap.put("sub_total", "0");
                campaignDetailMap.put("tax_rate",
                        taxSetting != null ? taxSetting.getTaxRate().toString()
                                : (String) detailList.get(0).get("tax_rate"));
                campaignDetailMap.put("tax_price", "0");
                detailList.add(campaignDetailMap);
            }
        });

        // 内税のときはcodの標準手数料に税率をかける
        List<Map<String, Object>> chargeFeeList =
                tm.required(() -> dao.getChargeFeeSettingList(context.getDto().getTenantId()));
        // Under tax-inclusive pricing a rate of 0.1 gives "1.1"; otherwise the factor is "1" and
        // thresholds stay unchanged.
        String chargeFeeTaxRate = Tax.TaxDiv.INCLUDING.equals(orderTaxDiv)
                ? String.valueOf(1.0
                        + CalcTaxModule.getTaxRateFromItemCd(context, chargeFeeItemCd, userCd,
                                verNo).doubleValue())
                : "1";
        for (Map<String, Object> codMap : chargeFeeList) {
            if (Tax.TaxDiv.INCLUDING.equals(orderTaxDiv)) {
                // Each COD threshold must be non-null, since toString is called on it; 10000 with
                // factor 1.1 becomes 11000.
                codMap.put("threshold",
                        new BigDecimal(UtilTools.multiplyBigDecimal(codMap.get("threshold").toString(), //税率00%、または消費税課税条件が外税のときは変更なし。内税のときはCod対象商品の税率を考慮した上限金額を作成
                                chargeFeeTaxRate)));
            }
        }
        // The factor is returned alongside the list so the view can apply the same scaling.
        result.getReturnData().put("cod_fee_list", chargeFeeList);
        result.getReturnData().put("charge_fee_taxrate", chargeFeeTaxRate);

        // The campaign is looked up by the order's own date, so the discount shown is the one in
        // force when the order was placed.
        Timestamp orderDate = DateUtil.toSqlTimestamp((String) this.orderMap.get("order_date"));
        // Only the first campaign returned is used; an empty or null list yields no campaign.
        OrderCampaign orderCampaign = tm.required(() -> {
            List<Map<String, Object>> campaignList =
                    dao.getWebCampaignListForOrderHisInfo(context.getDto().getTenantId(),
                                                    orderDate);
            if(null == campaignList || campaignList.isEmpty()) {
                return null;
            }
            return OrderCampaign.valueOf(campaignList.get(0));
        });

        // With no campaign these stay empty, and the border stays "0".
        String discountRate = "";
        String discountPrice = "";
        String discountAmountBorder = "0";

        // 内税のときは税率の増加分、それ以外は1。
        String discountFreeTaxRate = Tax.TaxDiv.INCLUDING.equals(orderTaxDiv)
        ? String.valueOf(1.0
                +CalcTaxModule.getTaxRateFromItemCd(context, webOrderCampaignCd, userCd,
                verNo).doubleValue())
        : "1";

        if(null != orderCampaign) {
            if(null != orderCampaign.getDiscountRate()) {
                // The zero case is handled apart so it returns plain "0"; otherwise, for example,
                // a rate of 10 times 0.01 gives the BigDecimal string "0.10".
                if(orderCampaign.getDiscountRate().compareTo(BigDecimal.ZERO) == 0) {
                    // 0%のときはそのまま0%
                    discountRate = "0";
                } else {
                    // 百分率を小数に変換する(10%なら0.1)
                    discountRate = orderCampaign.getDiscountRate().multiply(new BigDecimal("0.01")).toString();
                }
            }
            // 消費税課税条件が外税の場合は、割引金額が増えることはない。
            discountAmountBorder = orderCampaign.getDiscountAmountBorder().toString();
            // For example, a border of 5000 with factor 1.08 becomes 5400 under tax-inclusive
            // pricing; otherwise the raw border is kept.
            discountAmountBorder = Tax.TaxDiv.INCLUDING.equals(orderTaxDiv)
                    ? UtilTools.multiplyBigDecimal(discountAmountBorder, discountFreeTaxRate) //税率00%、または消費税課税条件が外税のときは変更なし。内税のときはキャンペーン対象商品の税率を考慮した上限金額を作成
                    : discountAmountBorder;
            // The fixed discount is passed through as text, with no tax scaling.
            discountPrice = String.valueOf(orderCampaign.getFixedDiscountPrice());
        }

        // All four discount values are always put in the result, empty when no campaign applies.
        result.getReturnData().put("discount_rate", discountRate);
        result.getReturnData().put("discount_price", discountPrice);
        result.getReturnData().put("discount_amount_border", discountAmountBorder);
        result.getReturnData().put("discount_taxrate", discountFreeTaxRate);

        // Matches a delivery-fee setting from up to three city names of the order, using an empty
        // string for any that is absent.
        DeliveryFee deliveryFee = CalcDeliveryFeeModule.getMatchingDeliveryFeeCd(context,
                (String) orderMap.getOrDefault("city_name1", ""),
                (String) orderMap.getOrDefault("city_name2", ""),
                (String) orderMap.getOrDefault("city_name3", ""));
        // The fee map is added only when a setting matches, so the view must handle its absence.
        if (null != deliveryFee) {
            result.getReturnData().put("delivery_fee_map", deliveryFee.toMap());
        }
        //税率を送料に乗じてつかう(内税のとき)
        String deliveryFeeTaxRate = Tax.TaxDiv.INCLUDING.equals(orderTaxDiv)
                ? String.valueOf(1.0
                        + CalcTaxModule.getTaxRateFromItemCd(context, deliveryFeeItemCd, userCd,
                                verNo).doubleValue())
                : "1";
        // Returned so the view can scale delivery amounts the same way as the threshold below.
        result.getReturnData().put("delivery_fee_taxrate", deliveryFeeTaxRate);

        // An empty threshold is left as it is; a non-empty one is scaled only under tax-inclusive
        // pricing.
        if (Tax.TaxDiv.INCLUDING.equals(orderTaxDiv)
                && !CheckUtil.isEmpty(postageFreeThreshold)) { //送料にかけるときは"税率00%、または消費税課税条件が外税のとき"は変更しないようにifの中にする。
            // The scaled value replaces the field, so getPostageFreeThreshold afterwards returns
            // the tax-inclusive amount, e.g. 5000 times 1.1 gives 5500.
            this.postageFreeThreshold = UtilTools.multiplyBigDecimal(postageFreeThreshold,
                    deliveryFeeTaxRate);//送料無料条件の額×送料商品の税率
        }

        // These keys reflect the last fetched row's tax division and calculation division.
        result.getReturnData().put("postage_fee_threshold", postageFreeThreshold);
        result.getReturnData().put("tax_div", orderTaxDiv);
        result.getReturnData().put("tax_calc_div", orderTaxCalcDiv);

        return result;
    }

    /**
     * バージョンが1.2notaxか
     * */
    public boolean isVer12() {
        // Compares with the getter's value; a null verNo gives false.
        return "1.2notax".equals(this.getVerNo());
    }

    /**
     * Finds the tax setting that applies now to an appended item; it returns null when no row or
     * more than one row matches.
     */
    private TaxSetting getTaxSetting(Item item, TransactionManager tm, JsonDataDao dao, ModuleContext context) {
        // The current time is used, not the order date, so the appended rows carry today's rate.
        Timestamp nowDate = new Timestamp(System.currentTimeMillis());
        TaxSetting taxSetting = null;
        // This version selects the rate by date alone, ignoring the item's tax bracket.
        if(this.isVer12()) {
            taxSetting = tm.required(() -> {
                List<Map<String, Object>> taxList =
                        dao.getTaxRateByDate(context.getDto().getTenantId(), nowDate);
                if(null == taxList || taxList.isEmpty()) {
                    return null;
                }

                // An ambiguous match is treated the same as no match, which makes the caller fall
                // back to the first row's tax_rate.
                if (taxList.size() > 1) {
                    // 複数件ヒットした場合は税設定なしとする
                    return null;
                }

                return TaxSetting.valueOf(taxList.get(0));
            });
        } else {
            // Other versions select by the item's tax bracket code, turned into text, together
            // with the current date.
            taxSetting = tm.required(() -> {
                List<Map<String, Object>> taxList =
                        dao.getTaxSettingByTaxDivCd(context.getDto().getTenantId(),
                                                        String.valueOf(item.getTaxBracketCd()),
                                                        nowDate);
                if(null == taxList || taxList.isEmpty()) {
                    return null;
                }

                // As in the date-only branch, more than one hit yields null rather than an
                // arbitrary pick.
                if (taxList.size() > 1) {
                    // 複数件ヒットした場合は税設定なしとする
                    return null;
                }

                return TaxSetting.valueOf(taxList.get(0));
            });
        }
        return taxSetting;
    }

}

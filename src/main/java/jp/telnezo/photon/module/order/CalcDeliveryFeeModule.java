/*
 * Looks up the delivery fee setting for a delivery address. It joins the three address parts, asks
 * the DAO for matching fee rows of the DTO's tenant inside a transaction, and converts only the
 * first row to a DeliveryFee.
 */
package jp.telnezo.photon.module.order;

import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.dao.JsonDataDao;
import jp.telnezo.photon.dao.JsonDataDaoImpl;
import jp.telnezo.photon.model.DeliveryFee;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.util.StringUtil;

/**
 * 送料計算(注文詳細から呼ばれる送料設定の照合のみ)
 */
public class CalcDeliveryFeeModule {

    /**
     * 配送先住所に一致する送料設定を取得する。
     * 送料設定の地域(area)が住所の先頭と一致するもののうち、最も長く一致するものを使う(地域が空の設定は全国共通)。
     *
     * @param context モジュールコンテキスト
     * @param cityName1 住所1(都道府県)
     * @param cityName2 住所2
     * @param cityName3 住所3
     * @return 送料設定(一致しなければnull)
     */
    public static DeliveryFee getMatchingDeliveryFeeCd(ModuleContext context, String cityName1, String cityName2,
            String cityName3) {
        // Null parts become "", so the parts "A", null and "C" give the address "AC" rather than
        // "AnullC".
        String address = StringUtil.defaultString(cityName1, "") + StringUtil.defaultString(cityName2, "")
                + StringUtil.defaultString(cityName3, "");
        JsonDataDao dao = new JsonDataDaoImpl();
        // Doma's required runs the query in the current transaction, or starts one if none is
        // active.
        List<Map<String, Object>> list = DomaConfig.singleton().getTransactionManager()
                .required(() -> dao.getMatchingDeliveryFee(context.getDto().getTenantId(), address));
        // An empty or null result gives null. Otherwise only the first row is used, so the DAO's
        // row order decides which setting wins.
        return (list == null || list.isEmpty()) ? null : DeliveryFee.valueOf(list.get(0));
    }
}

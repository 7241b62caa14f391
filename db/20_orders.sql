-- shop front and orders (delivery addresses, tax, order history, payment settings, persons in charge).
-- Every table is an edit table in entity_data; key_column lists the key columns (comma separated).
INSERT INTO entity (tenant_id, edit_table_cd, edit_table_name, key_column) VALUES
    ('1', 'user', '得意先', 'user_cd'),
    ('1', 'item', '商品', 'item_cd'),
    ('1', 'userdelivery', '納品先', 'user_delivery_cd'),
    ('1', 'userchargeinfo', '担当者', 'user_cd,user_charge_id'),
    ('1', 'userfunction', '機能', 'user_function_cd'),
    ('1', 'usersystemauthority', '担当者権限', 'user_charge_id,user_function_cd'),
    ('1', 'taxsetting', '税率', 'tax_div_cd,start_date'),
    ('1', 'order', '注文', 'order_no'),
    ('1', 'orderdetail', '注文明細', 'order_no,record_no'),
    ('1', 'webcampaign', 'Web注文キャンペーン', 'campaign_cd'),
    ('1', 'deliveryfee', '送料', 'delivery_fee_cd'),
    ('1', 'payment', '決済方法', 'payment_cd'),
    ('1', 'smbcpayment', 'SMBC決済設定', 'payment_cd'),
    ('1', 'codfeesetting', '代引手数料', 'payment_cd,sort_no'),
    ('1', 'conveniencepaymentmethod', 'コンビニ決済方法', 'payment_method_cd'),
    ('1', 'conveniencepaymentmethodsetting', 'コンビニ決済設定', 'payment_cd,payment_method_cd'),
    ('1', 'creditpaymentmethod', 'クレジット支払方法', 'payment_method_cd'),
    ('1', 'creditpaymentmethodsetting', 'クレジット支払方法設定', 'payment_cd,payment_method_cd'),
    ('1', 'creditnumberofpayment', 'クレジット支払回数', 'number_of_payment_cd'),
    ('1', 'creditnumberofpaymentsetting', 'クレジット支払回数設定', 'payment_cd,number_of_payment_cd'),
    ('1', 'formfield', 'フォーム項目', 'form_cd,form_field_cd')
ON CONFLICT DO NOTHING;

-- consumption tax: standard rate by start date, reduced rate (tax_div_cd 2) from 2019-10-01
INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES
    ('1', 'taxsetting', '{"tax_div_cd":"1","tax_rate":"0.08","start_date":"2014-04-01","reduced_flg":"0"}'),
    ('1', 'taxsetting', '{"tax_div_cd":"1","tax_rate":"0.1","start_date":"2019-10-01","reduced_flg":"0"}'),
    ('1', 'taxsetting', '{"tax_div_cd":"2","tax_rate":"0.08","start_date":"2019-10-01","reduced_flg":"1"}'),
    ('1', 'userfunction', '{"user_function_cd":"delivery","user_function_name":"納品先"}'),
    ('1', 'payment', '{"payment_cd":"01","payment_name":"代金引換","disp_flg":"1"}'),
    ('1', 'payment', '{"payment_cd":"02","payment_name":"銀行振込","disp_flg":"1"}'),
    ('1', 'payment', '{"payment_cd":"03","payment_name":"コンビニ決済","disp_flg":"1"}'),
    ('1', 'payment', '{"payment_cd":"04","payment_name":"クレジットカード","disp_flg":"1"}'),
    ('1', 'conveniencepaymentmethod', '{"payment_method_cd":"01","payment_method_name":"セブン-イレブン"}'),
    ('1', 'conveniencepaymentmethod', '{"payment_method_cd":"02","payment_method_name":"ローソン"}'),
    ('1', 'creditpaymentmethod', '{"payment_method_cd":"1","payment_method_name":"一括"}'),
    ('1', 'creditpaymentmethod', '{"payment_method_cd":"2","payment_method_name":"分割"}'),
    ('1', 'creditnumberofpayment', '{"number_of_payment_cd":"03","number_of_payment_name":"3回","sort_no":"1"}'),
    ('1', 'creditnumberofpayment', '{"number_of_payment_cd":"06","number_of_payment_name":"6回","sort_no":"2"}'),
    ('1', 'formfield', '{"form_cd":"ecuser_orderhis_list","form_field_cd":"payment_cd","choice_list":""}');

-- settings UpdateInputedDeliveryModule, CalcTaxModule and OrderHisDetailModule read by default (loaded by an
-- ApiCertifyModule into common.aladdinsetting, common.systemsetting.<id>.note and common.mesg.<id>.format);
-- commonErrMes11 is the message of a failed ItemImageLumpUploadBySearchModule
INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES
    ('1', 'aladdinsetting', '{"name":"salesPriceDigitNum","value":"10"}'),
    ('1', 'aladdinsetting', '{"name":"salesUnitPriceDigitNum","value":"10"}'),
    ('1', 'aladdinsetting', '{"name":"salesUnitPriceDecimalPointNum","value":"0"}'),
    ('1', 'systemsetting', '{"id":"verNo","note":"1.3"}'),
    ('1', 'systemsetting', '{"id":"priceCalcType","note":"1"}'),
    ('1', 'systemsetting', '{"id":"serviceChargeCd","note":"FEE"}'),
    ('1', 'systemsetting', '{"id":"deliveryFeeItemCd","note":"DELIVERY"}'),
    ('1', 'systemsetting', '{"id":"webOrderCampaignItemCd","note":"CAMPAIGN"}'),
    ('1', 'systemsetting', '{"id":"postageFreeThreshold","note":"10000"}'),
    ('1', 'mesg', '{"id":"deliveryErrMes4","format":"この納品先は登録済みです"}'),
    ('1', 'mesg', '{"id":"calcTaxErrMes","format":"消費税を計算できない商品があります。"}'),
    ('1', 'mesg', '{"id":"commonErrMes11","format":"処理中にエラーが発生しました。"}');

-- validation: message texts of the validation messages (edit table mesg, key column id).
-- MessageUtil reads them as dto common.mesg.<id>.format and replaces {name} by the field name.
INSERT INTO entity_data (tenant_id, edit_table_cd, val) VALUES
    ('1', 'mesg', '{"id":"commonValidateError","format":"入力内容に誤りがあります。"}'),
    ('1', 'mesg', '{"id":"commonRequired","format":"{name}を入力してください。"}'),
    ('1', 'mesg', '{"id":"commonNumOnly","format":"{name}は半角数字で入力してください。"}'),
    ('1', 'mesg', '{"id":"commonZipFormat","format":"{name}は郵便番号の形式(例: 123-4567)で入力してください。"}'),
    ('1', 'mesg', '{"id":"commonPhoneNumberFormat","format":"{name}は電話番号の形式で入力してください。"}'),
    ('1', 'mesg', '{"id":"commonMailFormat","format":"{name}はメールアドレスの形式で入力してください。"}'),
    ('1', 'mesg', '{"id":"commonUrlPatternFormat","format":"{name}にURLで使えない文字が含まれています。"}'),
    ('1', 'mesg', '{"id":"commonVerNumberFormat","format":"{name}は数字とピリオドで入力してください。"}'),
    ('1', 'mesg', '{"id":"commonAlphaLowercaseNumUnderberFormat","format":"{name}は半角英小文字・数字・アンダーバーで入力してください。"}'),
    ('1', 'mesg', '{"id":"commonKanaOnlyFormat","format":"{name}はカタカナで入力してください。"}'),
    ('1', 'mesg', '{"id":"commonHalfKanaOnlyFormat","format":"{name}は半角文字で入力してください。"}'),
    ('1', 'mesg', '{"id":"commonListDataEmpty","format":"{name}は既に登録されています。"}'),
    ('1', 'mesg', '{"id":"commonListDataExist","format":"{name}に該当するデータがありません。"}'),
    ('1', 'mesg', '{"id":"commonExtension","format":"{name}のファイルの種類が正しくありません。"}'),
    ('1', 'mesg', '{"id":"commonPassChara","format":"{name}に使える文字の種類が正しくありません。"}'),
    ('1', 'mesg', '{"id":"commonSqlFileSelect","format":"{name}に該当するデータがありません。"}');

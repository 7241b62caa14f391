package jp.telnezo.photon.module.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.dao.DomaConfig;
import jp.telnezo.photon.doma.SqlSelectQueryFactory;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.model.SearchForm;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.MapUtil;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.SQLUtil;
import jp.telnezo.photon.util.StringUtil;
import jp.telnezo.photon.util.mail.MailUtil;
import jp.telnezo.photon.util.mail.SmtpMailSender;

import org.apache.commons.mail.EmailException;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.internal.jdbc.command.MapResultListHandler;
import org.seasar.doma.jdbc.command.SelectCommand;
import org.seasar.doma.jdbc.query.SqlSelectQuery;
import org.seasar.doma.jdbc.tx.TransactionManager;

/**
 * Sends the mails returned by a paged queue query. An optional after-row query records each row's
 * send result.
 */
public class SmtpSendFromMailQueueModule implements PhotonModule {

    /** 送信元SMTPホスト */
    @ModuleParam(required = true)
    private String smtpHost;

    /** 送信元SMTPポート番号 */
    @ModuleParam(required = true)
    private String smtpPort;

    /** 送信元SMTP接続ユーザー名 */
    @ModuleParam(required = false)
    private String smtpUserName;

    /** 送信元SMTP接続パスワード */
    @ModuleParam(required = false)
    private String smtpPassword;

    @ModuleParam(required = true)
    private SearchForm searchForm;

    /** SQL参照ディレクトリ */
    @ModuleParam(required = true)
    private String sqlFileDirPath;

    @ModuleParam(required = true)
    private String sqlFilePath;

    @ModuleParam(required = false)
    private String afterRowSqlFilePath;

    /** メールパラメータに追加する値 */
    @ModuleParam(required = false)
    private Map<String, Object> additionalMailParams;

    /** SQLクエリ1回の最大取得数 */
    @ModuleParam(required = true)
    private int queryLimit;

    protected final LogUtil logger = new LogUtil(SmtpSendFromMailQueueModule.class);

    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {

        // smtpPort must parse as an int. Otherwise NumberFormatException is thrown before any
        // query runs.
        int port = Integer.parseInt(getSmtpPort());
        SmtpMailSender sender = new SmtpMailSender(
                getSmtpHost(), port, getSmtpUserName(), getSmtpPassword());

        ModuleResult result = new ModuleResult();

        // メール一覧の検索
        SqlSelectQueryFactory selectFactory = SqlSelectQueryFactory.newInstance();
        SqlSelectQuery selectQuery = selectFactory.createSelectQueryFromFile(
                getSearchForm().getParamMap(), context.getDto(), getSqlFileDirPath(), getSqlFilePath());

        // 送信ログの更新
        SqlSelectQuery afterRowQuery = null;
        // With no afterRowSqlFilePath, afterRowQuery stays null and no send result is written
        // back.
        if (!"".equals(StringUtil.defaultString(getAfterRowSqlFilePath(), ""))) {
            afterRowQuery = selectFactory.createSelectQueryFromFile(
                    new HashMap<>(), context.getDto(), getSqlFileDirPath(), getAfterRowSqlFilePath());
        }

        // パラメータ情報
        Map<String, Object> additionalParams = createParamData(getAdditionalMailParams(), context.getDto());

        TransactionManager tm = DomaConfig.singleton().getTransactionManager();
        // cnt starts at -1 so the first page always runs. The loop ends only on an empty or null
        // page, so a short last page still costs one more query. Example: limit 50 with 120 rows
        // queries offsets 0, 50, 100 and 150.
        int cnt = -1;
        int limit = getQueryLimit();
        int offset = 0;

        while (cnt != 0) {
            // The same query object is reused for every page, so limit and offset are set again
            // and it is prepared again each time.
            selectQuery.addParameter("limit", Integer.class, limit);
            selectQuery.addParameter("offset", Integer.class, offset);
            selectQuery.prepare();

            List<Map<String, Object>> resultList = tm.required(() -> {
                SelectCommand<List<Map<String, Object>>> command = new SelectCommand<>(
                        selectQuery,
                        new MapResultListHandler(MapKeyNamingType.NONE));
                return command.execute();
            });

            SQLUtil.convertDbValues(resultList);
            if (resultList != null && !resultList.isEmpty()) {
                // メール配信
                Map<String, Object> updateFields = null;

                List<String> toAddressList = null;
                List<String> ccAddressList = null;
                List<String> bccAddressList = null;
                Map<String, Object> mailSetting = null;
                Map<String, Object> mailQueue = null;
                Map<String, Object> mailParams = null;
                String mailTitle = null;
                String mailContent = null;
                for (Map<String, Object> mailInfo : resultList) {
                    mailSetting = (Map<String, Object>)mailInfo.get("mail");
                    // Rows missing the mail setting, the queue data or any recipient are logged
                    // and skipped. Their status is not written back.
                    if (mailSetting == null) {
                        logger.error("メール設定が取得できませんでした: (guid)" + mailInfo.getOrDefault("guid", ""));
                        continue;
                    }

                    mailQueue = (Map<String, Object>)mailInfo.get("queue");
                    if (mailQueue == null) {
                        logger.error("メールキュー情報が取得できませんでした: (guid)" + mailInfo.getOrDefault("guid", ""));
                        continue;
                    }

                    // getOrDefault only substitutes when the key is absent. A key present with a
                    // null value still yields null, hence the null check.
                    toAddressList = (List<String>)mailInfo.getOrDefault("address_to", new ArrayList<>());
                    if (toAddressList == null || toAddressList.isEmpty()) {
                        logger.error("メール送信先が取得できませんでした: (queue_id)" + mailQueue.getOrDefault("queue_id", ""));
                        continue;
                    }

                    ccAddressList = (List<String>)mailInfo.getOrDefault("address_cc", new ArrayList<>());
                    bccAddressList = (List<String>)mailInfo.getOrDefault("address_bcc", new ArrayList<>());

                    mailParams = MapUtil.mergeMaps(
                            additionalParams,
                            (Map<String, Object>)mailInfo.getOrDefault("params", new HashMap<>()));
                    // The "タイトルなし" default applies only when the title key is absent.
                    mailTitle = MailUtil.processMailTemplate(
                            StringUtil.defaultString(mailSetting.getOrDefault("title", "タイトルなし"), ""),
                            mailParams);
                    mailContent = MailUtil.processMailTemplate(
                            StringUtil.defaultString(mailSetting.getOrDefault("text", ""), ""),
                            mailParams);

                    updateFields = new HashMap<>();
                    updateFields.put("queue_id", mailQueue.getOrDefault("queue_id", ""));
                    // This value is always replaced: "1" on success, "9" on EmailException. Any
                    // other exception propagates out of execute, and no update is made for this
                    // row.
                    updateFields.put("sended_flg", "0");

                    try {
                        sender.sendMail(
                                MailUtil.addressListToMap(toAddressList),
                                MailUtil.addressListToMap(ccAddressList),
                                MailUtil.addressListToMap(bccAddressList),
                                mailTitle,
                                mailContent,
                                StringUtil.defaultString(mailSetting.getOrDefault("charset", "UTF-8"), ""),
                                StringUtil.defaultString(mailSetting.getOrDefault("re_mail", ""), ""),
                                StringUtil.defaultString(mailSetting.getOrDefault("re_mail_name", ""), ""),
                                StringUtil.defaultString(mailSetting.getOrDefault("re_mail", ""), ""));
                        updateFields.put("sended_flg", "1");
                    } catch (EmailException e) {
                        logger.error("メール送信失敗", e);
                        updateFields.put("sended_flg", "9");
                    }
                    // Each row's result is written in its own tm.required call right after its
                    // send, not once per page.
                    updateAfterRow(afterRowQuery, context.getDto(), updateFields, tm);
                }

                cnt = resultList.size();
            } else {
                cnt = 0;
            }
            // Offset advances by the full limit no matter how many rows were skipped or failed.
            offset += limit;
        }
        // "success" is reported even when some sends failed or rows were skipped. Per-row outcomes
        // exist only in sended_flg.
        result.setResultCode("success");

        result.getReturnData().put("result_code", "success");

        return result;
    }

    /**
     * Each value in srcParams must be a Map holding "type" and "val"; anything else throws
     * ClassCastException. A missing type becomes the string "null". Insertion order follows
     * srcParams, and a null srcParams yields an empty map.
     */
    protected Map<String, Object> createParamData(Map<String, Object> srcParams, ActionDto dto) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (srcParams == null) {
            return params;
        }
        for (Map.Entry<String, Object> param : srcParams.entrySet()) {
            String type = String.valueOf(((Map<String, Object>)param.getValue()).get("type"));
            params.put(param.getKey(),
                    ParamUtil.getParamValueByType(type, ((Map<String, Object>)param.getValue()).get("val"), dto));
        }

        return params;
    }

    protected List<Map<String, Object>> updateAfterRow(
            SqlSelectQuery selectQuery,
            ActionDto dto,
            Map<String, Object> fields,
            TransactionManager tm) throws PhotonModuleException {
        // With no after-row query, nothing is executed and an empty list is returned.
        if (selectQuery == null) {
            return new ArrayList<>();
        }

        // The after-row SQL receives the DTO's tenantId and fields holding queue_id and
        // sended_flg.
        selectQuery.addParameter("tenantId", String.class, dto.getTenantId());
        selectQuery.addParameter("fields", Map.class, fields);

        selectQuery.prepare();
        return tm.required(() -> {
            SelectCommand<List<Map<String, Object>>> command = new SelectCommand<>(
                    selectQuery,
                    new MapResultListHandler(MapKeyNamingType.NONE));
            return command.execute();
        });
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getSmtpUserName() {
        return smtpUserName;
    }

    public void setSmtpUserName(String smtpUserName) {
        this.smtpUserName = smtpUserName;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public SearchForm getSearchForm() {
        return searchForm;
    }

    public void setSearchForm(SearchForm searchForm) {
        this.searchForm = searchForm;
    }

    public String getSqlFileDirPath() {
        return sqlFileDirPath;
    }

    public void setSqlFileDirPath(String sqlFileDirPath) {
        this.sqlFileDirPath = sqlFileDirPath;
    }

    public String getSqlFilePath() {
        return sqlFilePath;
    }

    public void setSqlFilePath(String sqlFilePath) {
        this.sqlFilePath = sqlFilePath;
    }

    public String getAfterRowSqlFilePath() {
        return afterRowSqlFilePath;
    }

    public void setAfterRowSqlFilePath(String afterRowSqlFilePath) {
        this.afterRowSqlFilePath = afterRowSqlFilePath;
    }

    public Map<String, Object> getAdditionalMailParams() {
        return additionalMailParams;
    }

    public void setAdditionalMailParams(Map<String, Object> additionalMailParams) {
        this.additionalMailParams = additionalMailParams;
    }

    public int getQueryLimit() {
        return queryLimit;
    }

    public void setQueryLimit(int queryLimit) {
        this.queryLimit = queryLimit;
    }
}

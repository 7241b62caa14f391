/*
 * Runs a job-execution batch: for each tenant it starts a fixed pool of JobThread workers, each
 * with a numeric thread id. Every five seconds a worker asks the "/job_schedule_by_thread" action
 * for the schedules assigned to its id. It dispatches each schedule to the app and URL pattern the
 * schedule names, passing its job_params plus schedule_id. When a dispatch fails, the worker sends
 * an error mail, sets the schedule's job status and rethrows, so the rest of that batch waits for
 * the next poll.
 */
package jp.telnezo.photon.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import jp.telnezo.photon.action.ActionDispatcher;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonFrameworkException;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.exception.PhotonPageNotFoundException;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.StringUtil;

public class JobService implements PhotonService {

    /** ロガー */
    protected static final LogUtil logger = new LogUtil(JobService.class);

    public static void main(String[] args) {
        JobService service = new JobService();
        service.execute();
    }

    @Override
    public void execute() {
        // テナントリスト取得
        List<Map<String, Object>> tenantList = this.getTenantList();
        String tenantId = null;
        for (Map<String, Object> tenant : tenantList) {
            // A tenant map without "tenant_id" falls back to "1", which is also the default given
            // to StringUtil.defaultString.
            tenantId = StringUtil.defaultString(tenant.getOrDefault("tenant_id", "1"), "1");
            logger.info(String.format("[JOB_SERVICE-%s] execute start", tenantId));
            // スレッドプール生成
            int threadNum = 1;
            // Pool size equals threadNum, so every submitted worker gets a thread; since workers
            // loop indefinitely, more submissions than threads would leave the extras unstarted.
            ExecutorService pool = Executors.newFixedThreadPool(threadNum);

            JobThread thread = null;
            // Worker ids run from 1 to threadNum; with threadNum at 1, each tenant gets a single
            // worker with id 1.
            for (int i = 1; i <= threadNum; i++) {
                // スレッド生成
                thread = new JobThread(i, tenantId);
                // スレッド実行
                pool.submit(thread);
            }
            // Logged right after submission; the workers keep polling after execute moves on.
            logger.info(String.format("[JOB_SERVICE-%s] execute end", tenantId));
        }
    }

    private static class JobThread implements Runnable {

        /** 実行スレッドID */
        private int threadId;
        private String tenantId;

        public JobThread(int threadId, String tenantId) {
            this.threadId = threadId;
            this.tenantId = tenantId;
        }

        @Override
        public void run() {
            logger.info(String.format("[JOB_SERVICE-%s][thread-%d] run start", this.tenantId, this.threadId));

            ActionDispatcher dispatcher = ActionDispatcher.getInstance();

            ActionDto dto = null;
            // ５秒間隔でスレッド担当のスケジュールを取得して実行
            while (true) {
                try {
                    // The sleep comes first; an interrupt or any other exception in a pass is
                    // logged by the catch below and polling resumes.
                    Thread.sleep(5000);

                    // 処理対象のジョブスケジュールを取得する。
                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("thread_id", new String[] {
                        String.valueOf(this.threadId)
                    });
                    // The worker's own id is sent as thread_id, so the action decides which
                    // schedules this worker receives.
                    dto = dispatcher.dispatch(tenantId, "batch", "/job_schedule_by_thread", null, parameters, null, null);
                    // Each row supplies schedule_id, job_id, app_id, url_pattern and a job_params
                    // map.
                    List<Map<String, Object>> jobScheduleList = (List<Map<String, Object>>)dto.get("job_schedule.list");
                    // Skips straight to the next poll; the loop below would also do nothing for an
                    // empty list.
                    if (jobScheduleList.size() == 0) {
                        continue;
                    }
                    // ジョブ実行処理
                    for (Map<String, Object> jobSchedule : jobScheduleList) {
                        this.processJobSchedule(dispatcher, jobSchedule);
                    }
                }
                catch (Exception e) {
                    logger.error(String.format("[JOB_SERVICE-%s][thread-%d] %s", this.tenantId, this.threadId, e), e);
                }
            }
        }

        protected void processJobSchedule(ActionDispatcher dispatcher, Map<String, Object> jobSchedule) throws PhotonFrameworkException, PhotonModuleException, PhotonPageNotFoundException {
            String scheduleId = String.valueOf(jobSchedule.get("schedule_id"));
            String jobId = String.valueOf(jobSchedule.get("job_id"));
            String appId = String.valueOf(jobSchedule.get("app_id"));
            String urlPattern = String.valueOf(jobSchedule.get("url_pattern"));

            Map<String, Object> actionParams = (Map<String, Object>)jobSchedule.get("job_params");

            logger.info(String.format("[JOB_SERVICE-%s][thread-%d][%s] process start", this.tenantId, this.threadId, scheduleId));

            // Each job_params value becomes a one-element String array via String.valueOf, so a
            // null value is sent as "null"; schedule_id is added afterwards and overwrites any
            // job_params entry of the same name.
            Map<String, Object> parameters = actionParams.entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey(), entry -> new String[] {
                String.valueOf(entry.getValue())
            }));
            parameters.put("schedule_id", new String[] {
                scheduleId
            });

            try {
                // The target app and URL come from the schedule row, not from fixed values.
                dispatcher.dispatch(tenantId, appId, urlPattern, null, parameters, null, null);
            }
            catch (Exception e) {
                // The mail is sent before the status update, and each swallows its own failure, so
                // the status still changes when mailing fails. The original exception is then
                // rethrown to the catch in run, which logs it and abandons the remaining schedules
                // of this poll.
                this.sendErrorMail(this.tenantId, jobId, scheduleId, e);
                this.setErrorStatus(this.tenantId, jobId, scheduleId);
                throw e;
            }
            // 処理完了ログ出力
            logger.info(String.format("[JOB_SERVICE-%s][thread-%d][%s] process end", this.tenantId, this.threadId, scheduleId));
        }

        protected void sendErrorMail(String tenantId, String jobId, String scheduleId, Exception ex) {
            Map<String, Object> initParameters = new HashMap<>();
            Map<String, Object> parameters = new HashMap<>();
            // The failed dispatch's message is passed as error_msg; initParameters is an empty map
            // here, while processJobSchedule passes null.
            parameters.put("error_msg", new String[]{ex.getMessage()});
            parameters.put("job_id", new String[]{jobId});
            parameters.put("schedule_id", new String[]{scheduleId});
            ActionDispatcher dispatcher = ActionDispatcher.getInstance();
            try {
                dispatcher.dispatch(tenantId, "batch", "/send_job_error_mail", initParameters, parameters, null, null);
            }
            catch (Exception e) {
                logger.error("システムエラーメール送信エラー", e);
            }
        }

        protected void setErrorStatus(String tenantId, String jobId, String scheduleId) {
            Map<String, Object> initParameters = new HashMap<>();
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("job_id", new String[]{jobId});
            parameters.put("schedule_id", new String[]{scheduleId});
            // "9" is the job_stat value this code writes when a schedule's dispatch fails.
            parameters.put("job_stat", new String[] {"9"});
            ActionDispatcher dispatcher = ActionDispatcher.getInstance();
            try {
                dispatcher.dispatch(tenantId, "batch", "/update_job_status", initParameters, parameters, null, null);
            }
            catch (Exception e) {
                logger.error("エラー終了ステータス更新エラー", e);
            }
        }
    }
}

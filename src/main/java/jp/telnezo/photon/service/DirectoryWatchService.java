/*
 * Runs a file-watching batch: for each tenant it loads watch settings through ActionDispatcher and
 * starts one looping task per setting on a cached thread pool. Each task polls its directory every
 * five seconds and matches each regular file against the setting's regex keys. A matched file is
 * moved into a "work" subdirectory, and a job-registration action is dispatched with the file
 * location, job id and setting id. If registration throws, the file is moved back so a later pass
 * picks it up again. Tenants and tasks share only the ActionDispatcher singleton and the static
 * logger.
 */
package jp.telnezo.photon.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jp.telnezo.photon.action.ActionDispatcher;
import jp.telnezo.photon.dto.ActionDto;
import jp.telnezo.photon.exception.PhotonFrameworkException;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.exception.PhotonPageNotFoundException;
import jp.telnezo.photon.util.LogUtil;
import jp.telnezo.photon.util.StringUtil;

public class DirectoryWatchService implements PhotonService {

    /** ロガー */
    protected static final LogUtil logger = new LogUtil(DirectoryWatchService.class);

    /**
     * Standalone entry point; execute returns once each tenant's tasks are submitted, while the
     * non-daemon pool threads keep polling.
     */
    public static void main(String[] args) {
        DirectoryWatchService service = new DirectoryWatchService();
        service.execute();
    }

    @Override
    public void execute() {
        // テナントリスト取得
        List<Map<String, Object>> tenantList = this.getTenantList();
        String tenantId = null;
        for (Map<String, Object> tenant : tenantList) {
            // A tenant map without "tenant_id" falls back to "1", and "1" is also passed as the
            // default to StringUtil.defaultString.
            tenantId = StringUtil.defaultString(tenant.getOrDefault("tenant_id", "1"), "1");
            // Failures are caught per tenant, so one tenant whose settings cannot be loaded does
            // not stop the others.
            try {
                executeByTenantId(tenantId);
            }
            catch (PhotonFrameworkException e) {
                logger.error(String.format("[DIR_WATCH_SERVICE-%s] %s", tenantId, e));
            }
            catch (PhotonModuleException e) {
                logger.error(String.format("[DIR_WATCH_SERVICE-%s] %s", tenantId, e));
            }
            catch (PhotonPageNotFoundException e) {
                logger.error(String.format("[DIR_WATCH_SERVICE-%s] %s", tenantId, e));
            }
        }
    }

    /**
     * テナント毎に実行される処理
     *
     * @param tenantId テナントID
     * @throws PhotonFrameworkException
     * @throws PhotonModuleException
     * @throws PhotonPageNotFoundException
     */
    public void executeByTenantId(String tenantId) throws PhotonFrameworkException, PhotonModuleException, PhotonPageNotFoundException {
        logger.info(String.format("[DIR_WATCH_SERVICE-%s] execute start", tenantId));

        ActionDispatcher dispatcher = ActionDispatcher.getInstance();

        // ファイル監視簿設定一覧取得
        Map<String, Object> parameters = new HashMap<>();
        // The "/watch_setting_list" batch action puts the setting rows under "watch_setting.list"
        // in the returned DTO; each row supplies setting_id, dir_path and a job_params map from
        // regex text to job id.
        ActionDto dto = dispatcher.dispatch(tenantId, "batch", "/watch_setting_list", null, parameters, null, null);

        List<Map<String, Object>> settingList = (List<Map<String, Object>>)dto.get("watch_setting.list");

        // スレッドプール生成
        ExecutorService pool = Executors.newCachedThreadPool();

        WatchThread thread = null;
        for (Map<String, Object> setting : settingList) {
            // スレッド生成
            thread = new WatchThread(tenantId);
            thread.setWatchSetting(setting);
            // スレッド実行
            pool.submit(thread);
        }
        // Logged right after submission; the watch tasks are still running at this point.
        logger.info(String.format("[DIR_WATCH_SERVICE-%s] execute end", tenantId));
    }

    /**
     * Holds one watch setting and polls its directory; setWatchSetting must be called before the
     * task runs, otherwise run returns at once.
     */
    private static class WatchThread implements Runnable {

        /** ファイル監視設定 */
        private Map<String, Object> watchSetting;

        private String tenantId;

        /**
         * Name of the subdirectory, created inside the watched directory, that holds files while
         * their jobs are registered.
         */
        public static final String WORK_DIR_PATH = "work";

        public WatchThread(String tenantId) {
            this.tenantId = tenantId;
        }

        @Override
        public void run() {
            Map<String, Object> setting = this.getWatchSetting();
            if (setting== null) {
                return;
            }
            String settingId = String.valueOf(setting.get("setting_id"));
            // 監視対象ディレクトリパス取得
            String dirPath = String.valueOf(setting.get("dir_path"));

            // 監視ファイルパターンListを取得。正規表現文字列の降順にソートさせる
            Map<Pattern, String> jobParams = this.convertFilePatternJobMap((Map<String, Object>)setting.get("job_params"));
            // processFiles uses the first pattern in this list that matches, so the order decides
            // which job wins; for keys "abc" and "ab.*", '.' sorts below 'c', so the reversed
            // order tries "abc" first.
            List<Pattern> filePatternList = jobParams.entrySet().stream().map(entry -> entry.getKey()).sorted(Comparator.comparing(Pattern::toString).reversed()).collect(Collectors.toList());

            DirectoryWatchService.logger.info(String.format("[DIR_WATCH_SERVICE-%s][%s] run start", this.tenantId, settingId));

            // ディレクトリオブジェクトを作成
            File dir = new File(dirPath);
            // A missing directory ends this setting's task; it is not rechecked on later passes.
            if (!dir.exists()) {
                DirectoryWatchService.logger.error(String.format("[DIR_WATCH_SERVICE-%s][%s] dir_path:%s not found", this.tenantId, settingId, dirPath));
                return;
            }
            // workディレクトリの作成
            File workDir = dir.toPath().resolve(WORK_DIR_PATH).toFile();
            if (!workDir.exists()) {
                // mkdir creates a single level, which is enough here because the parent directory
                // was just confirmed to exist.
                boolean result = workDir.mkdir();
                if (!result) {
                    DirectoryWatchService.logger.error(String.format("[DIR_WATCH_SERVICE-%s][%s] work dir creation error: %s", this.tenantId, settingId, workDir.getAbsolutePath()));
                    return;
                }
            }

            // ５秒間隔で毎回処理
            while (true) {
                try {
                    // The sleep comes first, so the first scan happens five seconds after start.
                    Thread.sleep(5000);

                    this.processFiles(filePatternList, dir, settingId, jobParams, workDir);
                }
                catch (Exception e) {
                    // Any exception from a pass, including an interrupt during sleep, is logged
                    // and the loop goes on to the next pass.
                    DirectoryWatchService.logger.error(String.format("[DIR_WATCH_SERVICE-%s][%s] %s", this.tenantId, settingId, e), e);
                }
            }
        }
        
        /**
         * Scans one directory listing per call; each file is handled by at most one pattern, and
         * files that no pattern matches stay where they are.
         */
        protected void processFiles(List<Pattern> filePatternList, File dir, String settingId, Map<Pattern, String> jobParams, File workDir) throws PhotonFrameworkException, PhotonModuleException, PhotonPageNotFoundException {
            ActionDispatcher dispatcher = ActionDispatcher.getInstance();

            Matcher match = null;
            File movedFile = null;
            // listFiles returns null when the path cannot be listed as a directory; the resulting
            // NullPointerException reaches the catch in run and is logged.
            fileLoop:
            for (File file : dir.listFiles()) {
                // ファイルのみ処理対象
                if (file.isFile()) {
                    // マッチするpatternを検索
                    for (Pattern pattern : filePatternList) {
                        // マッチ判定
                        match = pattern.matcher(file.toString());
                        // find() searches the whole path string from listFiles, not only the name,
                        // and may match anywhere in it: "csv" matches "/in/a.csv", but "^a" does
                        // not, because the string begins with the directory path.
                        if (match.find()) {
                            DirectoryWatchService.logger.info(String.format("[DIR_WATCH_SERVICE-%s][%s] file:%s", this.tenantId, settingId, file));

                            // matchするパターンが見つかったらパターンに対応するジョブを取り出して実行する。
                            if (jobParams.containsKey(pattern)) {
                                // A failed move into the work directory is caught by the
                                // IOException handler below, logged, and the scan continues with
                                // the next file.
                                try {
                                    // ファイルワークディレクトリに移動
                                    movedFile = this.moveFileToWorkDir(file, workDir);
                                    try {
                                        // The moved file is passed, so the registered job receives
                                        // the work directory as its file_dir.
                                        this.processFile(dispatcher, movedFile, jobParams.get(pattern));
                                    }
                                    catch (Exception e) {
                                        // 登録できなかったファイルは監視ディレクトリに戻し、次回再処理する
                                        DirectoryWatchService.logger.error(String.format("[DIR_WATCH_SERVICE-%s][%s] job registration error:%s %s", this.tenantId, settingId, file.getName(), e), e);
                                        // Moving back reuses moveFileToWorkDir with the watched
                                        // directory as target, replacing any same-named file that
                                        // has arrived meanwhile; if this move fails, the outer
                                        // IOException handler logs it.
                                        this.moveFileToWorkDir(movedFile, dir);
                                    }
                                }
                                catch (IOException e) {
                                    DirectoryWatchService.logger.error(String.format("[DIR_WATCH_SERVICE-%s][%s] work dir move error:%s", this.tenantId, settingId, file.getName()));
                                }
                            }

                            // 次のファイルへ
                            continue fileLoop;
                        }
                    }
                }
            }
        }

        /**
         * ファイルを指定ディレクトリへ移動する
         *
         * @param file
         * @param newDir
         * @return
         * @throws IOException
         */
        protected File moveFileToWorkDir(File file, File newDir) throws IOException {
            // REPLACE_EXISTING overwrites a same-named file already in the target directory
            // instead of failing.
            Path newPath = Files.move(file.toPath(), newDir.toPath().resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
            return newPath.toFile();
        }

        /**
         * 監視ファイルの処理
         *
         * @param dispatcher
         * @param file
         * @param jobId
         */
        protected void processFile(ActionDispatcher dispatcher, File file, String jobId) throws PhotonFrameworkException, PhotonModuleException, PhotonPageNotFoundException {
            // settingId is read again from the stored setting rather than passed in; all four
            // values go out as one-element String arrays.
            Map<String, Object> setting = this.getWatchSetting();
            String settingId = String.valueOf(setting.get("setting_id"));

            Map<String, Object> parameters = new HashMap<>();
            // file_dir is the absolute path of the file's parent, which is the work directory when
            // called from processFiles.
            parameters.put("file_dir", new String[] {
                file.getParentFile().getAbsolutePath()
            });
            parameters.put("file_path", new String[] {
                file.getName()
            });
            parameters.put("job_id", new String[] {
                jobId
            });
            parameters.put("setting_id", new String[] {
                settingId
            });

            // ファイルの登録
            dispatcher.dispatch(tenantId, "batch", "/add_csv_import_job_schedule", null, parameters, null, null);
        }

        /**
         * file_pattern_job_map Mapのファイルパターン正規表現をPatternにコンバートする。
         *
         * @param patternJobMap
         * @return
         */
        protected Map<Pattern, String> convertFilePatternJobMap(Map<String, Object> patternJobMap) {
            Map<Pattern, String> newMap = new HashMap<Pattern, String>();
            for (Map.Entry<String, Object> entry : patternJobMap.entrySet()) {
                // Each key is compiled as a regex and each value stringified as the job id, so a
                // null value becomes "null"; an invalid regex throws here, inside run but before
                // its retry loop, which ends that setting's task.
                newMap.put(Pattern.compile(entry.getKey()), String.valueOf(entry.getValue()));
            }
            return newMap;
        }

        public Map<String, Object> getWatchSetting() {
            return this.watchSetting;
        }

        public void setWatchSetting(Map<String, Object> watchSetting) {
            this.watchSetting = watchSetting;
        }
    }
}

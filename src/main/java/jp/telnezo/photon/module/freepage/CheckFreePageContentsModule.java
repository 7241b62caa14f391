/*
 * Reconciles stored free page records with the content paths currently found, which arrive split
 * into single-page and embedded lists. Each record is matched against the list for its
 * contents_flg. A match is removed from that list, and a miss queues the record's free_page_id for
 * deletion. The paths left afterwards have no record and become insert entries, so the matching
 * loop must run before the insert loops. Both input lists are changed in place.
 */
package jp.telnezo.photon.module.freepage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.exception.PhotonModuleException;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;
import jp.telnezo.photon.util.DateUtil;
import jp.telnezo.photon.util.JsonUtil;

@ModuleVersion("1.0.0")
public class CheckFreePageContentsModule implements PhotonModule {

    @ModuleParam(required = false)
    private List<Map<String, Object>> freePageList;

    @ModuleParam(required = false)
    private List<String> singleList;

    @ModuleParam(required = false)
    private List<String> embedList;

    private final String CONTENTS_FLG_SINGLE = "0";
    private final String CONTENTS_FLG_EMBED = "1";

    private final String DEFAULT_DISP_FLG = "0";
    private final String DEFAULT_OPEN_FLG = "0";

    @Override
    public ModuleResult execute(ModuleContext context) throws PhotonModuleException {
        List<Object> insertFreePageList = new ArrayList<>();
        List<Object> deleteFreePageList = new ArrayList<>();

        // DBにあるフリーページの利用ファイルと同じかチェック
        for (Map<String, Object> freePage : freePageList != null ? freePageList : new ArrayList<Map<String, Object>>()) {
            // contents_flg must be the String "0" or "1" to match; a numeric 0, or any other flag,
            // leaves the record neither kept nor deleted.
            if (CONTENTS_FLG_SINGLE.equals(freePage.get("contents_flg"))) {
                if (singleList != null && singleList.contains(freePage.get("contents_path"))) {
                    // DBにあるファイルと関連ファイルの要素を比較して削除
                    singleList.remove(freePage.get("contents_path"));
                } else {
                    // DBにあるファイルの要素を削除
                    deleteFreePageList.add(makeDeleteParam(freePage));
                }
            } else if (CONTENTS_FLG_EMBED.equals(freePage.get("contents_flg"))) {
                if (embedList != null && embedList.contains(freePage.get("contents_path"))) {
                    // 関連ファイルの要素を削除
                    embedList.remove(freePage.get("contents_path"));
                } else {
                    // DBにあるファイルの要素を削除
                    deleteFreePageList.add(makeDeleteParam(freePage));
                }
            }
        }

        // 関連ファイルにあってDBにないものは利用可能ファイルへ追加
        if (singleList != null) {
            for (String contentsPath : singleList) {
                insertFreePageList.add(makeInsertParam(contentsPath, CONTENTS_FLG_SINGLE));
            }
        }
        if (embedList != null) {
            for (String contentsPath : embedList) {
                insertFreePageList.add(makeInsertParam(contentsPath, CONTENTS_FLG_EMBED));
            }
        }

        // 更新対象リストを設定
        ModuleResult result = new ModuleResult();
        // Inserts are returned as the List.toString of the JSON strings, e.g. "[{...}, {...}]", or
        // null when there are none; deletes as a possibly empty list of id strings.
        result.getReturnData().put("insertFreePageList", insertFreePageList.size() > 0 ? insertFreePageList.toString() : null);
        result.getReturnData().put("deleteFreePageList", deleteFreePageList);
        return result;
    }

    private String makeDeleteParam(Map<String, Object> freePage) {
        return freePage.get("free_page_id").toString();
    }

    private String makeInsertParam(String contentsPath, String contentsFlg) {
        // The id is the String.hashCode of path, flag and a DateUtil timestamp string, so it is an
        // int that changes with the time of the call.
        String key = contentsPath + contentsFlg + DateUtil.getYYYYMMDDHHMIMS();
        Map<String, Object> freePage = new HashMap<>();
        freePage.put("free_page_id", key.hashCode());
        // New records start with disp_flg and open_div set to "0".
        freePage.put("disp_flg", DEFAULT_DISP_FLG);
        freePage.put("open_div", DEFAULT_OPEN_FLG);
        freePage.put("contents_flg", contentsFlg);
        freePage.put("contents_path", contentsPath);
        return JsonUtil.mapToJson(freePage);
    }

    public List<Map<String, Object>> getFreePageList() {
        return freePageList;
    }

    public void setFreePageList(List<Map<String, Object>> freePageList) {
        this.freePageList = freePageList;
    }

    public List<String> getSingleList() {
        return singleList;
    }

    public void setSingleList(List<String> singleList) {
        this.singleList = singleList;
    }

    public List<String> getEmbedList() {
        return embedList;
    }

    public void setEmbedList(List<String> embedList) {
        this.embedList = embedList;
    }
}

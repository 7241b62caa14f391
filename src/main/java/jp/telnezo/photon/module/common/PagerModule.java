/*
 * Builds pager data for the current page: a window of page numbers around it, the maximum page,
 * and the 1-based numbers of the first and last items shown. getMaxPage feeds both the window and
 * the returned maxPage. Each helper works only from the three int arguments it is given.
 */
package jp.telnezo.photon.module.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;

/**
 * ページャー作成用<br>
 *
 *
 */

@ModuleVersion("1.0.0")
public class PagerModule implements PhotonModule {

    /**
     * 1-based current page; the defaults give page 1, no items and 20 items per page.
     */
    @ModuleParam(required = false)
    private int page = 1;

    @ModuleParam(required = false)
    private int totalCount = 0;

    @ModuleParam(required = false)
    private int pageMaxCount = 20;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getPageMaxCount() {
        return pageMaxCount;
    }

    public void setPageMaxCount(int pageMaxCount) {
        this.pageMaxCount = pageMaxCount;
    }

    @Override
    public ModuleResult execute(ModuleContext context) {

        List<String> pageList = getPageList(page, totalCount, pageMaxCount);
        ModuleResult result = new ModuleResult();
        result.getReturnData().put("page_list", pageList);
        result.getReturnData().put("page", page);
        result.getReturnData().put("totalCount", totalCount);
        result.getReturnData().put("pageMaxCount", pageMaxCount);
        result.getReturnData().put("maxPage", getMaxPage(totalCount, pageMaxCount));

        Map<String, Integer> pageInfo = getPageStartEndInfo(page, totalCount, pageMaxCount);
        result.getReturnData().put("page_start_no", pageInfo.get("start"));
        result.getReturnData().put("page_end_no", pageInfo.get("end"));

        return result;
    }

    /**
     * ページリスト取得
     * 
     * @param page
     * @param totalCount
     * @param pageMaxCount
     * @return ページリスト
     */
    protected List<String> getPageList(int page, int totalCount, int pageMaxCount) {
        // The window spans up to four pages before the current one and endNo pages after it, ten
        // pages in all when enough pages exist.
        List<String> list = new ArrayList<String>();

        int endNo = 5;

        int start = 1;
        int end = 0;

        // Near the start, the pages that cannot go before are added after: page 2 gives endNo 5 +
        // (1 - (2 - 4)) = 8, so with 10 pages the list runs from 1 to 10.
        if ((page - 4) > 0) {
            start = page - 4;
        } else {
            endNo = endNo + (1 - (page - 4));
        }

        int maxPage = getMaxPage(totalCount, pageMaxCount);

        // Near the end the window is shifted back: page 28 of 30 starts at 24, end becomes 30 and
        // start moves to 24 - (28 + 5 - 30) = 21, giving 21 to 30, never below 1. With no items
        // maxPage is 0 and the list is empty.
        if ((page + endNo) >= maxPage) {
            end = (int) Math.ceil(maxPage);
            start = (start - (page + endNo - maxPage)) <= 0 ? 1
                    : start - (page + endNo - maxPage);
        } else {
            end = page + endNo;
        }
        for (int i = start; i <= end; i++) {
            list.add(Integer.toString(i));
        }

        return list;
    }

    /**
     * スタート・エンドNO取得
     * 
     * @param page
     * @param totalCount
     * @param pageMaxCount
     * @return スタート・エンドNO
     */
    protected Map<String, Integer> getPageStartEndInfo(int page, int totalCount, int pageMaxCount) {
        Map<String, Integer> pageInfo = new HashMap<String, Integer>();

        // On page 1 the range starts at 1, or 0 when there are no items, and ends at the page size
        // or the total, whichever is smaller.
        if (totalCount == 0) {
            pageInfo.put("start", 0);
        } else {
            pageInfo.put("start", 1);
        }
        pageInfo.put("end", Math.min(pageMaxCount, totalCount));

        if (page > 1) {
            // Later pages override both ends: page 3 with 20 per page and 45 items gives 41 to 45.
            pageInfo.put("start", pageMaxCount * (page - 1) + 1);
            pageInfo.put("end", Math.min(totalCount, pageMaxCount * page));
        }

        return pageInfo;
    }

    /**
     * 最大ページ取得
     * 
     * @param totalCount
     * @param pageMaxCount
     * @return 最大ページ
     */
    protected int getMaxPage(int totalCount, int pageMaxCount) {
        // Divides in double and rounds up, so 45 items at 20 per page give 3 pages.
        return (int) Math.ceil(totalCount / (double) pageMaxCount);
    }

}

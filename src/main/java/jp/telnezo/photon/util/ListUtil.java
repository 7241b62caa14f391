package jp.telnezo.photon.util;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Listに関するユーティリティクラス.
 */
public class ListUtil {

    /**
     * start から end まで(end を含む)の整数のリストを返します.
     * @param start 開始値
     * @param end 終了値
     * @return 整数のリスト(start > end なら空)
     */
    public static List<Integer> rangeClosed(int start, int end) {
        return IntStream.rangeClosed(start, end).boxed().collect(Collectors.toList());
    }
}

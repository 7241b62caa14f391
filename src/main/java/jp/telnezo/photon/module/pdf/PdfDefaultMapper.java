package jp.telnezo.photon.module.pdf;

import java.util.List;
import java.util.Map;

import jp.telnezo.photon.model.User;

/**
 * Builds DAO parameter rows for PDF output, either from the user alone or from a data map plus the
 * user.
 */
public interface PdfDefaultMapper {
	/**
	 *  ユーザー情報に対して、マッピングによって、DAOに渡すパラメータを作成する
	 * @param user ユーザー情報
	 * @param options オプション設定
	 * @return daoへと連携するパラメータ
	 * @throws Exception
	 */
	List<Map<String,Object>> setupData(User user, Map<String,Object> options) throws Exception ;
	
	/**
	 *  データに対して、マッピングによって、DAOに渡すパラメータを作成する
	 * @param dataMap データ
	 * @param user ユーザー情報
	 * @param options オプション設定
	 * @return daoへと連携するパラメータ
	 * @throws Exception
	 */
	List<Map<String,Object>> setupData(Map<String,Object> dataMap, User user, Map<String,Object> options) throws Exception ;

}

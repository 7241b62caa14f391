/*
 * Turns mail address settings into ordered address maps and fills mail templates with data. Both
 * address overloads collect address strings and pass them to addressListToMap. processMailTemplate
 * first expands every {%NAME%}…{/%NAME%} loop block once per row in the list under NAME, then
 * hands the text to processMailTemplateReplaceSection. That method keeps or drops each
 * {#COND#}…{/#COND#} section and then swaps each {{key}} tag for its formatted value, so section
 * handling must run before tag replacement.
 */
package jp.telnezo.photon.util.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.util.ParamUtil;
import jp.telnezo.photon.util.StringFormatUtil;
import jp.telnezo.photon.util.StringUtil;

/**
 * 
 * メール用のフォーマット変換を提供します。
 * メールアドレスをMapに変換します。
 * メール本文をテンプレートに従って変換します。
 *
 */
public class MailUtil {
	
	/**
	 * DTOからメールアドレスを取得
	 * @param addressMap DTO設定のアドレスMap key：name,val：項目名
	 * @param context 環境情報
	 * @return アドレスのMap
	 */
	public static Map<String,String> getAddressFormat(Map<String,Object> addressMap, ModuleContext context){
		// A null or empty setting gives an empty map, not null, so callers can always iterate the
		// result.
		if (addressMap == null || addressMap.size() == 0) {
			return new HashMap<String,String>();
		}
		
		// IN DTOのデータを取得
		List<String> addressList = new ArrayList<String>();
		for (Map.Entry<String, Object> param : addressMap.entrySet()) {
			// Each entry value must itself be a map with "type" and "val" keys, and ParamUtil
			// resolves the address from the context's DTO.
			Map content = (Map)param.getValue();
			String address =  StringUtil.defaultString(ParamUtil.getParamValueByType(
					String.valueOf(content.get("type")),
					content.get("val"),
					context.getDto()));
			if (address != null) {
				addressList.add(address);
			}
		}
		// Entry order is kept only if the given map keeps it, because the list is built in
		// iteration order.
		return addressListToMap(addressList);
	}
	
	/**
	 * Mapに格納されたアドレスを出力Mapに変換
	 * @param addressMap アドレスMap val：アドレス
	 * @return アドレスのMap
	 */
	public static Map<String,String> getAddressFormat(Map<String,Object> addressMap){
		if (addressMap == null || addressMap.size() == 0) {
			return new HashMap<String,String>();
		}
		
		// Mapの値を取得
		List<String> addressList = new ArrayList<String>();
		for (Map.Entry<String, Object> param : addressMap.entrySet()) {
			String address =  StringUtil.defaultString(param.getValue());
			if (address != null) {
				addressList.add(address);
			}
		}
		return addressListToMap(addressList);
	}
	
	/**
	 * メールアドレスのリストをMapに変換
	 * @param addressList メールアドレスのリスト
	 * @return Map
	 */
	public static Map<String,String> addressListToMap(List<String> addressList) {
		// A LinkedHashMap keeps the addresses in list order; a repeated address collapses into one
		// key.
		Map<String,String> addressMap = new LinkedHashMap<String,String>();
		
		if (addressList == null || addressList.size() == 0) {
			return addressMap;
		}
		// アドレス整形
		for (String address : addressList) {
			// Only the keys carry data, and every value is null.
			addressMap.put(address, null);
		}
		
		return addressMap;
	}
	
	/**
	 * メール本文を整形
	 * @param template テンプレート本文
	 * @param dataMap 埋め込みデータ
	 * @return 整形後のメール本文
	 */
	public static String processMailTemplate(String template, Map<String, Object> dataMap) {
		return processMailTemplate(template, dataMap, new HashMap<String, String>());
	}
	
	/**
	 * メール本文を整形
	 * @param template テンプレート本文
	 * @param dataMap 埋め込みデータ
	 * @param formatMap 整形用のリスト
	 * @return 整形後のメール本文
	 */
	public static String processMailTemplate(String template, Map<String, Object> dataMap, Map<String, String> formatMap) {
		 
		// テキストの結果
        String result = new String(template);
        
        // ループ処理 {%NAME%}内容{/%NAME%} Pattern
        Pattern loopPattern = Pattern.compile("\\{%(.+?)%\\}.*?\\{/%\\1%\\}", Pattern.MULTILINE|Pattern.DOTALL);
        // Group 2 captures the block body so that replaceFirst("$2") can strip the markers.
        Pattern loopReplacePattern = Pattern.compile("\\{%(.+?)%\\}(.*?)\\{/%\\1%\\}", Pattern.MULTILINE|Pattern.DOTALL);
        Matcher loopMatch = loopPattern.matcher(template);
        // The matcher scans the original template, so a loop block is found only if its markers
        // are written in the template itself.
        while(loopMatch.find()) {
        	
        	// ループの名前、全体
        	String loopName = loopMatch.group(1);
        	String loopText = loopMatch.group();
        	String changedLoopText = loopMatch.group();
        	
        	Map<String, Object> inputMap = new HashMap<String, Object>();
        	
        	// 中のテキストを数を増やして繰り返す
        	List<Map<String, Object>> loopDataList = (List<Map<String, Object>>)dataMap.getOrDefault(loopName, new ArrayList<Map<String, Object>>());
        	// With an empty or absent list, changedLoopText stays equal to loopText and the later
        	// replace removes the block.
        	for (Map<String, Object> detail:loopDataList) {
        		// 該当部分の変更情報を取得
        		for (Map.Entry<String, Object> dataMapObject:dataMap.entrySet()) {
        			// A key such as "items.price" whose value is "price" maps to the row's "price"
        			// entry, or "" if the row lacks it; all other keys are copied unchanged.
        			if (dataMapObject.getKey().startsWith(loopName + ".")) {
        				inputMap.put(dataMapObject.getKey(), detail.getOrDefault(dataMapObject.getValue(), ""));
        			} else {
        				inputMap.put(dataMapObject.getKey(), dataMapObject.getValue());
        			}
        		}
        		
        		// The accumulated text is processed as a whole, but rows filled earlier have no
        		// tags left, so only the trailing copy of the raw block takes this row's data.
        		String tmpLoopText = processMailTemplateReplaceSection(changedLoopText, inputMap, formatMap);
        		
        		// replaceFirst strips the first marker pair still present, which is the raw block
        		// at the end.
        		changedLoopText = loopReplacePattern.matcher(tmpLoopText).replaceFirst("$2");
        		
        		// A fresh raw block is appended for the next row; with rows A and B the text
        		// becomes filledA + raw, then filledA + filledB + raw.
        		changedLoopText = changedLoopText + loopText;
        	}
        	// This removes the one raw block left after the last row.
        	changedLoopText = changedLoopText.replace(loopText, "");
        	
        	// Every identical copy of the block in the result gets the same expansion.
        	result = result.replace(loopText, changedLoopText);
        }
        
        //データを入力
        result = processMailTemplateReplaceSection(result, dataMap, formatMap);
        
        return result;
	}
	
	/**
	 * データ入力、{{ }} のタグを値へ変換
	 * 
	 * @param template
	 * @param dataMap
	 * @param formatMap
	 * @return 入力後テンプレート
	 */
	public static String processMailTemplateReplaceSection(String template, Map<String, Object> dataMap, Map<String, String> formatMap) {
		String result = new String(template);
		
		// 標記法： {#COND#}内容{/#COND#} 内容中のタグは {{COND.xxx}}
        // セクション # Pattern
		Pattern sectionPattern = Pattern.compile("\\{#(.+?)#\\}.*?\\{/#\\1#\\}", Pattern.MULTILINE|Pattern.DOTALL);
        Pattern sectionReplacePattern = Pattern.compile("\\{#(.+?)#\\}(.*?)\\{/#\\1#\\}", Pattern.MULTILINE|Pattern.DOTALL);
        
        
		boolean hasMatch = false;
		do {
	        Pattern sectionInnerTagPattern = null;
	        String sectionName = null;
	        String sectionInnerTagName = null;
	        String sectionText = null;
	        String sectionInnerTagText = null;
	        
			// The matcher reads the text as it was when this pass began, so replacements made in
			// this pass are rescanned only on the next pass.
			Matcher sectionMatch = sectionPattern.matcher(result);
			hasMatch = false;
			Matcher sectionInnerTagMatch = null;
			boolean sectionHasValue = false;
 			while(sectionMatch.find()) {
 				hasMatch = true;
 				
 				// セクションの内容と中のタグを取得
 				sectionName = sectionMatch.group(1);
 				sectionText = sectionMatch.group();
 				// A section named user looks for {{user.xxx}} tags in its own text.
 				sectionInnerTagPattern = Pattern.compile("\\{\\{" + sectionName + "\\.(.*?)\\}\\}");
 				sectionInnerTagMatch = sectionInnerTagPattern.matcher(sectionText);

 				// タグの内容が値あるかチェック、値があったらループ終了
 				sectionHasValue = false;
 				while(sectionInnerTagMatch.find()) {
 					sectionInnerTagName = sectionInnerTagMatch.group(1);
 					sectionInnerTagText = sectionInnerTagMatch.group();
 					// The check uses the part after the dot as the key, so {{user.name}} tests
 					// dataMap "name". A section with no such tag is never kept.
 					if (dataMap.getOrDefault(sectionInnerTagName, "") != null && !"".equals(dataMap.getOrDefault(sectionInnerTagName, ""))) {
 						sectionHasValue = true;
 						break;
 					}
 				}
 				
 				// For example, {#user#}Hi {{user.name}}{/#user#} with name "Taro" becomes "Hi
 				// {{name}}", which the tag pass later turns into "Hi Taro".
 				if (sectionHasValue) {
 					sectionInnerTagMatch.reset();
 					String replacedSectionText = new String(sectionText);
 					// セクションの中のタグ名の件数分置換
 	 				while(sectionInnerTagMatch.find()) {
 						sectionInnerTagName = sectionInnerTagMatch.group(1);
 						replacedSectionText = replacedSectionText.replace(sectionInnerTagMatch.group(), "{{"+sectionInnerTagName+"}}");
 					}
 	 
 	 				// 置換された結果のテキストの変形
 	 				replacedSectionText = sectionReplacePattern.matcher(replacedSectionText).replaceFirst("$2");
 	 				
 	 				result = result.replace(sectionText, replacedSectionText);
 				} else {
 					// A section without any value is dropped with its markers and its text.
 					result=result.replace(sectionText, "");
 				}
 			}
		} while (hasMatch);

        // Tags are replaced only after all sections are settled, so the tags that kept sections
        // expose are filled here too.
        Pattern tagPattern = Pattern.compile("\\{\\{(.*?)\\}\\}");
        Matcher tagMatch = tagPattern.matcher(result);
        String value = null;
        while(tagMatch.find()) {
        	// A key missing from dataMap shows as "[key]", so unfilled tags stay visible in the
        	// mail.
        	value = StringUtil.defaultString(dataMap.getOrDefault(tagMatch.group(1), "["+tagMatch.group(1)+"]"), "");
        	// With no format entry for the key, formatByType gets "" as its format.
        	value = StringFormatUtil.formatByType(formatMap.getOrDefault(tagMatch.group(1), ""), value);
        	// All occurrences of the same tag get the same value in one step.
        	result = result.replace(tagMatch.group(), value);
        }
        
        return result;
	}

}

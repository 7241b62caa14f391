/*
 * Picks the PDF mapper for an id: only "estimate" gives a PdfEstimateMapper, and any other id,
 * null or empty, gives an AbstractPdfDefaultMapper, both built from the common map.
 */
package jp.telnezo.photon.module.pdf;

import java.util.Map;

import jp.telnezo.photon.module.pdf.mapper.AbstractPdfDefaultMapper;
import jp.telnezo.photon.module.pdf.mapper.PdfEstimateMapper;
import jp.telnezo.photon.util.UtilTools;

public class PdfMapperFactory {

	public static PdfDefaultMapper getInstance( String id, Map<String, Object> common ) {
		
		if (!UtilTools.isEmpty(id) && "estimate".equals(id) ) {
			return new PdfEstimateMapper(common);
		} 
	
		return new AbstractPdfDefaultMapper(common);
	}
}

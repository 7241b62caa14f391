/*
 * String flag values, "1" for on and "0" for off.
 */
package jp.telnezo.photon.model;

public class CommonFlg {

	public static final String ON = "1";

	public static final String OFF = "0";
}

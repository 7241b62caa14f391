/*
 * Declares no fields or methods, so instances carry no state.
 */
package jp.telnezo.photon.model;

public class UserCharge {
}

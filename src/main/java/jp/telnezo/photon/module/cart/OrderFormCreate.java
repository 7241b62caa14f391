/*
 * A PhotonModule with a no-argument constructor whose execute method returns null without reading
 * its context.
 */
package jp.telnezo.photon.module.cart;

import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;

public class OrderFormCreate implements PhotonModule {

  public OrderFormCreate() {
  }

  @Override
  public ModuleResult execute(ModuleContext context) {
    return null;
  }

}

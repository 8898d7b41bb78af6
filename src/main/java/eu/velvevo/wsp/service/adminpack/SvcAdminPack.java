/*
 * Pack-administration service whose new dialogs are each bound to this service instance.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

public class SvcAdminPack extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminPackDialog(this);
  }
}

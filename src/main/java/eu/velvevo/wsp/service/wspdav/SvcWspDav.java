package eu.velvevo.wsp.service.wspdav;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * WebDAV on the workspaces of a repository: /&lt;workspace code&gt;/&lt;path&gt; is the node of
 * that path in the workspace.
 */
public class SvcWspDav extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // Each call gives a new dialog bound to this service.
    return new SvcWspDavDialog(this);
  }
}

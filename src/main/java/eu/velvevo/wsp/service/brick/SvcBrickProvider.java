package eu.velvevo.wsp.service.brick;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * WHEN the url ends with /index.txt
 * THEN the index of all the bricks in the svc repos folder is returned
 * WHEN the url is 'frontDoor'/SvcBrickProvider/'brickPathInRepos'/'version', example 'theme1/3.3.1'
 * THEN the result is the content of the brick 'brickPathInRepos' in the version 'version' in the svc repos
 * WHEN the url is 'frontDoor'/SvcBrickProvider/'brickPathInRepos'/'version'_'lang'.'ext', example 'theme1/3.3.1_myLang.brick'
 * THEN the result is the content of the brick 'brickPathInRepos' in the version 'version' and lang 'lang' in the svc repos
 */
public class SvcBrickProvider extends SvcWspBase {

  /**
   * Each call returns a new dialog, so request state is never shared between requests.
   */
  public ISvcDialog newDialog() {
    return new SvcBrickProviderDialog(this);
  }
}

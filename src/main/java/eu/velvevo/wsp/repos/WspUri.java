package eu.velvevo.wsp.repos;

/**
 * The ref URIs of nodes in the workspaces of a repository: the workspace code followed by the ref
 * URI of the node in the workspace, ex "docs/folder/file.txt"; the code alone for the root of the
 * workspace, whose ref URI is "".
 */
public class WspUri {

  public static String buildWspRefUri(String pWspCd, String pRefUri) {
    // pRefUri must be "" or start with '/': "docs" + "/a.txt" gives "docs/a.txt".
    return pWspCd + pRefUri;
  }

  public static String extractWspCdFromWspRefUri(String pWspRefUri) {
    int vSep = pWspRefUri.indexOf('/');
    return vSep < 0 ? pWspRefUri : pWspRefUri.substring(0, vSep);
  }

  public static String extractRefUriFromWspRefUri(String pWspRefUri) {
    int vSep = pWspRefUri.indexOf('/');
    // The leading '/' is kept, so buildWspRefUri of both parts gives back the input; "docs" alone
    // gives "".
    return vSep < 0 ? "" : pWspRefUri.substring(vSep);
  }
}

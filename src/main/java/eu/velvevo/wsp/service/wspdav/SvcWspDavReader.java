package eu.velvevo.wsp.service.wspdav;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.webdav.WebdavParamsReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Construction des paramètres via le protocole webdav.
 * Overload de initDialogFromServlet pour l'extraction des params http.
 */
public class SvcWspDavReader extends WebdavParamsReader {

  /**
   * Shared, stateless instance returned by getParamsInitializer when no reader is declared.
   */
  public static final SvcWspDavReader SINGLETON = new SvcWspDavReader();

  /**
   * Initialise l'objet dialogue avec les paramètres.
   * Méthode du protocol http permet de définir implicitement le type d'opération.
   * OVERLOAD POUR PERSONNALISER L'ACTION SUIVANT LES PARAMETRES.
   * On considère que tout ce qui est en POST est sous la forme webdavGET, c-a-d un appel à webdav avec la méthode GET dont seuls les paramètres varient. 
   * La même chose est appliquée pour le GET où hors le Query String, les paramètres de la requète ne font pas partie des paramètres de la méthode webdav GET.
   */
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    // Every POST, and every GET that has a query string, is read from the request parameters and
    // not from the webdav headers; a plain GET and the other webdav methods go to the parent
    // reader.
    SvcWspDavDialog vDialog = (SvcWspDavDialog) pDialog;

    String vMethod = pRequest.getMethod();
    if (vMethod.equals("POST")) {
      if (pResidualPath != null) {
        // La "base URL" va pointer vers le service.
        // pResidualPath va contenir le reste de l'url vers la source à consulter.
        vDialog.setParamPathRes(pResidualPath);
      }
      // On initialise car pResidualPath constitue le pathRes de notre requête HTTP POST.
      initFromServletHttp(vDialog, pRequest);
      return;
    } else if (vMethod.equals("GET") && pRequest.getQueryString() != null) {
      // Même procédure que ci-dessus si on a des paramètres dans la query string.
      if (pResidualPath != null) {
        vDialog.setParamPathRes(pResidualPath);
      }
      initFromServletHttp(vDialog, pRequest);
      return;
    }

    super.initDialogFromServlet(pDialog, pRequest, pResidualPath);
  }

  /**
   * Interprétation spécifique de la requète HTTP : les paramètres cdaction, param, Depth,
   * PathRes, PathDest, Overwrite et Content sont lus dans les paramètres de la requète.
   * Le pathRes passé en paramètre remplace celui défini par le path résiduel.
   */
  protected void initFromServletHttp(SvcWspDavDialog pDialog, HttpServletRequest pRequest) throws Exception {
    String vCdAction = pRequest.getParameter("cdaction");
    // A missing cdaction defaults to GET; intern() gives the same canonical string as other
    // interned copies of the action name.
    if (vCdAction != null) vCdAction = vCdAction.intern();
    else vCdAction = "GET";

    pDialog.setCdAction(vCdAction);
    pDialog.setParam(pRequest.getParameter("param"));
    // Depth is read after the action is set because its default depends on the action.
    pDialog.setParamDepth(getDepth(pRequest.getParameter("Depth"), pDialog.getCdAction()));

    // A PathRes parameter overrides the residual path set by the caller.
    String vPathRes = pRequest.getParameter("PathRes");
    if (vPathRes != null) {
      pDialog.setParamPathRes(vPathRes);
    }

    String vPathDest = pRequest.getParameter("PathDest");
    if (vPathDest != null) pDialog.setParamPathDest(vPathDest);

    // For a multipart PUT the body comes from the "Content" part, and if that part is absent no
    // content is set; otherwise the whole request body is the content. Overwrite is read with
    // PUT-specific rules.
    if (vCdAction.equals("PUT")) {// PUT EST TRAITE DIFEREMMENT SI MULTIPART
      pDialog.setParamOverwrite(getOverwriteForPut(pRequest.getParameter("Overwrite")));
      if (isMultipartRequest(pRequest)) {
        Part vContent = pRequest.getPart("Content");
        if (vContent != null) pDialog.setParamContent(vContent.getInputStream());
      } else {
        pDialog.setParamContent(pRequest.getInputStream());
      }
    } else {
      pDialog.setParamOverwrite(getOverwrite(pRequest.getParameter("Overwrite")));
    }
  }

}

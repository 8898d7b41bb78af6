/*
 * Copies HTTP request parameters into an SvcExecutorDialog, choosing which ones to read by the
 * dialog's action code.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcExecutorReader extends ReaderParamsBase {  
  
  public static final SvcExecutorReader SINGLETON = new SvcExecutorReader();
  
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcExecutorDialog vDialog = (SvcExecutorDialog)pDialog;
    String vCdAction = vDialog.getCdAction();
    // Every action that targets one job reads jobId; ScheduleJob also reads a date and
    // MoveJobInQueue also reads jobDatas.
    if (vCdAction.equals("GetJob") || vCdAction.equals("ForceExecuteJob") || vCdAction.equals("ScheduleJob") || vCdAction.equals("DeleteJob") || vCdAction.equals("MoveJobInQueue")) {
      vDialog.setParamJobId(pRequest.getParameter("jobId"));
      // The date parameter is converted to a long by ObjectConverter.
      if (vCdAction.equals("ScheduleJob")) vDialog.setParamPlannedDate(ObjectConverter.getLong(pRequest.getParameter("date")));
      else if (vCdAction.equals("MoveJobInQueue")) vDialog.setParamJobDatas(pRequest.getParameter("jobDatas"));
    } else if(vCdAction.equals("FindJobs") || vCdAction.equals("FindMyJobs")) {
      // Search criteria arrive as CDM or JSON text and are parsed into a map.
      vDialog.setParamCriterions((Map)CdmObjectBuilder.parseCdmOrJson(pRequest.getParameter("criterions")));
    } else if(vCdAction.equals("CreateJob")) {
      vDialog.setParamJobDatas(pRequest.getParameter("jobDatas"));
      // CreateJob takes job data and a planned date but no jobId; actions not listed, such as
      // GetStats, read no parameters here.
      vDialog.setParamPlannedDate(ObjectConverter.getLong(pRequest.getParameter("date")));
    }
  }
}

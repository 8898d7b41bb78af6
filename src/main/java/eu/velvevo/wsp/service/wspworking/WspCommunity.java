package eu.velvevo.wsp.service.wspworking;

/**
 * The clients that share their working states through a working service, as a community of a
 * liaise service.
 */
public class WspCommunity {

  protected final SvcWspWorking fSvcWspWorking;

  public WspCommunity(SvcWspWorking pSvcWspWorking) {
    // The service is fixed for the community's whole life.
    fSvcWspWorking = pSvcWspWorking;
  }
}

/*
 * Stops the embedded Jetty server on request or when keep-alive calls stop arriving.
 * setCycleAutoKill starts a single daemon watchdog shared by all instances, keepAlive resets its
 * cycle count, and quitApp performs the stop.
 */
package eu.velvevo.chain.service.quit;

import eu.velvevo.chain.jetty.InitAppScBean;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import org.eclipse.jetty.server.Server;

public class SvcQuit extends SvcBase {

  /**
   * Les traitements réguliers
   */
  protected static XAutoKiller sAutoKiller = null;
  
  /**
   * Each uninterrupted cycle checks the count and then increments it, so from 0 the fourth check
   * sees 3 and calls quitApp. That is three full sleeps (90 s at 30000 ms) without keepAlive, and
   * the call repeats on every later cycle. An interrupted sleep skips the next check.
   */
  protected class XAutoKiller implements Runnable {
    
    /**
     * Le temps d'attente entre les cycles
     */
    protected long fTimeSleep = 30000L;
    
    /**
     * Le nombre de cycle écoulés (réinitialisé à 0 lorsqu'on reçoit notification d'un contact avec un service.)
     */
    protected int fCountCycle = 0;
        
    @Override
    public void run() {
      boolean vOk = true;
      while(true) {
        if(vOk) {
          synchronized(this) {
            if(fCountCycle >= 3)
              quitApp();
            fCountCycle++;
          }
        }
        try {
          Thread.sleep(fTimeSleep);
          vOk = true;
        } catch(Throwable e) {
          vOk = false;
        }
      }
    }
    
    public synchronized void hResetCountCycle() {
      fCountCycle = 0;
    }
  }

  @Override
  public final ISvcDialog newDialog() {
    return new SvcQuitDialog(this);
  }

  /**
   * The stop runs on a separate thread so the caller does not wait for it; nothing happens if no
   * server is registered.
   */
  public void quitApp() {
    try {
      final Server vServer = InitAppScBean.getServer();
      if(vServer != null) {
        new Thread() {
          @Override
          public void run() {
            try {
              vServer.stop();
            } catch(Exception e) {
              LogMgr.publishException(e, "Stopping web server failed.");
            }
          }
        }.start();
      }
    } catch(Exception e) {
      LogMgr.publishException(e);
    }
  }

  public void keepAlive() {
    if(sAutoKiller != null)
      sAutoKiller.hResetCountCycle();
  }
  
  /**
   * Values of zero or less are ignored; later calls only change the interval, which applies after
   * the current sleep ends.
   */
  public void setCycleAutoKill(long pTime) {
    if(pTime > 0) {      
      if(sAutoKiller == null) {
        sAutoKiller = new XAutoKiller();
        sAutoKiller.fTimeSleep = pTime; 
        Thread vThread = new Thread(sAutoKiller, "ScenariAutoKill");
        vThread.setDaemon(true);
        vThread.start();
      } else {
        sAutoKiller.fTimeSleep = pTime; 
      }
    }
  }
  
}

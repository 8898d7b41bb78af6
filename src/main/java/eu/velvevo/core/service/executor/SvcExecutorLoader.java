/*
 * Builds an SvcExecutor service from its XML declaration as SAX events arrive. The root element
 * creates the service and declares it in the universe under its "code" attribute. Child elements
 * then attach an executor and a job storage, each created by reflection from its "type" attribute,
 * and register job definitions. An xmlProp element captures its inner XML as text and stores it
 * under a key in the static props of the most recent jobDef, so each xmlProp must come after a
 * jobDef. Other elements go to the base loader.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerToXml;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJobStorage;
import eu.velvevo.core.service.SvcLoaderBase;

import java.util.Map;

import org.xml.sax.Attributes;

public class SvcExecutorLoader extends SvcLoaderBase {

  /**
   * Last jobDef started; it stays set after its element ends because xmlProp end events write into
   * it.
   */
  protected SvcExecutor.JobDef fCurrentJobDef;
  protected String fCurrentKey;
  /**
   * Created on the first xmlProp and reused afterwards; its buffer is emptied after each prop is
   * stored.
   */
  protected FragmentSaxHandlerToXml fToXml;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcExecutor();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // If construction or declaration fails, the error is logged with the service code and
        // source URI instead of thrown, and parsing goes on.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    } else if (pLocalName == "executor") {
      String vType = pAttributes.getValue("type");
      Class<IExecutor.IExecutorInternal> vClass = (Class<IExecutor.IExecutorInternal>) Class.forName(vType);
      IExecutor.IExecutorInternal vExecutor = vClass.newInstance();
      // The executor reads its own attributes; a non-null handler means it wants to parse this
      // element's children, so it is installed on the reader for them.
      final IFragmentSaxHandler vSaxHandler = vExecutor.initFromXml(fUniverse, fDataResolver, fContext, pAttributes);
      if (vSaxHandler != null) {
        vSaxHandler.initSaxHandlerForChildren(getXMLReader());
      }
      ((SvcExecutor) fCurrentService).setExecutor(vExecutor);
    } else if (pLocalName == "jobStorage") {
      String vType = pAttributes.getValue("type");
      Class<IJobStorage> vClass = (Class<IJobStorage>) Class.forName(vType);
      IJobStorage vJobStorage = vClass.newInstance();
      final IFragmentSaxHandler vSaxHandler = vJobStorage.initFromXml(fUniverse, fDataResolver, fContext, pAttributes);
      if (vSaxHandler != null) {
        vSaxHandler.initSaxHandlerForChildren(getXMLReader());
      }
      ((SvcExecutor) fCurrentService).setJobStorage(vJobStorage);
    } else if (pLocalName == "jobDef") {
      fCurrentJobDef = new SvcExecutor.JobDef();
      fCurrentJobDef.setCode(pAttributes.getValue("code"));
      // The "class" attribute must name a loadable class; otherwise Class.forName throws and the
      // jobDef is never registered.
      fCurrentJobDef.setJobClass((Class) Class.forName(pAttributes.getValue("class")));      

      String vPermName = pAttributes.getValue("perm");
      if (vPermName != null) {
        String vFromClass = pAttributes.getValue("permFromClass");
        if (vFromClass != null) {
          try {
            // Loading the class runs its static initialisation before the lookup below, which can
            // create permissions the way SvcExecutor_Perms does; a missing class is only logged.
            Class.forName(vFromClass);
          } catch (ClassNotFoundException e) {
            LogMgr.publishException(e);
          }
        }
        // An unknown permission name fails the whole element with ScException instead of leaving
        // the jobDef unprotected.
        IPermission vPerm = fUniverse.getPermissionMgr().getIfExist(vPermName);
        if (vPerm == null) throw new ScException("Permission not found : " + vPermName);
        fCurrentJobDef.setPerm(vPerm);
      }
      // Both attributes are parsed as CDM or JSON text and stored as maps.
      fCurrentJobDef.setExecOptions((Map) CdmObjectBuilder.parseCdmOrJson(pAttributes.getValue("execOptions")));
      fCurrentJobDef.setStaticProps((Map) CdmObjectBuilder.parseCdmOrJson(pAttributes.getValue("addProps")));
      ((SvcExecutor) fCurrentService).addJobDef(fCurrentJobDef);
    } else if (pLocalName == "xmlProp") {
      fCurrentKey = pAttributes.getValue("key");
      if (fToXml == null) fToXml = new FragmentSaxHandlerToXml();
      // The serializer takes over the children of xmlProp and accumulates them as XML text.
      fToXml.initSaxHandlerForChildren(fXMLReader);
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }



  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == "xmlProp") {
      // The collected text becomes the value for the key read at start; the buffer is then cleared
      // so the next xmlProp starts empty.
      fCurrentJobDef.getOrCreateStaticProps().put(fCurrentKey, fToXml.getStringBuilder().toString());
      fToXml.getStringBuilder().setLength(0);
    }
  }



}

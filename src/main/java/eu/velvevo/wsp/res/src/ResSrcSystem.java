/*
 * File-system source whose root comes from a resource. setRes stores the IRes, and
 * initSrcSystemFromRes then roots the system at that resource's local file, so the two must be
 * called in that order. publishDefinition writes a source element that names ResSrcSystemLoader as
 * its type, so the definition can be read back.
 */
package eu.velvevo.wsp.res.src;

import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriter2ContentHandler;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.xml.utils.SaxAttributes;

import org.xml.sax.ContentHandler;

public class ResSrcSystem  extends FsBasicSystem {

  protected IRes fRes = null;

  public ResSrcSystem(Object pOwner) {
    super(pOwner);
  }

  @Override
  public void publishDefinition(ContentHandler pHandler) throws Exception {
    SaxAttributes vAtts = new SaxAttributes(4);
    vAtts.add("", "type","type",  ResSrcSystemLoader.class.getName());
    // checkCase is written only when it is set explicitly to true. The loader reads a missing
    // attribute as false.
    if (!isCheckCaseAuto() && isCheckCase()) {
      vAtts.add("", "checkCase","checkCase",  Boolean.toString(isCheckCase()));
    }
    // Integer.MAX_VALUE is the loader's default, so it is left out of the output.
    if (getElapseMsScanUpdates() != Integer.MAX_VALUE) {
      vAtts.add("", "elapseMsScanUpdates","elapseMsScanUpdates", Integer.toString(getElapseMsScanUpdates()));
    }

    // Without a resource, the root path is written as an attribute. With a resource, the
    // resource's own XML is nested inside the element instead.
    if (fRes == null) {
      vAtts.add("", "path","path", fRoot.getPath());
    }
    pHandler.startElement("", "source", "source", vAtts);
    if(fRes!=null){
      if (pHandler instanceof IXmlWriter) {
        fRes.writeXml( ((IXmlWriter) pHandler));
      } else {
        fRes.writeXml( new XmlWriter2ContentHandler( pHandler));
      }
    }
    pHandler.endElement("", "source", "source");
  }

  public void setRes(IRes pRes) {
    fRes = pRes;
  }

  /**
   * Throws if no resource was set or if getAvailableRes finds no local copy.
   */
  public void initSrcSystemFromRes() throws Exception {
    if (fRes != null) {
      IRes vLocalRes = fRes.getAvailableRes();
      if (vLocalRes != null) {
        initRoot(vLocalRes.getLocalFile().getPath());
      } else {
        throw LogMgr.newException("Cette ressource n'est pas disponible : %s", fRes.toString());
      }
    }else {
      throw LogMgr.newException("Aucune ressource spécifiée.");
    }
  }

}

package eu.velvevo.core.service.transform;

import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.src.transform.ITransform;

import org.xml.sax.Attributes;

/**
 * Reads the transform service: the root's "code", then a &lt;transform type class/&gt; for each
 * transform type, the class being instantiated once.
 */
public class SvcTransformLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      // getTransformMgr finds this service only if the "code" attribute is "transform".
      fCurrentService = new SvcTransform().declareInUniverse(fUniverse, pAttributes.getValue("code"));
    } else if (pLocalName == "transform") {
      // The class needs a public no-arg constructor. A class that is not an ITransform makes
      // asSubclass throw. The single instance serves every use of its type.
      ITransform vTransform = Class.forName(pAttributes.getValue("class")).asSubclass(ITransform.class).getConstructor().newInstance();
      ((SvcTransform) fCurrentService).addTransform(pAttributes.getValue("type"), vTransform);
    } else {
      // Any other element is left to the base loader.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}

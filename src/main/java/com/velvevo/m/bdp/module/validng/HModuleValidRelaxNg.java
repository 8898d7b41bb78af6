/*
 * Checks an item's DOM against a Relax NG schema that its loader assigns, and records every
 * problem the validator reports on the item. Its DOM variant of hFillItem takes the namespace
 * declarations off the root element, replays the DOM as SAX events into a validator built for that
 * item, then puts the declarations back. The stream variant does nothing, and with no schema set
 * the DOM variant leaves the item untouched.
 */
package com.velvevo.m.bdp.module.validng;

import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.jing.util.PropertyMapBuilder;
import eu.velvevo.jing.validate.Schema;
import eu.velvevo.jing.validate.ValidateProperty;
import eu.velvevo.jing.validate.Validator;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.objecttype.IObjectType;
import eu.velvevo.xml.xalan.transformer.TransformerIdentityImpl;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class HModuleValidRelaxNg extends HModule implements IHModuleGenItem {
  protected Schema fSchema = null;

  @Override
  public int hGetParametersType() {
    // Type 2 marks a DOM-based gen item; HModuleSaveUnknown only calls such modules when the
    // stream yields a DOM for the item.
    return 2;
  }

  /**
   * Routes validator reports onto one item: error and fatalError both add a content error under
   * the same code, warning adds a content warning. A failure while recording is rethrown to the
   * validator as a SAXException.
   */
  public class XErrorHandler implements ErrorHandler {
    IItem fItem;

    public XErrorHandler(IItem pItem) {
      fItem = pItem;
    }

    @Override
    public void error(SAXParseException pException) throws SAXException {
      try {
        fItem.addContentError("system.module.valid.relaxng", pException.getLocalizedMessage(), getDescription(pException)); //$NON-NLS-1$
      } catch (Exception e) {
        throw new SAXException("Echec à l'ajout d'une erreur dans l'item.", e); //$NON-NLS-1$
      }
    }

    @Override
    public void fatalError(SAXParseException pException) throws SAXException {
      try {
        fItem.addContentError("system.module.valid.relaxng", pException.getLocalizedMessage(), getDescription(pException)); //$NON-NLS-1$
      } catch (Exception e) {
        throw new SAXException("Echec à l'ajout d'une erreur dans l'item.", e); //$NON-NLS-1$
      }
    }

    @Override
    public void warning(SAXParseException pException) throws SAXException {
      try {
        fItem.addContentWarning("system.module.valid.relaxng", pException.getLocalizedMessage(), getDescription(pException)); //$NON-NLS-1$
      } catch (Exception e) {
        throw new SAXException("Echec à l'ajout d'une alerte dans l'item.", e); //$NON-NLS-1$
      }
    }

    /**
     * Gives a description only for the jing offset exception class, matched by name, by calling
     * its getOffsetElement through reflection; if that call returned "para", the result is
     * "Element:para". Any other class gives null, and reflection failures are logged and also give
     * null, so the report itself is still recorded.
     */
    protected String getDescription(SAXParseException pException) {
      try {
        if (!pException.getClass().getName().equals("eu.velvevo.jing.util.OffsetSAXParseException")) //$NON-NLS-1$
          return null;
        Method vMethod = pException.getClass().getMethod("getOffsetElement"); //$NON-NLS-1$
        return "Element:" + vMethod.invoke(pException); //$NON-NLS-1$
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      return null;
    }
  }

  public HModuleValidRelaxNg(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public void hFillItem(@SuppressWarnings("hiding") IItem pItem, Document pDom) throws Exception {
    if (fSchema != null) {
      // Retire temporairement les déclarations xmlns de l'élément racine pendant la validation.
      Element vElt = pDom.getDocumentElement();
      NamedNodeMap vAtts = vElt.getAttributes();
      List<Attr> vNsAtts = new ArrayList<Attr>(6);
      Attr vAtt;
      // Removing an attribute shifts the later ones down, so i is stepped back to look at the same
      // index again; with [xmlns, xmlns:a, id], removing index 0 brings i back to 0, where xmlns:a
      // now sits.
      for (int i = 0; i < vAtts.getLength(); i++) {
        vAtt = (Attr) vAtts.item(i);
        if (vAtt.getName() == "xmlns" || vAtt.getName().startsWith("xmlns:")) { //$NON-NLS-1$ //$NON-NLS-2$
          vNsAtts.add(vAtt);
          vElt.removeAttributeNode(vAtt);
          i--;
        }
      }
      // On creé le validteur
      PropertyMapBuilder vPropsBuilder = new PropertyMapBuilder();
      // The handler is bound to this item, so every report from this validation pass lands on
      // pItem.
      ValidateProperty.ERROR_HANDLER.put(vPropsBuilder, new XErrorHandler(pItem));
      Validator vValidator = fSchema.createValidator(vPropsBuilder.toPropertyMap());

      // Envoi du dom au validateur, puis restauration des déclarations xmlns
      TransformerIdentityImpl vTransf = new TransformerIdentityImpl();
      // The identity transformer turns the DOM into SAX events feeding the validator's content
      // handler, which drives the validation.
      vTransf.transformNode(pDom, new SAXResult(vValidator.getContentHandler()));
      // Reattaches the same Attr nodes that were removed, with their namespace-aware setter.
      for (int i = 0; i < vNsAtts.size(); i++) {
        vElt.setAttributeNodeNS(vNsAtts.get(i));
      }
    }
  }

  @Override
  public void hFillItem(@SuppressWarnings("hiding") IItem pItem, InputStream pStream) throws Exception {
    // Nothing
  }
}

/*
 * Builds the Relax NG validation module from its XML description. The root element reuses the
 * module registered under its "code" or creates one. A "schema" element whose refUri names a
 * workspace file that is available has that file compiled into the module's schema through jing's
 * SAX schema reader; when it is not available, a compile problem naming the file and the module is
 * added to the type. The loader also serves as the XMLReaderCreator used while the schema is
 * parsed.
 */
package com.velvevo.m.bdp.module.validng;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.jing.util.PropertyMapBuilder;
import eu.velvevo.jing.validate.SchemaReader;
import eu.velvevo.jing.validate.ValidateProperty;
import eu.velvevo.jing.validate.rng.SAXSchemaReader;
import eu.velvevo.jing.xml.sax.XMLReaderCreator;
import eu.velvevo.wsp.item.impl.ItemProblem;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HModuleValidRelaxNgLoader extends HModuleLoader implements XMLReaderCreator {
  public static final String TAG_SCHEMA = "schema"; //$NON-NLS-1$

  /**
   * Objet de définition de module construit
   */
  protected HModuleValidRelaxNg fModule;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // Crée une instance de module commun le code est déjà défini
      String vCodeModule = pAttributes.getValue("code"); //$NON-NLS-1$
      IHModule vModule = fType.getModule(vCodeModule);
      if (vModule instanceof HModuleValidRelaxNg) {
        // Fusion : l'existant est réutilisé
        fModule = (HModuleValidRelaxNg) vModule;
      } else {
        // Nouveau
        fModule = new HModuleValidRelaxNg(fType, vCodeModule);
      }
    } else if (pLocalName == TAG_SCHEMA) {
      // The attribute is looked up by namespace and local name; when it is absent or empty the
      // schema element changes nothing and the module keeps any schema it already had.
      String vRefUri = pAttributes.getValue("http://www.utc.fr/ics/scenari/v3/core", "refUri"); //$NON-NLS-1$ //$NON-NLS-2$
      if (vRefUri != null && vRefUri.length() > 0) {
        IHWorkspace vWsp = fModule.getType().getWorkspace();
        ISrcNode vRngFile = vWsp.findNodeByUri(vRefUri);
        // Only a file with content status 1 is read; any other status takes the branch that
        // records the problem on the type.
        if (vRngFile.getContentStatus() == 1) {
          PropertyMapBuilder vPropsBuilder = new PropertyMapBuilder();
          // Passing this loader makes schema parsing get its XML readers from createXMLReader
          // below.
          vPropsBuilder.put(ValidateProperty.XML_READER_CREATOR, this);
          SchemaReader vSchemaReader = SAXSchemaReader.getInstance();
          InputStream vIn = vRngFile.newInputStream(false);
          try {
            fModule.fSchema = vSchemaReader.createSchema(new InputSource(vIn), vPropsBuilder.toPropertyMap());
          } catch (Exception e) {
            // On a compile failure the input is closed, a failure to close is only logged, and the
            // original exception is rethrown so that loading this module fails.
            try {
              vIn.close();
            } catch (Exception ee) {
              LogMgr.publishException(ee);
            }
            throw e;
          }
        } else {
          fType.addCompilProblem(new ItemProblem("Error", "system.module.valid.relaxng.schemanotfound", "Relax NG file '" + vRefUri + "' soes not exist in  module '" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
              + fModule.hGetCodeModule() + "'.", null)); //$NON-NLS-1$
        }
      }
    }
    // Every element, whether handled or not, returns true.
    return true;
  }

  public XMLReader createXMLReader() throws SAXException {
    // Each call pops a reader from the shared PoolXmlReader singleton.
    return PoolXmlReader.singleton().popXmlReaderAutoPooling(true);
  }
}

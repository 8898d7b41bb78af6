package eu.velvevo.core.universe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.User;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.execframe.ExecFrameBase;

/**
 * Loads a universe from its XML config. The root element gives the universe code. Each child with
 * a "type" attribute is handed to the class it names: an exec frame (built with the universe and
 * its "code", then read by its injectParams() loader) or a loader (a UniverseSubLoaderBase). Two
 * children set the permissions: &lt;role code grant="perm names"/&gt; grants permissions to a
 * role, &lt;user account roles isSuperAdmin/&gt; declares a user (the account "anonymous" is the
 * user of requests without authentication).
 */
public class UniverseLoader extends FragmentSaxHandlerBase implements IAdaptable {

  public static final String TAG_role = "role";
  public static final String TAG_user = "user";

  /**
   * Loads each "*.xml" file of the folder as a universe, in the order of their names, and starts
   * its services.
   */
  public static List<IUniverse> loadUniverses(File pConfigFolder) throws Exception {
    // listFiles returns null when the folder is not a directory or cannot be read; that is treated
    // as having no config.
    File[] vFiles = pConfigFolder.listFiles((pDir, pName) -> pName.endsWith(".xml"));
    if (vFiles == null || vFiles.length == 0) throw LogMgr.newException("No universe config in '%s'.", pConfigFolder);
    // Files sort by path name, e.g. "a.xml" before "b.xml".
    Arrays.sort(vFiles);
    List<IUniverse> vUniverses = new ArrayList<IUniverse>();
    for (File vFile : vFiles) {
      Universe vUniverse = loadUniverse(vFile);
      // One universe's services start before the next file is read, and a failure stops the
      // loading of the rest.
      vUniverse.startServices();
      vUniverses.add(vUniverse);
    }
    return vUniverses;
  }

  public static Universe loadUniverse(File pConfigFile) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    // Namespace awareness fills pLocalName, which the element tests use; otherwise it would be
    // empty.
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    UniverseLoader vLoader = new UniverseLoader(pConfigFile);
    vLoader.initSaxHandlerForDocument(vReader);
    // A URI system ID lets relative references in the config resolve against the file.
    vReader.parse(new InputSource(pConfigFile.toURI().toString()));
    return vLoader.fUniverse;
  }

  protected final ISrcNode fSrcNode;

  protected Universe fUniverse;

  public UniverseLoader(File pConfigFile) {
    fSrcNode = FsMiniFactory.newContentFromCanonicalFile(pConfigFile.getAbsoluteFile());
    // Sub loaders get this loader as their context, and through it the ISrcNode of the config
    // file.
    fContext = this;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Only ISrcNode is offered; any other interface gives null.
    return pInterface == ISrcNode.class ? pInterface.cast(fSrcNode) : null;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // The root must come first, since every other branch uses fUniverse.
      fUniverse = new Universe(pAttributes.getValue("code"));
    } else if (pLocalName == TAG_role) {
      String vGrants = pAttributes.getValue("grant");
      if (vGrants != null) {
        // The value is trimmed before splitting on whitespace so there is no empty first name,
        // e.g. " read  write" grants read and write.
        for (String vPerm : vGrants.trim().split("\\s+")) fUniverse.getExtPoints().grant(pAttributes.getValue("code"), vPerm);
      }
    } else if (pLocalName == TAG_user) {
      Map<String, Object> vProps = new HashMap<String, Object>();
      // Every attribute, account, roles and isSuperAdmin included, is kept as a user property
      // under its local name.
      for (int i = 0; i < pAttributes.getLength(); i++) vProps.put(pAttributes.getLocalName(i), pAttributes.getValue(i));
      fUniverse.getUserMgr().putUser(new User(pAttributes.getValue(User.PROP_account), vProps));
    } else if (pAttributes.getValue("type") != null) {
      Class<?> vClass = Class.forName(pAttributes.getValue("type"));
      FragmentSaxHandlerBase vLoader;
      if (ExecFrameBase.class.isAssignableFrom(vClass)) {
        // An exec frame needs a public (IUniverseInternal, String) constructor, and it is declared
        // before its params are read.
        ExecFrameBase vExecFrame = (ExecFrameBase) vClass.getConstructor(IUniverse.IUniverseInternal.class, String.class).newInstance(fUniverse, pAttributes.getValue("code"));
        fUniverse.declareExecFrame(vExecFrame);
        vLoader = vExecFrame.injectParams();
      } else {
        // Any other type must be a UniverseSubLoaderBase with a public no-arg constructor, or the
        // cast throws.
        UniverseSubLoaderBase vSubLoader = (UniverseSubLoaderBase) vClass.getConstructor().newInstance();
        vSubLoader.setUniverse(fUniverse);
        vLoader = vSubLoader;
      }
      // An exec frame may give no param loader.
      if (vLoader != null) {
        vLoader.setContext(this);
        vLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      }
    } else {
      // Returning false tells the base handler that the element was not handled here.
      return false;
    }
    return true;
  }
}

package eu.velvevo.wspfs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.wsp.item.IWspSrc;

/**
 * A node of the content of a workspace (the root, or a node found from it): it answers the
 * extension points of the provider and, as the roles on the node, those of the user of the
 * current thread.
 */
public class WspFsRoot extends SrcFeatureRelocate.RelocateRootWrapper implements IWspSrc {

  /**
   * Evaluated on each call, so the roles are those of the thread's user at that moment. Null when
   * there is no user or when it gives no IRolesCurrentUser.
   */
  protected static final IRolesCurrentUser sThreadUserRoles = () -> {
    IUser vUser = ThreadUser.getUser();
    IRolesCurrentUser vRoles = vUser != null ? vUser.getAdapted(IRolesCurrentUser.class) : null;
    return vRoles != null ? vRoles.getUserRoles() : null;
  };

  protected final FsWspDefinition fWspDef;

  public WspFsRoot(FsWspDefinition pWspDef, ISrcNode pSubSource) {
    super(pSubSource);
    fWspDef = pWspDef;
  }

  protected WspFsRoot(FsWspDefinition pWspDef, ISrcNode pSubSource, String pSubSrcRootUri, String pUri) {
    super(pSubSource, pSubSrcRootUri, pUri);
    fWspDef = pWspDef;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWspDef.fWspProvider.getRepository().getWsp(fWspDef.getWspCode(), true);
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    if (pDefinition == SrcFeatureRoles.EXTPOINTS_ASPECT) {
      return fWspDef.fWspProvider.getExtPoints();
    } else if (pDefinition == SrcFeatureRoles.USERROLES_ASPECT) {
      return sThreadUserRoles;
    }
    return super.getAspectForThis(pDefinition);
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSource, String pUri) {
    // Every node reached from the root is wrapped again with the same definition and root URI, so
    // the aspects above hold for the whole tree.
    return new WspFsRoot(fWspDef, pSubSource, fSubSrcRootUri, pUri);
  }
}

/*
 * Ant task that merges an old style and a new style into a result file using OdStyleMerger. Ant
 * fills the three file fields through the setters from the task's attributes before it calls
 * execute. execute checks them in order (new, old, result) and fails the build with a
 * BuildException carrying the task location at the first problem. The result file must not exist
 * yet, so running again into the same path fails instead of overwriting it.
 */
package eu.velvevo.modeling.odstyle.ant;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.modeling.odstyle.OdStyleMerger;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class OdStyleMergeTask extends Task {

	protected File fNewStyle = null;
	protected File fOldStyle = null;
	protected File fResultStyle = null;
	
	public void execute() {
		if(fNewStyle != null && fNewStyle.exists()) {
			if(fOldStyle != null && fOldStyle.exists()) {
                // Both a null result path and one that already exists fall into the else branch
                // below.
                if(fResultStyle != null && ! fResultStyle.exists()) {
                    try {
                        OdStyleMerger vMerger = new OdStyleMerger();
                        ISrcContent vNewStruct = FsMiniFactory.newContentFromCanonicalFile(fNewStyle);
                        ISrcContent vOldStyle = FsMiniFactory.newContentFromCanonicalFile(fOldStyle);
                        ISrcContent vOdResult = FsMiniFactory.newContentFromCanonicalFile(fResultStyle);
                        vMerger.executeMerge(vNewStruct, vOldStyle, vOdResult);
                    } catch(Exception e) {
                        e.printStackTrace();
                        LogMgr.addMessage(e, "odStyleMerge failed :\n"+e.getMessage());
                        // A merge failure is logged twice: first with the raw exception message,
                        // then attached to the rethrown BuildException, which stops the build.
                        throw (BuildException) LogMgr.addMessage(new BuildException(e, getLocation()), LogMgr.getMessage(e));
                    }
                } else {
                    throw new BuildException("resultStyle "+fResultStyle+" already exist or isn't correctly specified", getLocation());
                }
			} else {
				throw new BuildException("oldStyle "+fOldStyle+" does not exist", getLocation());			
			}
		} else {
			throw new BuildException("newStyle "+fNewStyle+" does not exist", getLocation());
		}
	}

    public File getNewStyle()   {   return fNewStyle;   }
    public File getOldStyle()   {   return fOldStyle;   }
    public File getResultStyle()   {   return fResultStyle;   }

    public void setNewStyle(File pNewStyle)   {   fNewStyle = pNewStyle;   }
    public void setOldStyle(File pOldStyle)   {   fOldStyle = pOldStyle;   }
    public void setResultStyle(File pResultStyle)   {   fResultStyle = pResultStyle;   }

}

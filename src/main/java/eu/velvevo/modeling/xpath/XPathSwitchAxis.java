package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;

import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

/**
 * Remplace l'axe du code de l'agent par un autre axe.
 * <p>
 * La fonction peut être utilisée avec un ou deux arguments (sinon exception).
 * <ul>
 * <li><strong>codeModel</strong> : un string dont le suffixe sera remplace par l'axe que l'on peut associer au code du modele</li>
 * 
 * <li><strong>axis</strong> : un string : </li>
 * 
 * </ul>
  * <p>
 * Retourne le code de l'agent sans axe, ou avec l'axe fourni.
 *    </p>
 */
public class XPathSwitchAxis extends ZXPath {
   
   protected Expression fCodeAgent = null;
   protected Expression fAxis = null;
   
   public void checkNumberArgs (int pArgNum) throws WrongNumberArgsException {
      if (pArgNum > 2 || pArgNum < 1) throw new WrongNumberArgsException ("1 or 2");
   }
   
   public void setArg (Expression pArg, int pArgNum) throws WrongNumberArgsException {
      if (0 == pArgNum) 
         fCodeAgent = pArg;
      else if (1 == pArgNum) 
         fAxis = pArg;
      else throw new WrongNumberArgsException ("1 or 2");
   }
   
   @Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
	   // Both arguments are evaluated up front, even when the agent code turns out empty.
	   String vCdAgent = fCodeAgent != null ? fCodeAgent.execute (pCtx).str() : null; 
      String vAxis = fAxis != null ? fAxis.execute (pCtx).str() : null; 
      if (vCdAgent != null && vCdAgent.length() > 0) {
         // A code without ';' is not treated as an agent code and gives the empty string.
         int vEndAgtBagId = vCdAgent.indexOf (';');
         if (vEndAgtBagId >= 0) {
            // "_A" is searched only after the ';', so an "_A" before it is kept. For example,
            // "b;m_Ax" with axis "y" gives "b;m_Ay", and with no axis it gives "b;m".
            int vEnd = vCdAgent.indexOf ("_A", vEndAgtBagId);
            if (vAxis != null && vAxis.length() > 0) {
               StringBuilder vBuf = new StringBuilder (vCdAgent.length() + vAxis.length() + "_A".length());
               // If no "_A" follows the ';', the whole code is kept and the new axis is appended.
               vBuf.append (vEnd < 0 ? vCdAgent : vCdAgent.substring (0, vEnd));
               vBuf.append ("_A");
               vBuf.append (vAxis);
               return new XString (vBuf.toString());
            }
            return new XString (vEnd < 0 ? vCdAgent : vCdAgent.substring (0, vEnd));
         }
      }
      return XString.EMPTYSTRING;
	}

   @Override
	public void serialize(final StringBuilder pOut) {
		pOut.append ("switchAxis("); //$NON-NLS-1$
		fCodeAgent.serialize(pOut);
		if (fAxis != null) {
			pOut.append (","); //$NON-NLS-1$
			fAxis.serialize(pOut);
		}
		pOut.append (")"); //$NON-NLS-1$
	}
}

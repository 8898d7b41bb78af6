package eu.velvevo.commons.actlog;

import eu.velvevo.commons.log.LogMgr;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base implementation for a log type.
 */
public class ActLogType implements IActLogType
{
	
	/**
	 * Props arrays grow in chunks of 3, and a null slot means free. A null prop returns the array
	 * unchanged. A free slot is filled in place, so callers must keep the returned array. At most
	 * one prop per class is expected, which the assert checks against the slots scanned before the
	 * free one.
	 */
	public static Object[] addProp(Object[] pProps, Object pNewProp)
	{
		if (pNewProp == null)
		{
			return pProps;
		}
		else if (pProps == null)
		{
			Object[] vNewProps = new Object[3];
			vNewProps[0] = pNewProp;
			return vNewProps;
		}
		else
		{
			for (int i=0; i<pProps.length; i++)
			{
				if (pProps[i]==null)
				{
					pProps[i] = pNewProp;
					return pProps;
				}
				else
				{
					assert pProps[i].getClass() != pNewProp.getClass();
				}
			}
			// Generate a new array
			Object[] vNewProps = new Object[pProps.length + 3];
			// All slots are taken: copy into an array three slots longer. For example, length 3
			// becomes 6, with the new prop at index 3.
			System.arraycopy(pProps, 0, vNewProps, 0, pProps.length);
			vNewProps[pProps.length] = pNewProp;
			return vNewProps;
		}
	}
	
	/**
	 * Returns the first prop that is an instance of pClass, so a subclass instance also matches.
	 * Returns null when none matches.
	 */
	public static <T> T getProp(Class<T> pClass, Object[] pProps)
	{
		if (pProps == null)
		{
			return null;
		}
		else
		{
			for (int i=0; i<pProps.length; i++)
			{
				if (pClass.isInstance(pProps[i]))
				{
					return (T)pProps[i];
				}
			}
			return null;
		}
	}
	
	/**
	 * Clears the slot to null rather than shrinking the array, so addProp can reuse it.
	 */
	public static <T> T removeProp(Class<T> pClass, Object[] pProps)
	{
		if (pProps == null)
		{
			return null;
		}
		else
		{
			for (int i=0; i<pProps.length; i++)
			{
				if (pClass.isInstance(pProps[i]))
				{
					T vValue = (T)pProps[i];
					pProps[i] = null;
					return vValue;
				}
			}
			return null;
		}
	}
	
	/**
	 * An array whose slots were all freed by removeProp counts as empty.
	 */
	public static boolean containsProps(Object[] pProps)
	{
		if (pProps == null)
		{
			return false;
		}
		else
		{
			for (int i=0; i<pProps.length; i++)
			{
				if (pProps[i] != null)
				{
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Get the id of the user for this log type.
	 * @param pType The log type to inspect
	 * @param pClass The class used to get access the field, the superclass or null
	 * @return The id of the user if this log has a userid or null
	 */
	public static String getUserAccount(IActLogType pType, Class pClass)
	{
		try
		{
			Class vClass = pClass != null ? pClass : pType.getClass();
			String vAccount = null;
			// Superclasses are searched first, so a "user" member declared higher up wins over one
			// in a subclass. Within a class, fields are tried before methods. Any reflection
			// failure is logged and gives null.
			if (vClass.getSuperclass() != Object.class)
			{
				vAccount = getUserAccount(pType, vClass.getSuperclass());
				if (vAccount != null)
				{
					return vAccount;
				}
			}
			
			// Try fields first
			for (Field vField : vClass.getDeclaredFields())
			{
				ActLogField vAnn = vField.getAnnotation(ActLogField.class);
				if (vAnn != null && vAnn.value().equals("user"))
				{
					return (String)vField.get(pType);
				}
			}
	
			// Next : methods
			for (Method vMethod : vClass.getDeclaredMethods())
			{
				ActLogField vAnn = vMethod.getAnnotation(ActLogField.class);
				if (vAnn != null && vAnn.value().equals("user"))
				{
					return (String)vMethod.invoke(pType);
				}
			}
	
			// Nothing in the log
			return null;
		}
		catch (Exception e)
		{
			LogMgr.publishException(e);
			return null;
		}
	}
	
	protected String fIri;
	
	public ActLogType(String pIri)
	{
		fIri = pIri;
	}
	
	@Override
	public String getIRI()
	{
		return fIri;
	}
	
	/**
	 * Standard method for IAdaptable interface.
	 */
	@Override
	public <T> T getAdapted(Class<T> pInterface)
	{
		return null;
	}
}

package eu.velvevo.commons.actlog;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * The type of an activity that is logged, named by an IRI.
 */
public interface IActLogType extends IAdaptable
{
	public String getIRI();
}

package eu.velvevo.commons.actlog;

/**
 * Logs the activities of the program.
 */
public interface IActLogger
{
	/**
	 * @param pType The log type
	 * @param pProps The objects that the activity is about, null ones are skipped.
	 */
	public void logActivity(IActLogType pType, Object... pProps);
	
	/**
	 * The side of the logger that its owner starts and stops.
	 */
	public static interface IActLoggerInternal extends IActLogger
	{
		/**
		 * Only on the internal side, so holders of a plain IActLogger can not start or stop it.
		 */
		public void startActLogger();
		
		public void stopActLogger();
	}
}

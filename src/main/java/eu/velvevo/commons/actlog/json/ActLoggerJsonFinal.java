package eu.velvevo.commons.actlog.json;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.actlog.ActLogType;
import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.actlog.IActLogger;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.chars.IClob;
import eu.velvevo.commons.stream.chars.WriterClob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.IAdaptable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A base implementation thats transform the IActLogType into a JSON object and
 * delegates the writing of the entry to an IActLogJsonOutput.
 * 
 * This logger simply defines those standard JSON properties:
 *
 * "evt" : the ActLogType iri 
 * Everything else is build using customized serializer. There is two kind of serializers : type serializer
 * that should manage one particular ActLogType and property serializer that allow to provide extensions over
 * a property for much than one ActLogType. Theses concepts are implemented with these design pattern:
 * - Type serializer
 *    * By ActLogType iri : the logger maintain a fixed map that associate a type iri to one serializer.
 *    * By ActLogType implement IActLogJsonSerializer : The ActLog type should implement this interface
 *    * By ActLogType IAdaptable : The ActLog supports adaptation features
 *    * By type annotations : the internal logger caches a serializer for each type class. This serializer
 *      adds into the json the annotated fields and methods (@ActLogField annotation)
 *    * If none of above methods result serializer is obtained, the type is not serialized at all excepted iri. 
 * - Property serializer (same mechanism)
 *    * By property class : the internal cache found the closest serializer for the class of the property
 *    * By property if implements IActLogPropertyJsonSerializer
 *    * By property if IAdaptable
 *    * By property annotations of the class (@ActLogField annotation)
 *    * If none of the methods result a serializer, the property is not serialized.
 */
public class ActLoggerJsonFinal implements IActLogger.IActLoggerInternal
{
	/**
	 * A serializer thats does nothing.
	 */
	protected static final IActLogPropertyJsonSerializer PROPSER_SKIP = new IActLogPropertyJsonSerializer()
	{
		@Override
		public void serializeProps(IActLogType pType, Object pProp, IJsonSerializer pJson)
		{
			// continue
		}
	};
	
	/**
	 * logActivity compares against this exact instance to decide whether cross serializers run.
	 */
	protected static final IActLogJsonSerializer ACTLOGTYPESER_SKIP = new IActLogJsonSerializer()
	{
		@Override
		public void serializeProps(IActLogType pType, Object[] pProps, IJsonSerializer pJson)
		{
			// continue
		}
	};
	
	/**
	 * Serves both as a type serializer and as a property serializer. In the type form, each member
	 * reads its field or method from pType itself, since the annotated members belong to the
	 * type's class.
	 */
	protected static class ActLogAnnotList extends ArrayList<IActLogPropertyJsonSerializer> implements IActLogPropertyJsonSerializer, IActLogJsonSerializer
	{
		@Override
		public void serializeProps(IActLogType pType, Object pProp, IJsonSerializer pJson)
		{
			for (IActLogPropertyJsonSerializer vSer : this)
			{
				vSer.serializeProps(pType, pProp, pJson);
			}
		}
		@Override
		public void serializeProps(IActLogType pType, Object[] pProps, IJsonSerializer pJson)
		{
			for (IActLogPropertyJsonSerializer vSer : this)
			{
				vSer.serializeProps(pType, pType, pJson);
			}
		}
	}
	
	protected static class ActLogAnnotMethod implements IActLogPropertyJsonSerializer
	{
		protected String fKey;
		protected Method fMethod;
		
		public ActLogAnnotMethod(String pKey, Method pMethod)
		{
			fKey = pKey;
			fMethod = pMethod;
			// Lets private annotated members be read.
			fMethod.setAccessible(true);
		}
		
		@Override
		public void serializeProps(IActLogType pType, Object pProp, IJsonSerializer pJson)
		{
			try
			{
				Object vObj = fMethod.invoke(pProp);
				if (vObj != null)
				{
					pJson.key(fKey).val(vObj);
				}
			}
			catch (Exception e)
			{
				// Any reflection failure, such as a method that needs arguments, propagates
				// wrapped and aborts the whole entry.
				throw LogMgr.wrapMessage(e, "Invalid method for @ActLogField annotation: "+fMethod);
			}
		}
	}
	
	protected static class ActLogAnnotField implements IActLogPropertyJsonSerializer
	{
		protected String fKey;
		protected Field fField;
		
		public ActLogAnnotField(String pKey, Field pField)
		{
			fKey = pKey;
			fField = pField;
			fField.setAccessible(true);
		}
		
		@Override
		public void serializeProps(IActLogType pType, Object pProp, IJsonSerializer pJson)
		{
			try
			{
				Object vObj = fField.get(pProp);
				if (vObj != null)
				{
					pJson.key(fKey).val(vObj);
				}
			}
			catch (Exception e)
			{
				throw LogMgr.wrapMessage(e, "Invalid field for @ActLogField annotation: "+fField);
			}
		}	
	}
	
	/**
	 * Returns null when nothing is annotated, so callers can fall back to a skip serializer.
	 * Superclass members are appended first, and within each class fields come before methods;
	 * this sets the key order in the JSON.
	 */
	protected static ActLogAnnotList findAnnotatedFields(ActLogAnnotList pListToAppend, Class<?> pClass)
	{
		// Superclass first
		if (pClass.getSuperclass() != Object.class)
		{
			pListToAppend = findAnnotatedFields(pListToAppend, pClass.getSuperclass());
		}
		
		// Now browse declared fields
		for (Field vField : pClass.getDeclaredFields())
		{
			ActLogField vAnn = vField.getAnnotation(ActLogField.class);
			if (vAnn != null)
			{
				if (pListToAppend == null)
				{
					pListToAppend = new ActLogAnnotList();
				}
				pListToAppend.add(new ActLogAnnotField(vAnn.value(), vField));
			}
		}
		
		for (Method vMethod : pClass.getDeclaredMethods())
		{
			ActLogField vAnn = vMethod.getAnnotation(ActLogField.class);
			if (vAnn != null)
			{
				if (pListToAppend == null)
				{
					pListToAppend = new ActLogAnnotList();
				}
				pListToAppend.add(new ActLogAnnotMethod(vAnn.value(), vMethod));
			}
		}
		return pListToAppend;
	}
	
	protected IActLogJsonOutput fOutput;
	protected Map<String, IActLogJsonSerializer> fTypeSerByIri;
	/**
	 * The two concurrent maps are also filled from logActivity on any logging thread. The plain
	 * map and list are only written before the logger starts.
	 */
	protected ConcurrentMap<Class<?>, IActLogJsonSerializer> fTypeSerializer = new ConcurrentHashMap<>();
	protected List<IActLogJsonSerializer> fCrossSerializers;
	protected ConcurrentMap<Class<?>, IActLogPropertyJsonSerializer> fPropSerializer = new ConcurrentHashMap<>(); 
	
	@Override
	public void logActivity(IActLogType pType, Object... pProps)
	{
		// Build the json message
		IJsonSerializer vJson = new JsonSerializer(new WriterClob());
		vJson.startObject();
		// "evt" is always the first key of the entry.
		vJson.key("evt").val(pType.getIRI());
		
		// First try to find a main log type serializer
		IActLogJsonSerializer vMainTypeSer = fTypeSerByIri != null ? fTypeSerByIri.get(pType.getIRI()) : null;
		// Lookup order: IRI map, then the type implementing the interface, then its adapter, then
		// the class cache or annotation scan.
		if (vMainTypeSer == null)
		{
			// Try by interface
			if (pType instanceof IActLogJsonSerializer)
			{
				vMainTypeSer = (IActLogJsonSerializer)pType;
			}
			else
			{
				// Try by adapter
				vMainTypeSer = pType.getAdapted(IActLogJsonSerializer.class);
			}
			// The class cache matches the exact class only. A subclass is not covered by a
			// serializer registered for its parent.
			if (vMainTypeSer == null)
			{
				// Last chance : by annotations, class is cached.
				vMainTypeSer = fTypeSerializer.get(pType.getClass());
				if (vMainTypeSer == null)
				{
					vMainTypeSer = findAnnotatedFields(null, pType.getClass());
					if (vMainTypeSer == null)
					{
						// The skip serializer is cached too, so the reflection scan runs once per
						// class.
						vMainTypeSer = ACTLOGTYPESER_SKIP;
					}
					// If two threads race, the first stored value is kept. Each call still uses
					// the one it computed.
					fTypeSerializer.putIfAbsent(pType.getClass(), vMainTypeSer);
				}
			}
		}
		// Done, serialize the type
		vMainTypeSer.serializeProps(pType, pProps, vJson);
		

		// Cross serializers are applied if the type serializer does nothing or if some props are set
		if (fCrossSerializers != null && (vMainTypeSer == ACTLOGTYPESER_SKIP || ActLogType.containsProps(pProps)))
		{
			// For example, a type with annotated fields logged with only null props gets no cross
			// output.
			for (int i=0; i<fCrossSerializers.size(); i++)
			{
				fCrossSerializers.get(i).serializeProps(pType, pProps, vJson);
			}
		}
		
		// serialized all objects
		for (int i=0; i<pProps.length; i++)
		{
			// Skip the null objects
			if (pProps[i] != null)
			{
				// JSON Properties serializer for this object
				Object vProp = pProps[i];
				IActLogPropertyJsonSerializer vPropSer = null;
				
				// Look for a cached serializer in the class hierarchy
				Class<?> vClass = vProp.getClass();
				// Walks superclasses only; interfaces are not looked up. Props whose class is
				// exactly Object skip the cache.
				while (!vClass.equals(Object.class))
				{
					vPropSer = fPropSerializer.get(vClass);
					if (vPropSer != null)
					{
						// The serializer is found, cache serializer for more specific class and ser
						vPropSer.serializeProps(pType, vProp, vJson);
						if (vClass != vProp.getClass())
						{
							// Add to cache using the cost of a new hashkey and a concurrent put
							fPropSerializer.put(vProp.getClass(), vPropSer);
						}
						break;
					}
					// Search parents
					vClass = vClass.getSuperclass();
				}
	
				// If we got there, no serializer is yet found
				if (vClass.equals(Object.class))
				{
					// Last chance
					if (vProp instanceof IActLogPropertyJsonSerializer)
					{
						// Reached only when the whole superclass chain missed the cache.
						vPropSer = (IActLogPropertyJsonSerializer)vProp;
					}
					else if (vProp instanceof IAdaptable)
					{
						vPropSer = ((IAdaptable)vProp).getAdapted(IActLogPropertyJsonSerializer.class);
					}
					if (vPropSer == null)
					{
						vPropSer = findAnnotatedFields(null, vProp.getClass());
					}
	
					if (vPropSer == null)
					{
						// Log it
						LogMgr.publishTrace("ActivityLog : no serializer for prorperty %s", ILogMsg.LogType.Info, vProp.getClass());
						// Caching the skip serializer means this trace is logged once per class.
						vPropSer = PROPSER_SKIP;
					}
					// Cache it
					fPropSerializer.put(vProp.getClass(), vPropSer);
					// Whatever this first instance yielded is cached for its class and reused for
					// later instances and subclasses. A prop serializing itself must therefore use
					// the pProp argument, not its own state.
					vPropSer.serializeProps(pType, vProp, vJson);
				}
			}
		}
		
		// The cast holds because the serializer was built on the WriterClob above.
		fOutput.writeEntryLog(pType, (IClob)vJson.getAppendable(), vJson);
	}
	
	@Override
	public void startActLogger()
	{
		fOutput.startActLogger();
	}
	
	/**
	 * Mark the activity logger as stopped
	 */
	@Override
	public void stopActLogger()
	{
		fOutput.stopActLogger();
	}
		
	/**
	 * Add a global serializer for an actlog type iri. Must be call during tuning or constructor,
	 * Before the logger starts.
	 * @param pType
	 * @param pSerializer
	 */
	public void addActLogTypeSerializerByIri(String pType, IActLogJsonSerializer pSerializer)
	{
		if (fTypeSerByIri == null)
		{
			// HashMap is not thread-safe, so this must be called before logging starts.
			fTypeSerByIri = new HashMap<>();
		}
		fTypeSerByIri.put(pType, pSerializer);
	}
	
	/**
	 * Add a global serializer for an actlog type class. Note that subclasses must be explicitely declared with this method
	 * Must be call during tuning or constructor, Before the logger starts.
	 * @param pClass
	 * @param pSerializer
	 */
	public void addActLogTypeSerializer(Class<?> pClass, IActLogJsonSerializer pSerializer)
	{
		fTypeSerializer.put(pClass, pSerializer);
	}
	
	/**
	 * Cross serializer is something that receives all events and all properties. They are only used if
	 * the type serializer does nothing or if some properties are not null.
	 * @param pSerializer
	 */
	public void addCrossSerializer(IActLogJsonSerializer pSerializer)
	{
		if (fCrossSerializers == null)
		{
			fCrossSerializers = new ArrayList<IActLogJsonSerializer>();
		}
		fCrossSerializers.add(pSerializer);
	}
	
	/**
	 * Add a property serializer for this class.
	 * @param pClass
	 * @param pSerializer
	 */
	public void addPropsSerializer(Class<?> pClass, IActLogPropertyJsonSerializer pSerializer)
	{
		// Subclasses of pClass also find this serializer through the superclass walk in
		// logActivity.
		fPropSerializer.put(pClass, pSerializer);
	}
	
	/**
	 * Must be set by configuration or constructor
	 * @param pOutput
	 */
	public void setOutput(IActLogJsonOutput pOutput)
	{
		fOutput = pOutput;
	}
	
	public IActLogJsonOutput getOutput()
	{
		return fOutput;
	}
	
	public static interface IActLogJsonOutput
	{
		/**
		 * Write the activity to some destination, this method should write one message
		 * @param pType
		 * @param pClob The raw JSON
		 * @param pJson The JSON serializer.
		 */
		void writeEntryLog(IActLogType pType, IClob pClob, IJsonSerializer pJson);
		
		/**
		 * Start the output
		 */
		void startActLogger();
		
		/**
		 * Mark the output as stopped
		 */
		void stopActLogger();
	}

	/**
	 * "Global" JSON serializer for an ActLogType
	 */
	public static interface IActLogJsonSerializer
	{
		/**
		 * Complete the JSON
		 * @param pType
		 * @param pProps
		 * @param pJson
		 */
		void serializeProps(IActLogType pType, Object[] pProps, IJsonSerializer pJson);
	
	}

	/**
	 * Additional JSON serializer for a property
	 */
	public static interface IActLogPropertyJsonSerializer
	{
		/**
		 * Complete the JSON
		 * @param pType
		 * @param pProp
		 * @param pJson
		 */
		void serializeProps(IActLogType pType, Object pProp, IJsonSerializer pJson);
	}
}

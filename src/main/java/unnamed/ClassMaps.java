/*
 * Takes separate HashMap copies of the four maps a ClassMapSource exposes: method, service, stream
 * and field. Later changes to the source's maps therefore do not show here, and changes here do
 * not reach the source. The static getters hand out these copies themselves, not new ones.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class ClassMaps {
	public final Map methodMap;
	public final Map serviceMap;
	public final Map streamMap;
	public final Map fieldMap;
	
	public ClassMaps(ClassMapSource source, MapOptions options) {
		serviceMap = new HashMap(ClassMapSource.getServiceMap(source));
		methodMap = new HashMap(ClassMapSource.getMethodMap(source));
		streamMap = new HashMap(ClassMapSource.getStreamMap(source));
		fieldMap = new HashMap(ClassMapSource.getFieldMap(source));
	}
	
	public static Map getMethodMap(ClassMaps maps) {
		return maps.methodMap;
	}
	
	public static Map getServiceMap(ClassMaps maps) {
		return maps.serviceMap;
	}
	
	public static Map getFieldMap(ClassMaps maps) {
		return maps.fieldMap;
	}
	
	public static Map getStreamMap(ClassMaps maps) {
		return maps.streamMap;
	}
}

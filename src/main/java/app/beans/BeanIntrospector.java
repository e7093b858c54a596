/*
 * Reflects over a class's public methods, inherited ones included, either to list them by name or
 * to merge get/set methods into property records. collectProperties names each property with
 * decapitalize and joins getter and setter through a name-keyed map, returning its values in no
 * set order.
 */
package app.beans;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

public class BeanIntrospector {    
   
    /**
     * Only the first character is lowercased, with Locale.US so the default locale cannot change
     * it; "FooBar" becomes "fooBar" and "URL" becomes "uRL". Null or empty input is returned as
     * given.
     */
    public static String decapitalize(String name) {
        if (name == null || name.length() == 0) {
            return name;
        }
        char chars[] = name.substring(0, 1).toLowerCase(Locale.US).
                                                        toCharArray();
        StringBuilder ret = new StringBuilder();
        ret.append(chars);
        if (name.length() > 1){
            ret.append(name.substring(1));
        }
        return ret.toString();
    }
    
    /**
     * Each overload becomes its own entry sharing a name, in getMethods order.
     */
    public static MethodEntry[] listMethods(Class<?> beanType) {
        ArrayList<MethodEntry> ret = new ArrayList<>();
        for(Method m : beanType.getMethods()) {            
            ret.add(new MethodEntry(m.getName(), m));
        }
        return ret.toArray(new MethodEntry[] {});
    }
    
    // Groups public get/set methods into properties keyed by decapitalized name.
    public static BeanPropertyInfo[] collectProperties(Class<?> beanType) {
        HashMap<String, BeanPropertyInfo> map = new HashMap<>();
            
        for(Method m : beanType.getMethods()) {
            
            String method_name = m.getName();
            int read = method_name.startsWith("get") && method_name.length() > 3 ? 1 : 0;
            int write = method_name.startsWith("set") && method_name.length() > 3 ? 1 : 0;
            if (read == 0 && write == 0) {
                continue;
            }
            String prop_name = decapitalize(method_name.substring(3));
            // The entry is added before the parameter checks, so a name whose methods all fail
            // them still yields a record with null methods and type.
            BeanPropertyInfo bp_info = map.get(prop_name);
            if (bp_info == null) {
                bp_info = new BeanPropertyInfo(prop_name);
                map.put(prop_name, bp_info);
            }
            
            Class<?>[] param_types = m.getParameterTypes();   
            Class<?> property_type;
            
            if (write == 1) {
                if (param_types.length != 1) {
                    continue;
                }
                bp_info.setWriteMethod(m);
                property_type = param_types[0];
            }
            else {
                if (read == 0 || param_types.length != 0) {
                    continue;
                }
                bp_info.setReadMethod(m);
                // A getter sets the type only if no setter has, so a one-argument setter's
                // parameter type wins in either arrival order.
                if (bp_info.getPropertyType() != null) {
                    continue;
                }
                property_type = m.getReturnType();
            }
            
            bp_info.setPropertyType(property_type);
        }  
        
        Collection<BeanPropertyInfo> mc = map.values();
        return mc.toArray(new BeanPropertyInfo[] {});
    }
    
}

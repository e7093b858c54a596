/*
 * Pairs a reflected Method with its name, one per public method from BeanIntrospector.listMethods.
 */
package app.beans;

import java.lang.reflect.Method;

public class MethodEntry { 
    public String name;
    public Method method;
    
    public MethodEntry(String name, Method m) {
        this.name = name;
        this.method = m;
    }
    
    public Method getMethod() {
        return this.method;
    }
    
    public String getName() {
        return this.name;
    }
}

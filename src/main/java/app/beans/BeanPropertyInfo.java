/*
 * Mutable record of one property's name, read and write methods and type, filled by
 * BeanIntrospector.collectProperties; methods and type may stay null.
 */
package app.beans;

import java.lang.reflect.Method;

public class BeanPropertyInfo {
    public Method writeMethod;
    public Method readMethod;
    public Class<?> propertyType;
    public String name;

    public BeanPropertyInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Method getWriteMethod() {
        return writeMethod;
    }

    public void setPropertyType(Class<?> pt) {
        propertyType = pt;
    }

    public void setReadMethod(Method rm) {
        readMethod = rm;
    }

    public void setWriteMethod(Method wm) {
        writeMethod = wm;
    }
}

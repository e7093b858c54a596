/*
 * Defines a singleton Unit whose text matches the toString of kotlin.Unit.
 */
package app.util.kotlin

public object Unit {
    override fun toString(): String = "kotlin.Unit"
}

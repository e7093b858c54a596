/*
 * Holds a rule's id and its ordered finder steps, filled by parseRule.
 */
package app.belroto.rules

class ExtraRule {
    var ruleId: String = ""
    val finders: ArrayList<Any> = ArrayList()
}

/*
 * Parses JSON rules into ordered finder steps and runs them over accessibility nodes. Each run
 * keeps a context map from string ids to node wrappers, seeded with the start node under
 * "_origin". A step reads the entry named by its inNodeId, and search, index and child steps write
 * a new entry under their outNodeId. runFinders stops at the first exist or content-description
 * step and returns its answer. runFindersCollectResults walks the steps and adds chosen nodes to
 * the caller's app-name and developer-name lists. Nodes fetched during a run are recycled, except
 * the start node and nodes handed back.
 */
package app.belroto.rules

import android.view.accessibility.AccessibilityNodeInfo
import com.google.gson.Gson
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.belroto.compose.A11yNodeWrapper
import com.pelsavio.tmmssuite.scan.internal.belroto.compose.CDContainFinder
import com.pelsavio.tmmssuite.scan.internal.belroto.compose.CDNotNullFinder
import com.pelsavio.tmmssuite.scan.internal.belroto.compose.ChildFinder
import com.pelsavio.tmmssuite.scan.internal.belroto.compose.ExistFinder
import com.pelsavio.tmmssuite.scan.internal.belroto.compose.IndexFinder
import com.pelsavio.tmmssuite.scan.internal.belroto.compose.ResultFinder
import com.pelsavio.tmmssuite.scan.internal.belroto.compose.SearchFinder
import org.json.JSONArray
import org.json.JSONObject

class FinderRunner {

    /**
     * Run list of finders step by step.
     * Returns the result of the first exist or content description finder,
     * false if there is none or an error occurs. Visited nodes are recycled.
     */
    fun runFinders(
        finders: List<Any>,
        node: AccessibilityNodeInfo,
        appNames: MutableList<AccessibilityNodeInfo>
    ): Boolean {
        // Every node fetched by the steps is added here, and the finally block recycles them
        // whether the run returns or throws.
        val nodeSet = HashSet<AccessibilityNodeInfo>()
        try {
            val context = HashMap<String, A11yNodeWrapper>()
            // Steps reach the start node through the id "_origin"; a first step naming any other
            // inNodeId finds no entry and fails.
            context["_origin"] = A11yNodeWrapper(false, node, null)

            for (finder in finders) {
                if (finder is SearchFinder) {
                    val result = matchSearch(finder, context, nodeSet)
                    // A failed search, index or child step is only logged and the loop goes on; a
                    // later step reading the outNodeId it would have filled sees no entry or an
                    // empty one and fails its own check.
                    if (!result) {
                        Log.debug(TAG, "Search Finder : false")
                        continue
                    }
                    Log.debug(TAG, "Search Finder : true")
                } else if (finder is IndexFinder) {
                    val result = matchIndex(finder, context, nodeSet)
                    if (!result) {
                        Log.debug(TAG, "Index Finder : false")
                        continue
                    }
                    Log.debug(TAG, "Index Finder : true")
                } else if (finder is ChildFinder) {
                    val result = matchChild(finder, context, nodeSet)
                    if (!result) {
                        Log.debug(TAG, "Child Finder : false")
                        continue
                    }
                    Log.debug(TAG, "Child Finder : true")
                } else if (finder is ExistFinder) {
                    val result = matchExist(finder, context)
                    return result
                } else if (finder is CDNotNullFinder) {
                    return matchContentDescNotNull(finder, context)
                } else if (finder is CDContainFinder) {
                    var contains = finder.contains
                    // The placeholder "__app_name__" is replaced by the text of the first node in
                    // appNames; when appNames is empty the literal placeholder is searched for
                    // instead.
                    if ("__app_name__".equals(contains) && appNames.isNotEmpty()) {
                        contains = appNames[0].text.toString()
                    }
                    return matchContentDescContains(finder, contains, context)
                }
            }
            // Example: a rule made only of search and child steps ends here with false even when
            // every step matched.
            return false
        } catch (throwable: Throwable) {
            return false
        } finally {
            nodeSet.forEach {
                // The start node belongs to the caller and is left usable; the check uses equals,
                // so a fetched node equal to it is skipped as well.
                if (it != node) {
                    try {
                        it.recycle()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Run list of finders step by step and collect the app name and developer name nodes.
     * Visited nodes that are not collected are recycled.
     */
    fun runFindersCollectResults(
        finders: List<Any>,
        node: AccessibilityNodeInfo,
        appNameNodes: MutableList<AccessibilityNodeInfo>,
        devNameNodes: MutableList<AccessibilityNodeInfo>
    ) {
        val nodeSet = HashSet<AccessibilityNodeInfo>()
        try {
            val context = HashMap<String, A11yNodeWrapper>()
            context["_origin"] = A11yNodeWrapper(false, node, null)

            for (finder in finders) {
                if (finder is SearchFinder) {
                    val result = matchSearch(finder, context, nodeSet)
                    if (!result) {
                        Log.debug(TAG, "Search Finder : false")
                        // Unlike runFinders, a failed search, index or child step ends the run at
                        // once; nodes collected by earlier result steps stay in the lists.
                        return
                    }
                    Log.debug(TAG, "Search Finder : true")
                } else if (finder is IndexFinder) {
                    val result = matchIndex(finder, context, nodeSet)
                    if (!result) {
                        Log.debug(TAG, "Index Finder : false")
                        return
                    }
                    Log.debug(TAG, "Index Finder : true")
                } else if (finder is ChildFinder) {
                    val result = matchChild(finder, context, nodeSet)
                    if (!result) {
                        Log.debug(TAG, "Child Finder : false")
                        return
                    }
                    Log.debug(TAG, "Child Finder : true")
                } else if (finder is ResultFinder) {
                    // Result steps don't end the loop, so one rule can add several nodes to each
                    // list.
                    collectResult(finder, context, appNameNodes, devNameNodes)
                }
            }
            return
        } catch (throwable: Throwable) {
            return
        } finally {
            nodeSet.forEach {
                // Collected nodes are returned unrecycled, leaving them to the caller; the
                // contains checks also cover nodes the lists held before this call.
                if (it != node &&
                    !devNameNodes.contains(it) &&
                    !appNameNodes.contains(it)
                ) {
                    try {
                        it.recycle()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun matchExist(
        finder: ExistFinder,
        context: HashMap<String, A11yNodeWrapper>
    ): Boolean {
        val node = context[finder.inNodeId]
        return node != null && node.node != null
    }

    /**
     * Picks one node out of a list entry. Example: with three listed nodes, index 1 stores the
     * second under outNodeId and returns true, while index 3 stores an entry with no node and
     * returns false. A missing, non-list or empty entry returns false and writes nothing.
     */
    private fun matchIndex(
        finder: IndexFinder,
        context: HashMap<String, A11yNodeWrapper>,
        nodeSet: HashSet<AccessibilityNodeInfo>
    ): Boolean {
        val node = context[finder.inNodeId]
        if (node == null || !node.isList) {
            return false
        }
        val listNodes = node.list

        if (listNodes == null || listNodes.isEmpty()) {
            return false
        }
        if (listNodes.size > finder.index) {
            val delegate: AccessibilityNodeInfo = listNodes.get(finder.index)
            // Update context
            context[finder.outNodeId] = A11yNodeWrapper(false, delegate, null)
            // Every listed node joins the recycle set, not just the chosen one.
            listNodes.forEach {
                nodeSet.add(it)
            }
            return true
        } else {
            context[finder.outNodeId] = A11yNodeWrapper(false, null, null)
        }
        return false
    }

    /**
     * Steps from a single node to one child. Example: with childCount 2, index 1 stores the second
     * child and returns true, while index 2 stores an entry with no node and returns false; a
     * missing or list entry writes nothing.
     */
    private fun matchChild(
        finder: ChildFinder,
        context: HashMap<String, A11yNodeWrapper>,
        nodeSet: HashSet<AccessibilityNodeInfo>
    ): Boolean {
        val node = context[finder.inNodeId]
        val rawNode = node?.node

        if (node == null || node.isList || rawNode == null) {
            return false
        }
        if (rawNode.childCount > finder.index) {
            val childNode = rawNode.getChild(finder.index)
            // Update context
            context[finder.outNodeId] = A11yNodeWrapper(false, childNode, null)
            nodeSet.add(rawNode)
            nodeSet.add(childNode)
        } else {
            context[finder.outNodeId] = A11yNodeWrapper(false, null, null)
            return false
        }
        return true
    }

    private fun matchContentDescNotNull(
        finder: CDNotNullFinder,
        context: HashMap<String, A11yNodeWrapper>
    ): Boolean {
        val node = context[finder.inNodeId]
        val rawNode = node?.node ?: return false

        val cd = rawNode.contentDescription
        return cd != null && cd.isNotEmpty()
    }

    /**
     * Needs a non-empty content description containing s, e.g. "Install Foo" contains "Foo". A
     * null s becomes "", which every non-empty description contains, so the check then only needs
     * a description.
     */
    private fun matchContentDescContains(
        finder: CDContainFinder,
        s: String?,
        context: HashMap<String, A11yNodeWrapper>
    ): Boolean {
        val node = context[finder.inNodeId]
        val rawNode = node?.node ?: return false

        val cd = rawNode.contentDescription
        return if (cd == null || cd.isEmpty()) {
            false
        } else cd.contains(s ?: "")
    }

    /**
     * finder.type 1 adds the node to appNameNodes and 2 to devNameNodes; other types, list entries
     * and missing nodes add nothing.
     */
    private fun collectResult(
        finder: ResultFinder,
        context: HashMap<String, A11yNodeWrapper>,
        appNameNodes: MutableList<AccessibilityNodeInfo>,
        devNameNodes: MutableList<AccessibilityNodeInfo>
    ) {
        val node = context[finder.inNodeId]
        val rawNode = node?.node

        if (node == null || node.isList || rawNode == null) {
            return
        }
        if (finder.type == 1) {
            Log.debug(TAG, "Result Finder [name]: ${rawNode.text}")
            appNameNodes.add(rawNode)
        } else if (finder.type == 2) {
            Log.debug(TAG, "Result Finder [dev]: ${rawNode.text}")
            devNameNodes.add(rawNode)
        }
    }

    /**
     * Collects descendants of the single node under inNodeId whose class name matches, and stores
     * them as a list entry under outNodeId. A missing or list entry, or a null or empty className,
     * returns false before anything is written.
     */
    private fun matchSearch(
        searchFinder: SearchFinder,
        context: HashMap<String, A11yNodeWrapper>,
        nodeSet: HashSet<AccessibilityNodeInfo>
    ): Boolean {
        val node = context[searchFinder.inNodeId]
        val rawNode = node?.node
        if (node == null || node.isList || rawNode == null) {
            return false
        }

        val childList = ArrayList<AccessibilityNodeInfo>()

        if (searchFinder.className.isNullOrEmpty()) {
            return false
        } else {
            searchChildren(
                searchFinder.className,
                searchFinder.matchType,
                searchFinder.countLimit,
                rawNode,
                childList,
                nodeSet
            )
        }

        return if (childList.isNotEmpty()) {
            // Update context
            context[searchFinder.outNodeId] = A11yNodeWrapper(true, null, childList)
            true
        } else {
            // The empty list is stored anyway, so a later index step reading this id finds an
            // empty list and fails.
            context[searchFinder.outNodeId] = A11yNodeWrapper(true, null, childList)
            false
        }
    }

    /**
     * Depth-first walk that stops at matches: a matching child is collected and its subtree
     * skipped, while a non-matching child is searched in turn. Example with countLimit 2: if
     * children 0, 1 and 2 all match, 0 and 1 are collected and child 2 is never fetched.
     */
    private fun searchChildren(
        className: String,
        matchType: Int,
        countLimit: Int,
        parentNode: AccessibilityNodeInfo,
        childList: ArrayList<AccessibilityNodeInfo>,
        nodeSet: HashSet<AccessibilityNodeInfo>
    ) {
        // The parent is tracked even when it has no children, so every node the walk reaches can
        // be recycled.
        nodeSet.add(parentNode)
        if (parentNode.childCount == 0) {
            return
        }
        for (i in 0 until parentNode.childCount) {
            // The cap applies per parent, so for a node with 25 children only children 0 to 19 are
            // examined.
            if (i >= 20) {
                // avoid to scan lots of nodes.
                break
            }
            // childList is shared by every recursive call, so this limit counts matches from the
            // whole walk.
            if (childList.size >= countLimit) {
                // Max count reached.
                break
            }

            val child = parentNode.getChild(i)
            nodeSet.add(child)
            var matched = false

            // Type 1 needs the class name to equal className and type 2 needs it to contain
            // className; any other value leaves matched false, so the walk just descends.
            when (matchType) {
                0 -> {

                }

                1 -> {
                    // equal
                    if (child.className.toString() == className) {
                        matched = true
                    }
                }

                2 -> {
                    // contain
                    if (child.className.toString().contains(className)) {
                        matched = true
                    }
                }
            }
            if (matched) {
                childList.add(child)
            } else {
                searchChildren(
                    className,
                    matchType,
                    countLimit,
                    child,
                    childList,
                    nodeSet
                )
            }
        }
    }

    /**
     * Expects JSON with an "id" string and a "finders" array; each element has a "type" and a
     * "finder" value, read as text and turned by Gson into the finder class named by the type.
     * Unknown types are skipped, and a null or empty input gives a rule with an empty id and no
     * finders.
     */
    fun parseRule(ruleStr: String?): ExtraRule {
        val extraRule = ExtraRule()
        if (ruleStr == null || ruleStr.isEmpty()) {
            return extraRule
        }
        // Errors are swallowed, keeping what was parsed before them: a bad third finder leaves the
        // first two in the rule, while a missing "id" leaves the rule empty.
        try {
            val ruleObj = JSONObject(ruleStr)
            extraRule.ruleId = ruleObj.getString("id")
            val findersArr = JSONArray(ruleObj.getString("finders"))
            for (index in 0 until findersArr.length()) {
                // A non-object element throws here, ending parsing at that element.
                val finderObj = findersArr[index] as JSONObject
                val finderStr = finderObj.getString("finder")
                val type = finderObj.getString("type")
                when (type) {
                    "result" -> {
                        val finder = Gson().fromJson(finderStr, ResultFinder::class.java)
                        extraRule.finders.add(finder)
                    }

                    "search" -> {
                        val finder = Gson().fromJson(finderStr, SearchFinder::class.java)
                        extraRule.finders.add(finder)
                    }

                    "cd_contains" -> {
                        val finder = Gson().fromJson(finderStr, CDContainFinder::class.java)
                        extraRule.finders.add(finder)
                    }

                    "child" -> {
                        val finder = Gson().fromJson(finderStr, ChildFinder::class.java)
                        extraRule.finders.add(finder)
                    }

                    "exist" -> {
                        val finder = Gson().fromJson(finderStr, ExistFinder::class.java)
                        extraRule.finders.add(finder)
                    }

                    "index" -> {
                        val finder = Gson().fromJson(finderStr, IndexFinder::class.java)
                        extraRule.finders.add(finder)
                    }

                    "cd_not_null" -> {
                        val finder = Gson().fromJson(finderStr, CDNotNullFinder::class.java)
                        extraRule.finders.add(finder)
                    }

                    else -> {}
                }
            }
        } catch (e: Exception) {
        }
        return extraRule
    }

    companion object {
        private const val TAG = "GPA11yFinderRunner"
    }
}

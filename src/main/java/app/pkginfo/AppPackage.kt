/*
 * Holds a package name that is fixed when the object is created.
 */
package app.pkginfo

class AppPackage {
    val packageName: String

    constructor(packageName: String) {
        this.packageName = packageName
    }

}

/*
 * Immutable record pairing a package name and optional class name with a drawable resource id.
 */
package net.elrivo.butterfly.launcher;

public class IconMap {

    public final String mPackageName;
    public final String mClassName;
    public final int    mResid;

    IconMap(String packageName, String className, int resid) {
        mPackageName = packageName;
        mClassName = className;
        mResid = resid;
    }

}

package app.http2;

/**
 * A view plugin declared by an installed app in its "xone_views" meta-data: the package that
 * holds it, the alias the mappings use as classid, and the class that implements it.
 */
public final class ViewPluginInfo {
    public final String packageName;
    public final String alias;
    public final String className;

    public ViewPluginInfo(String packageName, String alias, String className) {
        this.packageName = packageName;
        this.alias = alias;
        this.className = className;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAlias() {
        return alias;
    }

    public String getClassName() {
        return className;
    }
}

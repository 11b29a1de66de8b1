package org.quavilia.taxi42.common;

/**
 * A navigation app: its label, its package, the URI pattern that starts it (with placeholders
 * such as [{To-Lat}]) and the address to install it from.
 */
public class AndroidNavigationMethod {

    private final String displayName;
    private final String packageName;
    private final String uriPattern;
    private final String alternativeUri;

    public AndroidNavigationMethod(String displayName, String packageName, String uriPattern, String alternativeUri) {
        this.displayName = displayName;
        this.packageName = packageName;
        this.uriPattern = uriPattern;
        this.alternativeUri = alternativeUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUriPattern() {
        return uriPattern;
    }

    public String getAlternativeUri() {
        return alternativeUri;
    }
}

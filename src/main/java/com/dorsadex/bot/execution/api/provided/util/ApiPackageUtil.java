/*
 * Classifies class names and resource paths against fixed lists, by prefix or by exact name. Two
 * checks recognise JDK classes and JDK system resources. A third decides whether a class belongs
 * to the allowed API, and a fourth whether a resource is on an exact-name allow list. Class checks
 * use dotted names and resource checks use slash-separated paths, so the two kinds of list cannot
 * be swapped.
 */
package com.dorsadex.bot.execution.api.provided.util;

import org.apache.commons.lang3.StringUtils;

public final class ApiPackageUtil {

    /**
     * Every class under this prefix must also match COM_DORSADEX_PACKAGES, even if it would
     * match GLOBAL_PACKAGES.
     */
    private static final String COM_DORSADEX_PACKAGE = "com.dorsadex.";
    
    /**
     * This prefix is excluded even where a COM_DORSADEX_PACKAGES entry would match it.
     */
    private static final String ODF_PACKAGE = "com.dorsadex.odf";

    /**
     * Dotted prefixes that each end in a dot, so only whole package segments match.
     */
    private static final String[] JAVA_PACKAGES = {
            "java.",
            "javax.",
            "com.sun.",
            "com.oracle.",
            "jdk.",
            "oracle.",
            "sun.",
            "org.ietf.jgss.",
            "org.jcp.xml.dsig.internal.",
            "org.w3c.dom.",
            "org.omg.",
            "org.xml.sax.",
            "javafx.",
            "netscape."
    };
    
    /**
     * Slash-separated prefixes of resource paths; the META-INF entries name single files or
     * service-file prefixes rather than directories.
     */
    private static final String[] JAVA_SYSTEM_RESOURCES = {
            "com/sun/",
            "java/lang/",
            "javax/",
            "com/oracle/",
            "sun/",
            "META-INF/mailcap.default",
            "META-INF/MANIFEST.MF",
            "META-INF/mimetypes.default",
            "META-INF/services/com.sun.tools.internal.",
            "META-INF/services/javax.print.",
            "META-INF/services/javax.sound.",
            "META-INF/services/sun.java2d.",
            "META-INF/services/sun.util.spi."
    };
    
    /**
     * Some entries have no trailing dot, so they also match sibling packages or classes that share
     * the prefix. For example, "com.dorsadex.autoit.driver" matches
     * "com.dorsadex.autoit.driverX".
     */
    private static final String[] COM_DORSADEX_PACKAGES = {
            "com.dorsadex.autoit.driver",
            "com.dorsadex.bot.",
            "com.dorsadex.common.browser.",
            "com.dorsadex.common.utils.",
            "com.dorsadex.rpa.",
            "com.dorsadex.studio.rpa.recorder.api.",
            "com.dorsadex.task.execution.configuration",
            "com.dorsadex.universal.",
            "com.dorsadex.util.jwt.",
            "com.dorsadex.utils.",
            "com.dorsadex.dorsatix.plugin.automl",
            "com.dorsadex.machine.properties.LocalDorsaTixTaskExecutorProperty",
            "com.dorsadex.task.dorsatix.DorsatixTaskMetadataConstants",
            "com.dorsadex.utils.net.UriUtils"
    };
    
    /**
     * Consulted only for names outside "com.dorsadex.". Entries without a trailing dot, such as
     * "groovy" or "org.slf4j", also match longer names like "groovyx.Foo" or "org.slf4jx.Foo".
     */
    private static final String[] GLOBAL_PACKAGES = {
            "com.zallero.crowdcontrol.dorsatix",
            "groovy",
            "org.apache.groovy.",
            "org.codehaus.groovy.",
            "org.dorsatix",
            "org.slf4j",
            "org.openqa.selenium.",
            "org.openqa.grid.",
            "com.thoughtworks.selenium.",
            "marker.NativeLibMarker",
            "com.microsoft.sqlserver.jdbc.",
            "net.sf.saxon."
    };
    
    /**
     * Compared by exact string equality, not by prefix.
     */
    private static final String[] ALLOWED_RESOURCES = {
            "META-INF/services/java.sql.Driver",
            "META-INF/services/org.openqa.selenium.remote.server.DriverProvider",
            "META-INF/services/org.apache.groovy.json.FastStringServiceFactory"
    };

    /**
     * Private and throwing, so even reflective instantiation fails.
     */
    private ApiPackageUtil() {
        throw new UnsupportedOperationException("Can not create utility class");
    }

    public static boolean isPassedClassFromJdk(String className) {
        // startsWithAny returns false for a null name.
        return StringUtils.startsWithAny(className, JAVA_PACKAGES);
    }
    
    public static boolean isJdkSystemResource(String path) {
        return StringUtils.startsWithAny(path, JAVA_SYSTEM_RESOURCES);
    }
    
    public static boolean isPassedClassInApiList(String className) {
        // A "com.dorsadex." name is judged only by the Dorsadex list, so a GLOBAL_PACKAGES match
        // can never admit it. For example, "com.dorsadex.bot.Foo" is true and
        // "com.dorsadex.odf.Foo" is false. A null name throws here, unlike in the other checks.
        if (className.startsWith(COM_DORSADEX_PACKAGE)) {
            return !StringUtils.startsWith(className, ODF_PACKAGE) && StringUtils.startsWithAny(className, COM_DORSADEX_PACKAGES);
        }
        // For example, "org.openqa.selenium.WebDriver" is true and "org.apache.commons.Foo" is
        // false.
        return StringUtils.startsWithAny(className, GLOBAL_PACKAGES);
    }

    public static boolean isPassedResourceInApiList(String name) {
        // equalsAny returns false for null, since no entry is null.
        return StringUtils.equalsAny(name, ALLOWED_RESOURCES);
    }

}

/* Stand-in for part of Confluence's API (Velocity rendering), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** Renders classpath templates with Velocity 1.7, adding no escaping and writing no log. */
public class VelocityUtils {
    private static final VelocityEngine ENGINE = createEngine();

    private VelocityUtils() {
    }

    private static VelocityEngine createEngine() {
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        properties.setProperty("input.encoding", "UTF-8");
        properties.setProperty("output.encoding", "UTF-8");
        VelocityEngine engine = new VelocityEngine();
        engine.init(properties);
        return engine;
    }

    public static String getRenderedTemplate(String templateName, Map<String, ?> context) {
        StringWriter writer = new StringWriter();
        ENGINE.getTemplate(templateName, "UTF-8").merge(new VelocityContext(new HashMap<String, Object>(context)), writer);
        return writer.toString();
    }
}

/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.connector;

import com.bradato.connector.visitor.history.H2History;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.server.component.ingest.DocumentModifyingTransformer;
import com.bradato.security.authentication.AuthenticationProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Does the platform's part: builds a component from a properties file and starts it.
 * <ul>
 * <li>class= names the component; every other key is a bean property set through its setter
 * (String, int, boolean, a comma-separated List, a Map as comma-separated key=value pairs);</li>
 * <li>config.class= with config.* keys builds the configuration bean handed to setConfig;</li>
 * <li>a scanner is validated, given an H2History when incrementalModeActivated is true, and started;</li>
 * <li>a transformer processes a document for each pair of arguments: a field name and a file holding its value;</li>
 * <li>an authentication provider authenticates the user name and password given as arguments.</li>
 * </ul>
 * A BradatoException ends the run with its error code and message on one line, and exit code 1.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        try {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(args[0])) {
                props.load(in);
            }
            Object component = create(props);
            String[] rest = Arrays.copyOfRange(args, 1, args.length);
            if (component instanceof DocumentModifyingTransformer) {
                for (int i = 0; i + 1 < rest.length; i += 2) {
                    IngestDocument doc = new IngestDocument(rest[i + 1]);
                    doc.setField(rest[i], new String(Files.readAllBytes(Paths.get(rest[i + 1])), "UTF-8"));
                    ((DocumentModifyingTransformer) component).processDocument(doc);
                    System.out.println("document: " + doc);
                }
            } else if (component instanceof AuthenticationProvider) {
                System.out.println("authenticated: " + ((AuthenticationProvider) component).authenticate(rest[0], rest[1]));
            } else {
                scan(component);
            }
        } catch (BradatoException e) {
            System.out.println(describe(e));
            System.exit(1);
        }
    }

    /**
     * Build a component from its properties.
     */
    public static Object create(Properties props) throws Exception {
        Object component = build(props, "");
        if (props.getProperty("config.class") != null) {
            Object config = build(props, "config.");
            for (Method m : component.getClass().getMethods()) {
                if (m.getName().equals("setConfig") && m.getParameterTypes()[0].isInstance(config)) {
                    m.invoke(component, config);
                }
            }
        }
        return component;
    }

    /**
     * Validate and start a scanner, as the platform does.
     */
    public static void scan(Object scanner) throws Exception {
        invoke(scanner, "validateConfiguration");
        UserDirectoryScanner directoryScanner = scanner instanceof UserDirectoryScanner ? (UserDirectoryScanner) scanner : null;
        if (directoryScanner != null && directoryScanner.incrementalModeActivated) {
            directoryScanner.history = new H2History(new File(directoryScanner.incrementalDataDir));
        }
        try {
            invoke(scanner, "start");
        } finally {
            if (directoryScanner != null && directoryScanner.history != null) {
                directoryScanner.history.close();
            }
        }
    }

    /**
     * @return the error code and message of the exception and of each cause, on one line.
     */
    public static String describe(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            sb.append(sb.length() == 0 ? "" : " <- ");
            sb.append(t instanceof BradatoException ? ((BradatoException) t).getErrorCode().name() + ": " + t.getMessage() : t.toString());
        }
        return sb.toString();
    }

    private static Object build(Properties props, String prefix) throws Exception {
        Object bean = Class.forName(props.getProperty(prefix + "class").trim()).getDeclaredConstructor().newInstance();
        for (String key : props.stringPropertyNames()) {
            String name = key.startsWith(prefix) ? key.substring(prefix.length()) : "";
            if (!name.isEmpty() && !name.equals("class") && !name.contains(".")) {
                setProperty(bean, name, props.getProperty(key).trim());
            }
        }
        return bean;
    }

    private static void setProperty(Object bean, String name, String value) throws Exception {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                Class<?> type = m.getParameterTypes()[0];
                Object arg = value;
                if (type == int.class) {
                    arg = Integer.parseInt(value);
                } else if (type == boolean.class) {
                    arg = Boolean.parseBoolean(value);
                } else if (type == List.class) {
                    arg = Arrays.asList(value.split("\\s*,\\s*"));
                } else if (type == Map.class) {
                    Map<String, String> map = new LinkedHashMap<String, String>();
                    for (String pair : value.split("\\s*,\\s*")) {
                        map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    }
                    arg = map;
                }
                m.invoke(bean, arg);
                return;
            }
        }
        throw new IllegalArgumentException("No property " + name + " on " + bean.getClass().getName());
    }

    private static void invoke(Object target, String method) throws Exception {
        try {
            target.getClass().getMethod(method).invoke(target);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}

/*
 * Turns a file of Java statements into a live instance of an abstract class. create reads the
 * file, wraps it as the body of the class's abstract method, compiles a subclass with Janino and
 * instantiates it. The last body text and instance are cached, so an unchanged file costs only a
 * read.
 */
package valvadex.agent.plugin;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import org.codehaus.janino.ClassBodyEvaluator;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.ref.BOOLEAN;
import valvadex.util.FileUtil;

/**
 * Compiles plugin_dir/NAME.x, a method body, into a subclass of the plugin class NAME. A body that
 * does not compile keeps the previous instance, since the caller stores the result in the plugIn slot.
 */
public class PluginLoader {
	private final Class<?> cls;
	private String[] paramName = {};
	/**
	 * Set before compiling, so a body that fails to compile is not retried until the file text
	 * changes.
	 */
	private String body;
	private Object last;

	public PluginLoader(Class<?> cls) {
		this.cls = cls;
	}

	public PluginLoader setParamName(String[] paramName) {
		this.paramName = paramName;
		return this;
	}

	public Object create(ClassLoader loader, BOOLEAN modified) {
		File file = new File(Configure.getInstance().plugin_dir, cls.getSimpleName() + ".x");
		byte[] b = FileUtil.readAll(file);
		if (b == null) {
			body = null;
			return last = null;
		}
		String s = new String(b, StandardCharsets.UTF_8);
		if (s.equals(body))
			return last;
		body = s;
		try {
			Method m = null;
			for (Method x : cls.getMethods())
				if (Modifier.isAbstract(x.getModifiers()))
					m = x;
			StringBuilder src = new StringBuilder("public void ").append(m.getName()).append('(');
			Class<?>[] t = m.getParameterTypes();
			for (int i = 0; i < t.length; i++)
				src.append(i == 0 ? "" : ", ").append(t[i].getCanonicalName()).append(' ').append(paramName[i]);
			ClassBodyEvaluator e = new ClassBodyEvaluator();
			// Uses the caller's loader only when it resolves cls to this very Class, so the
			// subclass extends the same class its users expect.
			e.setParentClassLoader(sees(loader) ? loader : cls.getClassLoader());
			e.setExtendedClass(cls);
			// The newline before the closing brace stops a trailing // comment in the body from
			// hiding it.
			e.cook(file.getPath(), new StringReader(src.append(") {").append(s).append("\n}").toString()));
			last = e.getClazz().newInstance();
			modified.value = true;
			Logger.println("PLUGIN", "loaded " + file);
		} catch (Throwable x) {
			Logger.println("PLUGIN", file + ": " + x);
		}
		return last;
	}

	private boolean sees(ClassLoader loader) {
		try {
			return Class.forName(cls.getName(), false, loader) == cls;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}

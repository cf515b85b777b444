package valvadex.lang.pack;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * What the agent sends; toString() is its one-line wire form: the class name and its public fields.
 */
public class Pack {
	public long time;

	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		// getFields includes inherited public fields, so time is printed too; Java leaves their
		// order unspecified.
		for (Field f : getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			try {
				sb.append(' ').append(f.getName()).append('=').append(f.get(this));
			} catch (IllegalAccessException e) {
			}
		}
		// Newlines become spaces so no value can split the record across lines.
		return sb.toString().replace('\n', ' ').replace('\r', ' ');
	}
}

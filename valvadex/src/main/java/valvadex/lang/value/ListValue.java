/*
 * ArrayList of values, used for trace steps and nested lists.
 */
package valvadex.lang.value;

import java.util.ArrayList;

public class ListValue extends ArrayList<Object> {
}

package com.torlera.gangsonline.support.plist;

import java.util.HashMap;

/**
 * A property list's dict: each key mapped to its value (String, Long, Double, Boolean, a List or
 * a nested PListDict).
 */
public class PListDict extends HashMap<String, Object> {
}

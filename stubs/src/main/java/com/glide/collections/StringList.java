/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.glide.collections;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}

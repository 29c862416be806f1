/*
 * Stand-in for Cling's org.fourthline.cling.model.action.ActionInvocation (UPnP library, not
 * served): an action with its input values (in the order set) and, once run, its output values.
 */
package org.fourthline.cling.model.action;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.Action;

public class ActionInvocation {

	private final Action action;
	private final Map<String, String> input = new LinkedHashMap<String, String>();
	private final Map<String, String> output = new LinkedHashMap<String, String>();

	public ActionInvocation(Action action) {
		this.action = action;
	}

	public Action getAction() {
		return action;
	}

	public void setInput(String name, Object value) {
		input.put(name, value == null ? "" : value.toString());
	}

	public Map<String, String> getInputMap() {
		return input;
	}

	public void setOutput(String name, String value) {
		output.put(name, value);
	}

	/** The output value of that name, or null. */
	public String getOutput(String name) {
		return output.get(name);
	}
}

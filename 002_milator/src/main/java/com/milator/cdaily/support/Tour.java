package com.milator.cdaily.support;

import com.MilaTor.json.JSONUtil;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to represent a guided tour
 */
public class Tour implements Comparable<Tour> {
	private JSONObject def;
	private String className;

	public Tour(JSONObject def) {
		this.def = def;
	}

	@Override
	public int compareTo(Tour o) {
		int compareVal;
		int myPriority = getPriority(), testPriority = o.getPriority();

		if (myPriority > testPriority) {
			compareVal = 1;
		} else if (myPriority < testPriority) {
			compareVal = -1;
		} else {
			compareVal = getId().compareTo(o.getId());
		}
		return compareVal;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Tour && getId().equals(((Tour) obj).getId());
	}

	@Override
	public int hashCode() {
		return def.getString("ID").hashCode();
	}

	/**
	 * Gets the tour ID
	 *
	 * @return get ID
	 */
	public String getId() {
		return def.getString("ID");
	}

	public JSONObject getDefinition() {
		return def;
	}

	public int getPriority() {
		return def.optInt("Priority", Integer.MAX_VALUE);
	}

	public boolean appliesTo(String className) {
		if (className == null) {
			return true;
		}
		boolean isValid = false;
		if (def.has("AppliesToClassNames")) {
			JSONArray array = def.getJSONArray("AppliesToClassNames");
			for (int i = 0; i < array.length(); i++) {
				if (className.equals(array.get(i))) {
					isValid = true;
					break;
				}
			}
		}
		return isValid;
	}

	/**
	 * Checks if the preconditions needed to run this tour are met.
	 *
	 * @param context the full context information
	 * @return true if all preconditions are met, otherwise false.
	 */
	public boolean checkPreconditions(Map<String, Object> context) {
		String preconditionClassName = def.optString("PreConditionClass", null);
		if (preconditionClassName == null) {
			return true;
		}
		Boolean isTrue = Boolean.FALSE;
		try {
			// getting the class can cause a few exceptions
			Class klass = Class.forName(preconditionClassName);
			TourPrecondition theClass = (TourPrecondition) klass.newInstance();

			// now getting the method such that we can invoke it
			Method method = klass.getMethod("meetsPreconditions", String.class, Map.class);

			// and executing the method, may also cause a couple of exceptions
			Object result = method.invoke(theClass, def.getString("ID"), context);

			isTrue = (Boolean) result;
		} catch (ClassNotFoundException e) {
			WebApp.log("Precondition Class: " + preconditionClassName
					+ ". If your class is nested, remember the separator from the parent class is a $", e);
		} catch (ReflectiveOperationException e) {
			WebApp.log("Precondition Class: " + preconditionClassName, e);
		}
		return isTrue;
	}

	/**
	 * Create a string from the current tour
	 *
	 * @param lang the language resource bundle
	 *
	 * @return a JavaScript script element
	 */
	public String toString(ResourceBundle lang) {
		StringBuilder sb = new StringBuilder(2048);
		sb.append("<script type=\"text/javascript\">\n").append(
				"require(['intro','CDailyTour','xstyle/css!introjs.min.css','xstyle/css!introjs-nassim.css','dojo/domReady!'],function(introJs,cdTour){\n")
				.append("cdTour.setTourID(\"").append(getId()).append("\");\n").append("var intro=introJs();\n")
				.append("/*\n\t").append(getId()).append("\n\t").append(def.optString("Description")).append("\n*/\n");
		getOptions(sb, lang);
		addHandlers(sb);
		addSteps(sb, lang);
		sb.append("\n\nintro.start();\n").append("\n});").append("\n</script>");
		this.className = null;
		return sb.toString();
	}

	@Override
	public String toString() {
		if (def == null) {
			return super.toString();
		}
		return def.toString(4);
	}

	/**
	 * Adds the different steps of the tour
	 *
	 * @param sb   the string builder to add the steps
	 * @param lang the language resource bundle
	 */
	private void addSteps(StringBuilder sb, ResourceBundle lang) {
		sb.append("intro.addSteps([");
		JSONArray steps = def.getJSONArray("Steps");
		for (int i = 0; i < steps.length(); i++) {
			JSONObject step = steps.getJSONObject(i);
			if (className != null && step.has("Class") && !className.equals(step.optString("Class"))) {
				continue;
			}
			// separate from a previously written step
			if (sb.charAt(sb.length() - 1) != '[') {
				sb.append(',');
			}
			sb.append("\n\t{");
			// allow element to be nil in case its really a message.
			String selector = step.optString("TargetSelector", null);
			if (selector != null) {
				sb.append("\"element\" : document.querySelectorAll('").append(selector).append("')[0], ");
			}
			StringBuilder captionText = new StringBuilder(256);
			JSONArray captions = step.getJSONArray("Captions");
			for (int j = 0; j < captions.length(); j++) {
				JSONObject caption = captions.getJSONObject(j);
				if (j > 0) {
					captionText.append("<br><br>");
				}
				if (caption.has("Arguments")) {
					JSONArray args = caption.getJSONArray("Arguments");
					String[] theArgs = new String[args.length()];
					for (int k = 0; k < args.length(); k++) {
						theArgs[k] = lang.getString(args.getString(k));
					}
					captionText.append(MessageFormat.format(lang.getString(caption.getString("Caption")), (Object[]) theArgs));
				} else {
					captionText.append(lang.getString(caption.getString("Caption")));
				}
			}
			sb.append("\"intro\" : ").append(JSONUtil.escapeJSON(captionText.toString(), true));
			String position = step.optString("Position", null);
			if (position != null) {
				sb.append(", \"position\" : '").append(position).append('\'');
			}

			sb.append('}');
		}
		sb.append("\n\t]);\n");
	}

	private void addHandlers(StringBuilder sb) {
		String[] methods = new String[]{"onafterchange", "onbeforechange", "onchange", "onexit", "oncomplete"};
		for (String m : methods) {
			String def = this.def.optString(m, "cdTour[\"" + m + "\"]");
			sb.append("intro.").append(m).append('(').append(def).append(");\n");
		}
	}

	private void getOptions(StringBuilder sb, ResourceBundle lang) {
		sb.append("intro.setOption('showStepNumbers',false);\n");
		sb.append("intro.setOption('nextLabel','").append(lang.getString("Next")).append("');\n");
		sb.append("intro.setOption('doneLabel','").append(lang.getString("Finish")).append("');\n");
		sb.append("intro.setOption('prevLabel','").append(lang.getString("Previous")).append("');\n");
		sb.append("intro.setOption('skipLabel','").append(lang.getString("Cancel")).append("');\n");
		sb.append("intro.setOption('disableInteraction', true);\n");

		// verify options for the tour - already did default
		if (!def.has("Options")) {
			return;
		}
		JSONArray options = def.getJSONArray("Options");
		for (int i = 0; i < options.length(); i++) {
			JSONObject current = options.getJSONObject(i);
			Iterator<String> keys = current.keys();
			while (keys.hasNext()) {
				String next = keys.next();
				sb.append("intro.setOption('").append(next).append("',");
				// look for labels, treat them as I18N, etc.
				if (next.indexOf("Label") > 0) {
					sb.append('"').append(lang.getString(current.getString(next))).append('"');
				} else {
					sb.append(current.getString(next));
				}
				sb.append(");\n");
			}
		}
	}
}

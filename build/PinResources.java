/*
 * Reads R.java into a map from "type/field" to a hex id, then scans the aapt dump for spec lines
 * to collect resources in dump order, and finally writes one public entry for each collected
 * resource the map knows. A resource with no matching field is silently left out.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a public.xml that pins every resource defined in res/ to the id that the committed R.java gives it.
 * Usage: java build/PinResources.java DUMP_OF_FIRST_AAPT_PASS R.java OUTPUT_PUBLIC_XML
 */
public class PinResources {
	public static void main(String[] args) throws IOException {
		Map<String, String> ids = new HashMap<String, String>();
		Pattern type = Pattern.compile("public static final class (\\w+) \\{");
		Pattern field = Pattern.compile("public static final int (\\w+) = (\\d+);");
		String current = null;
		for (String line : Files.readAllLines(Path.of(args[1]))) {
			Matcher m = type.matcher(line);
			if (m.find()) {
				current = m.group(1);
				continue;
			}
			m = field.matcher(line);
			if (current != null && m.find()) {
				// Fields count only after a class line has set current. For example "public static
				// final int app_name = 2131099648;" inside class string stores "string/app_name"
				// as "0x7f060000", zero-padded to eight digits.
				ids.put(current + "/" + m.group(1), String.format("0x%08x", Long.parseLong(m.group(2))));
			}
		}
		Set<String> defined = new LinkedHashSet<String>();
		// The type and name come after the package colon; the LinkedHashSet keeps the first
		// occurrence of each in dump order.
		Pattern spec = Pattern.compile("spec resource 0x\\w+ [^:]+:(\\w+)/([^:]+):");
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			Matcher m = spec.matcher(line);
			if (m.find()) {
				defined.add(m.group(1) + "/" + m.group(2));
			}
		}
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Path.of(args[2])))) {
			out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			out.println("<resources>");
			for (String resource : defined) {
				String t = resource.substring(0, resource.indexOf('/'));
				String name = resource.substring(t.length() + 1);
				// Dots in resource names are underscores in R.java fields, so style "Theme.App" is
				// looked up as "style/Theme_App" but written with its dots.
				String id = ids.get(t + "/" + name.replace('.', '_'));
				if (id == null) {
					continue;
				}
				// An id resource is first declared with an item, then pinned.
				if (t.equals("id")) {
					out.println("\t<item type=\"id\" name=\"" + name + "\"/>");
				}
				out.println("\t<public type=\"" + t + "\" name=\"" + name + "\" id=\"" + id + "\"/>");
			}
			out.println("</resources>");
		}
	}
}

/*
 * Stand-in for the hapax template library, which no registry serves: a template is text with
 * {{NAME}} markers, each replaced by the dictionary's value (an unknown name by nothing).
 */
package com.xfltr.hapax;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {
    private static final Pattern MARKER = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_.-]+)\\s*\\}\\}");

    private final String text;

    private Template(String aText) {
        text = aText;
    }

    public static Template parse(String aText) {
        return new Template(aText);
    }

    public String renderToString(TemplateDictionary aDictionary) {
        Matcher m = MARKER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = aDictionary.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public void render(TemplateDictionary aDictionary, Writer aOut) throws IOException {
        aOut.write(renderToString(aDictionary));
        aOut.flush();
    }
}

/*
 * Command createFont takes seven positional arguments: name, description, workspace name, and four
 * y/n flags for the regular, bold, italic and bold-italic styles. It passes them to createFont on
 * the admin client, with each flag turned into a boolean.
 */
package de.welreren.rs.client.admin.command.fonts;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class CreateFontCMD extends AdminClientCMD {
    private static final String NAME_KEY = "name";
    private static final String DESCRIPTION_KEY = "description";
    private static final String WORKSPACE_NAME_KEY = "workspace-name";
    private static final String REGULAR_KEY = "regular(y/n)";
    private static final String BOLD_KEY = "bold(y/n)";
    private static final String ITALIC_KEY = "italic(y/n)";
    private static final String BOLDITALIC_KEY = "bolditalic(y/n)";

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {
        // A flag is true only for "y" in either case; "n", "yes" or any other text gives false.
        // The base class has already rejected null values, so equalsIgnoreCase is never called on
        // null here.
        this.adminClient.createFont(
            aArguments.get(NAME_KEY),
            aArguments.get(DESCRIPTION_KEY),
            aArguments.get(WORKSPACE_NAME_KEY),
            aArguments.get(REGULAR_KEY).equalsIgnoreCase("y"),
            aArguments.get(BOLD_KEY).equalsIgnoreCase("y"),
            aArguments.get(ITALIC_KEY).equalsIgnoreCase("y"),
            aArguments.get(BOLDITALIC_KEY).equalsIgnoreCase("y"));
    }

    @Override
    public String getCommand() {
        return "createFont";
    }

    @Override
    public String getDescription() {
        return "create or update Font";
    }

    @Override
    public String[] getArgumentKeys() {
        // Positions follow this order, e.g. values "Arial desc ws y n N n" enable only the regular
        // style.
        return new String[] {NAME_KEY, DESCRIPTION_KEY, WORKSPACE_NAME_KEY, REGULAR_KEY, BOLD_KEY, ITALIC_KEY, BOLDITALIC_KEY};
    }
}

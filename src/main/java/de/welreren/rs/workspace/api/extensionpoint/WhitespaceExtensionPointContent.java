/*
 * Holds the settings of a whitespace extension point: an overflow mode, a maximum space number and
 * a list of RSWhiteSpacePart entries. The getters for overflow and parts fill in a default on
 * first read, so callers never get null from them, and each fluent method calls its setter and
 * returns this.
 */
package de.welreren.rs.workspace.api.extensionpoint;

import de.welreren.rs.workspace.api.RSWhiteSpaceOverflow;
import de.welreren.rs.workspace.api.RSWhiteSpacePart;

import java.util.ArrayList;
import java.util.List;

public class WhitespaceExtensionPointContent extends RSExtensionPointContent {
    public static final long        serialVersionUID = 1L;

    private RSWhiteSpaceOverflow    overflow;
    /**
     * Defaults to 25; setMaxSpace stores any int, zero or negative included, without a check.
     */
    private int                     maxSpace         = 25;
    private List<RSWhiteSpacePart>  parts;

    /* Constructors */

    public WhitespaceExtensionPointContent() {
    }

    public RSWhiteSpaceOverflow getOverflow() {
        // A null overflow, whether never set or set to null, becomes NOTALLOWED and is stored, so
        // later reads return that same value.
        if (overflow == null) {
            overflow = RSWhiteSpaceOverflow.NOTALLOWED;
        }
        return overflow;
    }

    public void setOverflow(RSWhiteSpaceOverflow aOverflow) {
        overflow = aOverflow;
    }

    public WhitespaceExtensionPointContent overflow(RSWhiteSpaceOverflow aOverflow) {
        setOverflow(aOverflow);
        return this;
    }

    public int getMaxSpace() {
        return maxSpace;
    }

    public void setMaxSpace(int aMaxSpace) {
        maxSpace = aMaxSpace;
    }

    public WhitespaceExtensionPointContent maxSpace(int aMaxSpace) {
        setMaxSpace(aMaxSpace);
        return this;
    }

    public List<RSWhiteSpacePart> getParts() {
        // Same lazy default: setParts(null) followed by getParts() yields a new empty list.
        if (parts == null) {
            parts = new ArrayList<>();
        }
        return parts;
    }

    public void setParts(List<RSWhiteSpacePart> aParts) {
        parts = aParts;
    }

    public WhitespaceExtensionPointContent parts(List<RSWhiteSpacePart> aParts) {
        setParts(aParts);
        return this;
    }
}

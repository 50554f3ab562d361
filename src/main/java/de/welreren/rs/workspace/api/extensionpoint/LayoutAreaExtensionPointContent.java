/*
 * Holds four string values, x, y, width and height, for a layout area extension point on top of
 * the serializable RSExtensionPointContent base. Each value has a getter, a setter and a fluent
 * method that calls the setter and returns this, so calls chain. Nothing is parsed or checked, and
 * values that are never set stay null.
 */
package de.welreren.rs.workspace.api.extensionpoint;

/**
 * An extension point for an area in a layout where other content may be inserted.
 * 
 */
public class LayoutAreaExtensionPointContent extends RSExtensionPointContent {
    public static final long serialVersionUID = 1L;

    private String            x;
    private String            y;
    private String            width;
    private String            height;

    /* Constructors */

    public LayoutAreaExtensionPointContent() {
    }

    /**
     * Fluent form: for example, new LayoutAreaExtensionPointContent().x("10").width("40") sets two
     * values and leaves y and height null.
     */
    public LayoutAreaExtensionPointContent x(String aX) {
        setX(aX);
        return this;
    }

    public String getX() {
        return x;
    }

    public void setX(String aX) {
        x = aX;
    }

    public LayoutAreaExtensionPointContent y(String aY) {
        setY(aY);
        return this;
    }

    public String getY() {
        return y;
    }

    public void setY(String aY) {
        y = aY;
    }

    public LayoutAreaExtensionPointContent width(String aWidth) {
        setWidth(aWidth);
        return this;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String aWidth) {
        width = aWidth;
    }

    public LayoutAreaExtensionPointContent height(String aHeight) {
        setHeight(aHeight);
        return this;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String aHeight) {
        height = aHeight;
    }
}

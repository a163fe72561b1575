/* Stand-in for the NetApp ONTAPI client library (netapp.manage, not served by any registry): called members only. */
package netapp.manage;

import java.util.ArrayList;
import java.util.List;

/** An ONTAPI XML element: a name, text content and ordered children. */
public class NaElement {

    private final String name;
    private String content;
    private final List<NaElement> children = new ArrayList<>();

    public NaElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void addNewChild(String name, String content) {
        NaElement child = new NaElement(name);
        child.setContent(content);
        addChildElem(child);
    }

    public void addChildElem(NaElement child) {
        children.add(child);
    }

    public List getChildren() {
        return children;
    }

    public NaElement getChildByName(String name) {
        for (NaElement child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public String getChildContent(String name) {
        NaElement child = getChildByName(name);
        return child == null ? null : child.content;
    }

    public int getChildIntValue(String name, int defaultValue) {
        String value = getChildContent(name);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The element as XML. */
    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<").append(name).append('>');
        if (content != null) {
            xml.append(content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        for (NaElement child : children) {
            xml.append(child);
        }
        return xml.append("</").append(name).append('>').toString();
    }
}

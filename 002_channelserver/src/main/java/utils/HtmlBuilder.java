/*
 * Builds an HTML fragment in one StringBuilder through chained calls, each of which returns this.
 * Every public adder ends in addElement, which writes an opening tag with the given attribute
 * strings, the inner text as given and the closing tag. Inner text is not escaped, so nested
 * tables are built by passing another builder's execute output as inner. The clearTo methods drop
 * everything written so far before they add, and execute returns the text without resetting it.
 */
package utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HtmlBuilder {
    private enum HtmlTag {
        A, TD, TR, TH, THEAD, TBODY, TABLE, DIV, P, H1, H2, H3, H4, H5, H6
    }

    private StringBuilder builder = new StringBuilder();

    /**
     * Attribute strings are joined with ", " after one leading space. Paragraphs and headings get
     * a full stop when the inner text lacks one: addParagraph("Saved") gives "<p>Saved.</p>",
     * while "Saved." is kept as it is.
     */
    private HtmlBuilder addElement(HtmlTag tag, String inner, List<String> parameters) {
        this.builder.append("<").append(tag.name().toLowerCase())
                .append(parameters.isEmpty() ? "" : (" " + String.join(", ", parameters)))
                .append(">")
                .append(inner)
                .append(((!inner.endsWith(".")) && isText(tag.name())) ? "." : "")
                .append("</").append(tag.name().toLowerCase()).append(">");
        return this;
    }

    /**
     * Among the tag names, only P and H1 to H6 pass, since no other name starts with H.
     */
    private boolean isText(String tagName) {
        return tagName.equalsIgnoreCase(HtmlTag.P.name()) || tagName.startsWith("H");
    }

    public HtmlBuilder addLabel(String label) {
        return addLabel(label, List.of());
    }

    public HtmlBuilder addLabel(String label, List<String> parameters) {
        return addLabel(label, 3, parameters);
    }

    /**
     * A size outside 1 to 6 adds nothing and returns the builder unchanged. The two shorter forms
     * use size 3, which gives h3.
     */
    public HtmlBuilder addLabel(String label, int size, List<String> parameters) {
        if ((1 <= size) && (size <= 6)) {
            return addElement(HtmlTag.valueOf("H" + size), label, parameters);
        } else {
            return this;
        }
    }

    public HtmlBuilder addParagraph(String inner) {
        return addParagraph(inner, List.of());
    }

    public HtmlBuilder addParagraph(String inner, List<String> parameters) {
        return addElement(HtmlTag.P, inner, parameters);
    }

    public HtmlBuilder addNewLine() {
        this.builder.append("<br>");
        return this;
    }

    /**
     * The caller's list is copied into a stream and href is added as the last attribute, so the
     * given list is not altered.
     */
    public HtmlBuilder addLink(String href, String label, List<String> parameters) {
        return addElement(HtmlTag.A, label, Stream.concat(new ArrayList<>(parameters).stream(), Stream.of("href=" + href)).collect(Collectors.toList()));
    }

    public HtmlBuilder addTable(String inner) {
        // The default table has a border of 1, no padding or spacing, full width and centred text.
        return addTable(inner, List.of("border=\"1\"", "cellpadding=\"0\"", "cellspacing=\"0\"", "width=\"100%\"", "style=\"text-align: center;\""));
    }

    public HtmlBuilder addTable(String inner, List<String> parameters) {
        return addElement(HtmlTag.TABLE, inner, parameters);
    }

    public HtmlBuilder clearToTable(String inner) {
        clear();
        return addTable(inner);
    }

    public HtmlBuilder clearToTable(String inner, List<String> parameters) {
        clear();
        return addTable(inner, parameters);
    }

    public HtmlBuilder addTableHeader(String inner) {
        return addElement(HtmlTag.THEAD, inner, List.of());
    }

    public HtmlBuilder addTableHeaderCell(String inner) {
        return addTableHeaderCell(inner, List.of());
    }

    public HtmlBuilder addTableHeaderCell(String inner, List<String> parameters) {
        return addElement(HtmlTag.TH, inner, parameters);
    }

    public HtmlBuilder addTableBody(String inner) {
        return addElement(HtmlTag.TBODY, inner, List.of());
    }

    public HtmlBuilder addTableRow(String inner) {
        return addElement(HtmlTag.TR, inner, List.of());
    }

    public HtmlBuilder addTableCell(String inner) {
        // A cell with no explicit attributes is centred both horizontally and vertically.
        return addTableCell(inner, List.of("style=\"text-align: center; vertical-align: middle;\""));
    }

    public HtmlBuilder addTableCell(String inner, List<String> parameters) {
        return addElement(HtmlTag.TD, inner, parameters);
    }

    public HtmlBuilder addDiv(String inner) {
        return addDiv(inner, List.of());
    }

    public HtmlBuilder addDiv(String inner, List<String> parameters) {
        return addElement(HtmlTag.DIV, inner, parameters);
    }

    public HtmlBuilder clearToDiv(String inner) {
        clear();
        return addDiv(inner);
    }

    public HtmlBuilder clearToDiv(String inner, List<String> parameters) {
        clear();
        return addDiv(inner, parameters);
    }

    public HtmlBuilder addSeparator() {
        this.builder.append("<hr>");
        return this;
    }

    /**
     * A fresh buffer replaces the old one, so a later execute returns only what was added after
     * the clear.
     */
    private HtmlBuilder clear() {
        this.builder = new StringBuilder();
        return this;
    }

    public String execute() {
        return this.builder.toString();
    }
}
